/*
 * Keeps a list of strings in a named private SharedPreferences file as a count under sizeKey plus
 * one entry per item under itemKey followed by its index; load reads the count and rebuilds the
 * list in the same order.
 */
package com.m2c.studio.game;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class ListStore {
    public static List<String> load(Context context, String name, String sizeKey, String itemKey) {
        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        int size = prefs.getInt(sizeKey, 0);
        List<String> list = new ArrayList<>();
        for (int i = 0; i < size; i++)
            list.add(prefs.getString(itemKey + i, null));
        return list;
    }

    public static void save(Context context, String name, String sizeKey, String itemKey, List<String> list) {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        // Entries beyond a shorter new size stay in the file, but load never reads them because it
        // stops at the stored count.
        editor.putInt(sizeKey, list.size());
        for (int i = 0; i < list.size(); i++)
            editor.putString(itemKey + i, list.get(i));
        editor.apply();
    }
}
