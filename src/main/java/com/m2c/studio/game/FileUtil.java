/*
 * Gives the absolute path of the audio folder under the app's private files directory, creating it
 * and any missing parents first if it does not exist yet.
 */
package com.m2c.studio.game;

import android.content.Context;

import java.io.File;

public class FileUtil {
    public static String getAudioDir(Context context) {
        File dir = new File(context.getFilesDir(), "audio");
        if (!dir.exists())
            dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
