/*
 * Robolectric tests of VoiceHandleActivity with the BASS classes from stubs. Each test writes a
 * silent one-second WAV into the app's audio folder as normal.wav, or leaves it out to force an
 * error. It then opens the screen for a role number and drives it through view clicks and
 * main-looper idling. Assertions read views, Robolectric shadows, the saved preferences, BASS
 * effect parameters and package-visible activity fields such as channelHandle, pitch, rate and
 * playPosition.
 */
package com.gallanex.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.m2c.studio.game.FileUtil;
import com.m2c.studio.game.ListStore;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;
import com.voice.changer.effects.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceHandleActivityTest {
    /**
     * Index 1 in RoleData's tables, whose name is "Monster".
     */
    private static final int MONSTER = 1;

    private static File audioFile(String name) {
        // The same folder the activity reads normal.wav from and saves into.
        return new File(FileUtil.getAudioDir(RuntimeEnvironment.getApplication()), name);
    }

    /** Puts one second of 16-bit mono PCM at 8 kHz where the screen looks for the recording. */
    private static void writeRecording() throws Exception {
        // 44 header bytes plus 16000 data bytes: 8000 samples a second × 1 channel × 2 bytes gives
        // 16000, so exactly one second; the data bytes stay all zero.
        ByteBuffer wav = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN);
        // Standard RIFF header. The size 36 + 16000 counts everything after the first 8 bytes.
        // Then come a 16-byte fmt chunk (format 1 for PCM, 1 channel, 8000 Hz, 16000 bytes a
        // second, 2-byte blocks, 16 bits) and a 16000-byte data chunk. BASSenc.header writes this
        // same layout, which lets the save test compare files byte for byte.
        wav.put("RIFF".getBytes()).putInt(36 + 16000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(16000);
        Files.write(audioFile("normal.wav").toPath(), wav.array());
    }

    private static VoiceHandleActivity open(int role) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VoiceHandleActivity.class)
                .putExtra("record_num", role);
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(VoiceHandleActivity.class, intent).setup().get();
    }

    private static void click(VoiceHandleActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs whatever the click handler posted to the main thread before the test checks the
        // result.
        shadowOf(getMainLooper()).idle();
    }

    private static int shownResource(ImageView view) {
        // Robolectric remembers the resource id a drawable was loaded from, which is how tests
        // tell the play and pause icons apart.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static List<String> savedRecords(VoiceHandleActivity activity) {
        // Reads the saved-record list back through ListStore, under the three names the activity
        // must also use for its save list.
        return ListStore.load(activity, "save_file_list", "save_file_list_size", "save_file_item");
    }

    @Test
    public void opensTheRoleAndPlaysItsVoice() throws Exception {
        writeRecording();
        VoiceHandleActivity activity = open(MONSTER);
        assertEquals("Monster", ((TextView) activity.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(R.drawable.role_monster, shownResource(activity.findViewById(R.id.iv_role)));
        ImageView play = activity.findViewById(R.id.iv_play);
        // Opening the screen starts playback at once: the play view is activated and shows the
        // pause icon.
        assertTrue(play.isActivated());
        assertEquals(R.drawable.btn_record_down_pause, shownResource(play));
        // A one-second recording gives a maximum of 1000, so the bar counts milliseconds.
        assertEquals(1000, ((SeekBar) activity.findViewById(R.id.sb_audio)).getMax());
        BASS_FX.BASS_BFX_ECHO2 echo = new BASS_FX.BASS_BFX_ECHO2();
        // Polls for up to 100 × 50 ms = 5 s. BASS numbers streams and effects from one counter, so
        // effects added to the channel take the following handles, and the scan tries the nine
        // after channelHandle. A handle that is not an effect, has no parameters yet or holds
        // another parameter class leaves echo untouched. fWetMix therefore stays 0 until ECHO2
        // parameters have been set.
        for (int i = 0; i < 100 && echo.fWetMix == 0; i++) {
            Thread.sleep(50);
            for (int fx = activity.channelHandle + 1; fx < activity.channelHandle + 10; fx++)
                BASS.BASS_FXGetParameters(fx, echo);
        }
        // The Monster role's exact values, compared with zero tolerance.
        assertEquals(0.6f, echo.fWetMix, 0);
        assertEquals(-8f, activity.pitch, 0);
        assertEquals(-10f, activity.rate, 0);
    }

    @Test
    public void saysWhenTheRecordingCannotPlay() {
        // No recording was written, so opening normal.wav fails with BASS_ERROR_FILEOPEN, which is
        // 2, and the screen shows that code in an alert.
        VoiceHandleActivity activity = open(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.cannot_play_the_file) + "\n(error code: 2)",
                shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void pausesPlaysAndGoesBackToTheStartAtTheEnd() throws Exception {
        writeRecording();
        VoiceHandleActivity activity = open(0);
        ImageView play = activity.findViewById(R.id.iv_play);
        SeekBar seekBar = activity.findViewById(R.id.sb_audio);
        // The first click pauses, since opening already started playback; the second click
        // resumes.
        click(activity, R.id.iv_play);
        assertFalse(play.isActivated());
        assertEquals(R.drawable.btn_record_down_play, shownResource(play));
        click(activity, R.id.iv_play);
        assertTrue(play.isActivated());
        // idleFor advances the main looper's simulated clock and runs the tasks due in that time.
        // After 500 ms the bar has moved. After 1.5 s in all, playback is past the 1 s end, so the
        // bar is back at 0 and the play icon shows again.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(seekBar.getProgress() > 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, seekBar.getProgress());
        assertFalse(play.isActivated());
        assertEquals(R.drawable.btn_record_down_play, shownResource(play));
    }

    @Test
    public void seekingByHandMovesThePosition() throws Exception {
        writeRecording();
        VoiceHandleActivity activity = open(0);
        SeekBar seekBar = activity.findViewById(R.id.sb_audio);
        // Calls the listener directly with fromUser true. This does not move the bar itself, so a
        // progress of 600 (0.6 s of the 1000 ms range) shows that the activity set both its
        // position and the bar.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        assertEquals(600, activity.playPosition);
        assertEquals(600, seekBar.getProgress());
    }

    @Test
    public void backClosesTheScreen() throws Exception {
        writeRecording();
        VoiceHandleActivity activity = open(0);
        click(activity, R.id.back);
        // isFinishing turns true once the back handler has called finish().
        assertTrue(activity.isFinishing());
    }

    private static void save(VoiceHandleActivity activity, String name) {
        // tv_save shows a dialog fragment tagged "dialogFragment". The name replaces the
        // pre-filled role name in its android.R.id.edit field, OK sends the save_confirm
        // broadcast, and idle then delivers it.
        click(activity, R.id.tv_save);
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogFragment");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void savesTheRoleVoiceAndItsRecordInsideTheAudioFolder() throws Exception {
        writeRecording();
        VoiceHandleActivity activity = open(MONSTER);
        save(activity, "mine");
        byte[] recording = Files.readAllBytes(audioFile("normal.wav").toPath());
        // Polls for up to 5 s because BASSenc writes a header with data length 0 at the start and
        // rewrites the real sizes only when the channel is freed. The files end up equal because
        // the effects leave the samples untouched and the header layout matches writeRecording's.
        for (int i = 0; i < 100 && !(audioFile("mine.wav").exists()
                && Arrays.equals(recording, Files.readAllBytes(audioFile("mine.wav").toPath()))); i++)
            Thread.sleep(50);
        assertTrue(Arrays.equals(recording, Files.readAllBytes(audioFile("mine.wav").toPath())));
        List<String> records = savedRecords(activity);
        assertEquals(1, records.size());
        // RecordBean's field order puts roleName before saveName in the stored JSON.
        assertTrue(records.get(0), records.get(0).contains("\"roleName\":\"Monster\",\"saveName\":\"mine\""));

        // A name that reaches outside the audio folder must write no file and add no record.
        save(activity, "../x");
        assertFalse(audioFile("../x.wav").exists());
        assertEquals(1, savedRecords(activity).size());

        // Playback must still work after saving.
        click(activity, R.id.iv_play);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(((SeekBar) activity.findViewById(R.id.sb_audio)).getProgress() > 0);
    }
}
