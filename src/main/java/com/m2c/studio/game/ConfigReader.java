/*
 * Reads a whole asset file into one UTF-8 string, turning an IOException, such as one for a
 * missing asset, into an unchecked IllegalStateException.
 */
package com.m2c.studio.game;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class ConfigReader {
    public static String read(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            // The \A delimiter matches only at the start of input, so next() returns the entire
            // text; an empty asset makes next() throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
