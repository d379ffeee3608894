/*
 * Launches the app's launcher activity under Robolectric with a recording supplied from outside,
 * then prints what the player shows. It copies the file named by the recording system property
 * into the audio folder as normal.wav and adds the role property as the record_num extra when set.
 * It then resolves the launch activity from the manifest, drives it to resumed and runs pending
 * main-thread tasks before reading the views.
 */
package com.gallanex.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.m2c.studio.game.FileUtil;
import com.voice.changer.effects.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

/** Starts the app as the launcher would, under Robolectric (not a test): see the README. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Files.copy without REPLACE_EXISTING throws if normal.wav is already there, and a missing
        // recording property makes Paths.get fail.
        Files.copy(Paths.get(System.getProperty("recording")), Paths.get(FileUtil.getAudioDir(app), "normal.wav"));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (System.getProperty("role") != null)
            intent.putExtra("record_num", Integer.parseInt(System.getProperty("role")));
        Class<? extends Activity> start = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(start, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView name = activity.findViewById(R.id.tv_name);
        ImageView play = activity.findViewById(R.id.iv_play);
        SeekBar seekBar = activity.findViewById(R.id.sb_audio);
        // Prints, for example, "Monster: playing, 1000 ms" for a one-second recording, since the
        // seek bar maximum is the length in milliseconds.
        System.out.println(name.getText() + (play.isActivated() ? ": playing, " : ": not playing, ")
                + seekBar.getMax() + " ms");
    }
}
