/*
 * Plays a voice recording through the BASS audio library with a role-specific pitch, tempo and
 * effect chain, and renders the same processing into a new WAV file when a save is confirmed.
 * onCreate opens the recording, wraps it in a tempo stream held in channelHandle, and starts
 * playback. A background thread then loads the role's parameter lists into the flat effectParams
 * array through setEffectParams, and applyEffects reads them back to attach effects to
 * channelHandle. A self-reposting runnable advances the seek bar and signals the end to
 * progressHandler. A "save_confirm" broadcast, received only between onResume and onPause, makes
 * SaveReceiver encode a fresh stream to disk and append a JSON record to a stored list.
 */
package com.gallanex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.m2c.studio.game.BaseActivity;
import com.m2c.studio.game.ConfigReader;
import com.m2c.studio.game.FileUtil;
import com.m2c.studio.game.ImageLoader;
import com.m2c.studio.game.JsonOutput;
import com.m2c.studio.game.JsonParser;
import com.m2c.studio.game.JsonWriteException;
import com.m2c.studio.game.ListStore;
import com.m2c.studio.game.RecordBean;
import com.m2c.studio.game.RoleConfig;
import com.m2c.studio.game.RoleData;
import com.m2c.studio.game.SaveDialogFragment;
import com.m2c.studio.game.TypeInfo;
import com.m2c.studio.game.ValueAdapter;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;
import com.un4seen.bass.BASSenc;
import com.voice.changer.effects.R;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.List;

public class VoiceHandleActivity extends BaseActivity {
    @BindView(R.id.back)
    ImageView mBack;
    @BindView(R.id.title)
    TextView mTitle;
    @BindView(R.id.banner_save)
    ImageView mBannerSave;
    @BindView(R.id.right_icon)
    ImageView mRightIcon;
    @BindView(R.id.iv_role)
    ImageView mIvRole;
    @BindView(R.id.tv_name)
    TextView mTvName;
    @BindView(R.id.iv_play)
    ImageView mIvPlay;
    @BindView(R.id.sb_audio)
    SeekBar mSbAudio;
    @BindView(R.id.gif_acoustic)
    ImageView mGifAcoustic;

    /**
     * Index into the RoleData arrays, taken from the "record_num" extra with 0 as default; it
     * picks the image, the name, the matching RoleConfig and is passed on to the save dialog, so
     * it must be a valid index for every RoleData array.
     */
    int recordNum;
    /**
     * Name typed in the save dialog, delivered by the broadcast; cleared each time the dialog is
     * opened.
     */
    private String saveName;
    /**
     * Stored list of JSON record strings, reloaded from ListStore on every save so entries already
     * on disk are kept.
     */
    private List<String> savedRecords;
    /**
     * Flat storage for all eleven effects' parameters, each effect owning a fixed slice:
     * 5+4+7+7+4+6+3+6+1+4+6 = 53 slots, from effect 1 at 0..4 to effect 11 at 47..52.
     * setEffectParams writes a slice and applyEffects reads the same slice back.
     */
    private float[] effectParams = new float[53];

    /**
     * Matches only the "save_confirm" action; used together with saveReceiver in onResume.
     */
    private IntentFilter saveFilter;
    private BroadcastReceiver saveReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_handle);
        // Binding must follow setContentView so the @BindView fields resolve; mIvRole and mTvName
        // are used right below.
        ButterKnife.bind(this);
        saveReceiver = new SaveReceiver();
        recordNum = getIntent().getIntExtra("record_num", 0);
        saveFilter = new IntentFilter("save_confirm");
        mIvRole.setImageResource(RoleData.IMAGES[recordNum]);
        mTvName.setText(RoleData.NAMES[recordNum]);
        BASS.BASS_ChannelStop(channelHandle);
        // Falls back to loading the file as a music module when it cannot be opened as a stream
        if ( (channelHandle=BASS.BASS_StreamCreateFile(normalFilePath(), 0L, 0L, BASS.BASS_STREAM_DECODE)) == 0
                && (channelHandle=BASS.BASS_MusicLoad(normalFilePath(), 0L, 0, BASS.BASS_MUSIC_RAMP|BASS.BASS_SAMPLE_LOOP|channelFlags, 1)) == 0) {
            // Message for a recording that opens neither as a stream nor as a module, with the
            // BASS error code appended to help tell causes apart.
            String error = String.format("%s\n(error code: %d)", getString(R.string.cannot_play_the_file), BASS.BASS_ErrorGetCode());
            // MessageRunnable carries the text as payload so the anonymous subclass can read it
            // inside run.
            runOnUiThread(new MessageRunnable(error) {
                @Override
                public void run() {
                    new AlertDialog.Builder(mContext)
                            .setMessage((String)payload)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
            });
        } else {
            // The decode stream becomes the source of a tempo stream, which is what channelHandle
            // plays from now on; the pitch and tempo attributes set in applyEffects only work on
            // this tempo stream. sourceHandle keeps the underlying stream so onDestroy can free
            // both.
            channelHandle = BASS_FX.BASS_FX_TempoCreate(channelHandle, BASS.BASS_SAMPLE_MONO);
            sourceHandle = BASS_FX.BASS_FX_TempoGetSource(channelHandle);
        }

        // Config parsing runs off the UI thread while playback has already started, so pitch,
        // tempo and effects may be attached to a channel that is playing. The thread writes pitch,
        // rate, roleConfig and effectParams, which the save path reads later.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // "role_params" holds a JSON array of RoleConfig entries, one per role.
                String paramsJson = ConfigReader.read(VoiceHandleActivity.this, "role_params");
                JsonParser parser = new JsonParser();
                RoleConfig[] allConfigs = parser.fromJson(paramsJson, RoleConfig[].class);
                // Linear search on the role name; the first match wins. With no match roleConfig
                // stays null and the thread returns early, leaving pitch and rate at 0 and no
                // effects attached.
                for (RoleConfig config : allConfigs) {
                    if (!config.getName().equals(RoleData.NAMES[recordNum]))
                        continue;
                    roleConfig = config;
                    break;
                }
                if (roleConfig == null)
                    return;
                pitch = roleConfig.getPitch();
                rate = roleConfig.getRate();
                // Each non-null list is copied into a float array and stored in its effect's slot.
                // The list must hold at least as many values as setEffectParams reads for that
                // effect (five for effect 1), or an ArrayIndexOutOfBoundsException ends the
                // thread; extra values are ignored.
                if (roleConfig.getDistortion1() != null) {
                    float[] distortion = new float[roleConfig.getDistortion1().size()];
                    for (int i=0; i < roleConfig.getDistortion1().size(); i++)
                        distortion[i] = roleConfig.getDistortion1().get(i);
                    setEffectParams(1, distortion);
                }
                if (roleConfig.getDistortion2() != null) {
                    float[] distortion = new float[roleConfig.getDistortion2().size()];
                    for (int i=0; i < roleConfig.getDistortion2().size(); i++)
                        distortion[i] = roleConfig.getDistortion2().get(i);
                    setEffectParams(2, distortion);
                }
                if (roleConfig.getDistortion3() != null) {
                    float[] distortion = new float[roleConfig.getDistortion3().size()];
                    for (int i=0; i < roleConfig.getDistortion3().size(); i++)
                        distortion[i] = roleConfig.getDistortion3().get(i);
                    setEffectParams(3, distortion);
                }
                if (roleConfig.getDistortion4() != null) {
                    float[] distortion = new float[roleConfig.getDistortion4().size()];
                    for (int i=0; i < roleConfig.getDistortion4().size(); i++)
                        distortion[i] = roleConfig.getDistortion4().get(i);
                    setEffectParams(4, distortion);
                }
                if (roleConfig.getDistortion5() != null) {
                    float[] distortion = new float[roleConfig.getDistortion5().size()];
                    for (int i=0; i < roleConfig.getDistortion5().size(); i++)
                        distortion[i] = roleConfig.getDistortion5().get(i);
                    setEffectParams(5, distortion);
                }
                if (roleConfig.getDistortion6() != null) {
                    float[] distortion = new float[roleConfig.getDistortion6().size()];
                    for (int i=0; i < roleConfig.getDistortion6().size(); i++)
                        distortion[i] = roleConfig.getDistortion6().get(i);
                    setEffectParams(6, distortion);
                }
                if (roleConfig.getDistortion7() != null) {
                    float[] distortion = new float[roleConfig.getDistortion7().size()];
                    for (int i=0; i < roleConfig.getDistortion7().size(); i++)
                        distortion[i] = roleConfig.getDistortion7().get(i);
                    setEffectParams(7, distortion);
                }
                if (roleConfig.getDistortion8() != null) {
                    float[] distortion = new float[roleConfig.getDistortion8().size()];
                    for (int i=0; i < roleConfig.getDistortion8().size(); i++)
                        distortion[i] = roleConfig.getDistortion8().get(i);
                    setEffectParams(8, distortion);
                }
                if (roleConfig.getDistortion9() != null) {
                    float[] distortion = new float[roleConfig.getDistortion9().size()];
                    for (int i=0; i < roleConfig.getDistortion9().size(); i++)
                        distortion[i] = roleConfig.getDistortion9().get(i);
                    setEffectParams(9, distortion);
                }
                if (roleConfig.getDistortion10() != null) {
                    float[] distortion = new float[roleConfig.getDistortion10().size()];
                    for (int i=0; i < roleConfig.getDistortion10().size(); i++)
                        distortion[i] = roleConfig.getDistortion10().get(i);
                    setEffectParams(10, distortion);
                }
                if (roleConfig.getDistortion11() != null) {
                    float[] distortion = new float[roleConfig.getDistortion11().size()];
                    for (int i=0; i < roleConfig.getDistortion11().size(); i++)
                        distortion[i] = roleConfig.getDistortion11().get(i);
                    setEffectParams(11, distortion);
                }
                // Runs only after every slot is filled; applyEffects attaches exactly the effects
                // whose lists were non-null here, because it repeats the same null checks.
                applyEffects(pitch, rate);
            }
        }).start();


        // Byte length to seconds to milliseconds: a 2.5 s recording gives durationMs 2500, which
        // later sets the seek bar maximum and the tick size.
        long length = BASS.BASS_ChannelGetLength(channelHandle, BASS.BASS_POS_BYTE);
        double time = BASS.BASS_ChannelBytes2Seconds(channelHandle, length);
        durationMs = (int) (time * 1000);
        startPlayback();
        // The animated resource plays in mGifAcoustic while audio plays; pausePlayback and the end
        // message swap it for the static wave image.
        ImageLoader.with(this).load(R.raw.aduio).into(mGifAcoustic);

        mSbAudio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek; setProgress calls from the runnable also land here
                // with fromUser false and are ignored. Progress is in milliseconds, so 1500
                // becomes 1.5 s, which BASS converts to a byte position.
                if (fromUser) {
                    double seconds = progress/1000.0;
                    BASS.BASS_ChannelSetPosition(channelHandle, BASS.BASS_ChannelSeconds2Bytes(channelHandle, seconds), 0);
                    // The runnable counts on from playPosition, so it must follow the seek or the
                    // bar would jump back on the next tick.
                    playPosition = progress;
                    mSbAudio.setProgress(playPosition);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further ticks so the runnable no longer touches views after destruction.
        mSbAudio.removeCallbacks(progressRunnable);
        // Both the tempo stream and its source are freed; the render stream in SaveReceiver is
        // separate and frees itself.
        BASS.BASS_StreamFree(channelHandle);
        BASS.BASS_StreamFree(sourceHandle);
    }

    int[] fxHandles = new int[8];
    /**
     * Pitch and tempo from the matched role, applied to playback and reused when rendering the
     * saved file.
     */
    float pitch = 0;
    float rate = 0;
    /**
     * Underlying decode stream of the tempo stream in channelHandle.
     */
    private int sourceHandle;
    /**
     * Stays null until the background thread finds the role; applyEffects does nothing while it is
     * null.
     */
    RoleConfig roleConfig = null;


    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with registerReceiver in onResume; unregistering without a prior register would
        // throw, so the two must stay in these paired callbacks.
        unregisterReceiver(saveReceiver);
        ImageLoader.with(this).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(saveReceiver, saveFilter);
        ImageLoader.with(this).resumeRequests();
    }

    /**
     * Single click handler for the bound views; right_icon is accepted but does nothing.
     */
    @OnClick({R.id.back, R.id.banner_save, R.id.right_icon, R.id.iv_play, R.id.tv_save})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.banner_save:
            case R.id.tv_save:
                // Playback stops while the dialog is open, and the old name is cleared before a
                // new one arrives by broadcast.
                pausePlayback();
                saveName = null;
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // Any dialog already shown under the same tag is removed in the same transaction,
                // so only one save dialog exists at a time.
                Fragment dialog = getSupportFragmentManager().findFragmentByTag("dialogFragment");
                if (dialog != null)
                    transaction.remove(dialog);
                SaveDialogFragment saveDialog = new SaveDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("record_num", recordNum);
                saveDialog.setArguments(bundle);
                saveDialog.show(transaction, "dialogFragment");
                break;
            case R.id.right_icon:
                break;
            case R.id.iv_play:
                // The activated state of the play button is the only is-playing flag:
                // startPlayback sets it, while pausePlayback and the end message clear it.
                if (mIvPlay.isActivated())
                    pausePlayback();
                else
                    startPlayback();

                break;
        }
    }

    /**
     * Recording length in milliseconds, used as the seek bar maximum and as the base for the tick
     * interval.
     */
    int durationMs;
    /**
     * Float-sample flag, added to the flags used when the file has to be loaded as a music module.
     */
    int channelFlags = BASS.BASS_SAMPLE_FLOAT;
    /**
     * Tempo stream being played; SaveReceiver swaps it out briefly so applyEffects can work on the
     * render stream.
     */
    int channelHandle;

    /**
     * Estimated playback position in milliseconds, advanced by the runnable and by seeks rather
     * than read back from BASS.
     */
    int playPosition = 0;
    /**
     * Created on the UI thread, so the view updates below run there; message 0 means the estimated
     * position reached the end.
     */
    Handler progressHandler = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    mIvPlay.setActivated(false);
                    // The bar is shown full and then reset to 0, with playPosition also 0, so the
                    // next play counts from the start.
                    mSbAudio.setProgress(mSbAudio.getMax());
                    mIvPlay.setImageResource(R.drawable.btn_record_down_play);
                    // The end message can arrive after the activity is gone; the image load is
                    // skipped in that case.
                    if (!((Activity) mContext).isDestroyed())
                        ImageLoader.withContext(mContext).load(R.drawable.bg_voice_handle_wave)
                                .into(mGifAcoustic);
                    playPosition = 0;
                    mSbAudio.setProgress(playPosition);
                    // Ends the tick chain, since the runnable always reposts itself before
                    // checking for the end.
                    mSbAudio.removeCallbacks(progressRunnable);
                    break;
            }
        }
    };

    private void startPlayback() {
        // The false restart flag resumes from the current position, so play after pause continues
        // where it stopped.
        BASS.BASS_ChannelPlay(channelHandle, false);
        BASS.BASS_SetVolume(1);
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                // One tick is a hundredth of the duration in integer milliseconds, but at least 1:
                // 2500 ms gives 25 ms per tick and about 100 ticks; 50 ms gives 0, raised to 1.
                double time = Math.max(durationMs/100, 1);
                playPosition = (int) (playPosition+time);
                mSbAudio.setProgress(playPosition);
                // The runnable reposts itself before the end check; stopping it relies on
                // removeCallbacks in progressHandler or pausePlayback.
                mSbAudio.postDelayed(this, (long) time);
                long pos = playPosition;
                long bytes = BASS.BASS_ChannelGetLength(channelHandle, BASS.BASS_POS_BYTE);
                double seconds = BASS.BASS_ChannelBytes2Seconds(channelHandle, bytes);
                // When BASS reports no positive length, lengthMs stays -1, so any position counts
                // as past the end and the end message is sent on the first tick.
                long lengthMs = -1;
                if (seconds > 0)
                    lengthMs = (long) (seconds * 1000);

                if (pos >= lengthMs)
                    progressHandler.sendEmptyMessage(0);
            }
        };
        ImageLoader.with(this).load(R.raw.aduio).into(mGifAcoustic);
        // The maximum is in milliseconds, matching the unit of playPosition and of the seek
        // listener.
        mSbAudio.setMax(durationMs*100/100);
        mSbAudio.setProgress(playPosition);
        // The first tick fires one tick interval after start.
        mSbAudio.postDelayed(progressRunnable, durationMs/100);
        mIvPlay.setImageResource(R.drawable.btn_record_down_pause);
        mIvPlay.setActivated(true);
    }

    /**
     * Kept as a field because removeCallbacks needs the same instance that was posted;
     * startPlayback replaces it each time.
     */
    private Runnable progressRunnable;
    /**
     * Pauses without rewinding, drops any pending end message, stops the ticks and resets the
     * button and animation to the idle state.
     */
    private void pausePlayback() {
        progressHandler.removeMessages(0);
        BASS.BASS_ChannelPause(channelHandle);
        ImageLoader.with(this).load(R.drawable.bg_voice_handle_wave)
                .into(mGifAcoustic);
        mIvPlay.setActivated(false);
        mSbAudio.removeCallbacks(progressRunnable);
        mIvPlay.setImageResource(R.drawable.btn_record_down_play);
    }

    /**
     * Runnable that holds one payload object for an anonymous subclass to read; the base run does
     * nothing.
     */
    class MessageRunnable implements Runnable {
        Object payload;
        MessageRunnable(Object obj) {
            payload = obj;
        }
        @Override
        public void run() {

        }
    }

    /**
     * True only for null or the empty string; whitespace such as " " counts as not empty.
     */
    public static boolean isEmpty(String s) {
        boolean isEmpty = false;
        if (s == null)
            isEmpty = true;
        else if (s.equals(""))
            isEmpty = true;
        return isEmpty;
    }

    /**
     * Unprocessed recording in the audio directory, opened both for playback and as the source of
     * every saved render.
     */
    private String normalFilePath() {
        return FileUtil.getAudioDir(VoiceHandleActivity.this)+"/normal.wav";
    }

    /**
     * Both paths are made canonical, resolving ".." and links, and the target must start with the
     * base plus a trailing separator. A name like "../x" gives ".../audio/../x.wav", which
     * resolves outside and returns false, and a sibling directory such as "audio2" does not match
     * "audio". An IOException also returns false.
     */
    private boolean isInAudioDir(String path) {
        try {
            String base = new File(FileUtil.getAudioDir(VoiceHandleActivity.this) + "/").getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sets the pitch and tempo attributes on channelHandle, then attaches effects 1 to 11 in fixed
     * order with priority 0, each only when its config list is non-null. Every BASS_ChannelSetFX
     * call adds a new effect instance, so calling this twice on one channel stacks duplicates; it
     * is meant to run once per channel.
     */
    public final void applyEffects(float pitch, float rate) {
        if (roleConfig == null)
            return;
        BASS.BASS_ChannelSetAttribute(channelHandle, BASS_FX.BASS_ATTRIB_TEMPO_PITCH, pitch);
        BASS.BASS_ChannelSetAttribute(channelHandle, BASS_FX.BASS_ATTRIB_TEMPO, rate);
        if (roleConfig.getDistortion1() != null) {
            float[] distortion = new float[]{
              effectParams[0]
                    , effectParams[1]
                    , effectParams[2]
                    , effectParams[3]
                    , effectParams[4]
            };
            // Reading the current parameters first leaves any field not set below at its default
            // before the new values are written back.
            int fxHandle = BASS.BASS_ChannelSetFX(channelHandle, BASS.BASS_FX_DX8_DISTORTION, 0);
            BASS.BASS_DX8_DISTORTION distortionParams = new BASS.BASS_DX8_DISTORTION();
            BASS.BASS_FXGetParameters(fxHandle, distortionParams);
            distortionParams.fGain = distortion[0];
            distortionParams.fEdge = distortion[1];
            distortionParams.fPostEQCenterFrequency = distortion[2];
            distortionParams.fPostEQBandwidth = distortion[3];
            distortionParams.fPreLowpassCutoff = distortion[4];
            BASS.BASS_FXSetParameters(fxHandle, distortionParams);
        }
        if (roleConfig.getDistortion2() != null) {
            // Slots 5..8 feed the echo: dry mix, wet mix, feedback, delay.
            float[] distortion = new float[] {
              effectParams[5]
                    , effectParams[6]
                    , effectParams[7]
                    , effectParams[8]
            };
            int fxHandle = BASS.BASS_ChannelSetFX(channelHandle, BASS_FX.BASS_FX_BFX_ECHO2, 0);
            BASS_FX.BASS_BFX_ECHO2 echoParams = new BASS_FX.BASS_BFX_ECHO2();
            BASS.BASS_FXGetParameters(fxHandle, echoParams);
            echoParams.fDryMix = distortion[0];
            echoParams.fWetMix = distortion[1];
            echoParams.fFeedback = distortion[2];
            echoParams.fDelay = distortion[3];
            // -1 tells the BASS_FX effect to process all channels.
            echoParams.lChannel = -1;
            BASS.BASS_FXSetParameters(fxHandle, echoParams);
        }
        if (roleConfig.getDistortion3() != null) {
            // Slots 9..15 feed the chorus; waveform and phase are stored as floats and truncated
            // to int.
            float[] distortion = new float[] {
              effectParams[9]
                    , effectParams[10]
                    , effectParams[11]
                    , effectParams[12]
                    , effectParams[13]
                    , effectParams[14]
                    , effectParams[15]
            };
            int fxHandle = BASS.BASS_ChannelSetFX(channelHandle, BASS.BASS_FX_DX8_CHORUS, 0);
            BASS.BASS_DX8_CHORUS chorusParams = new BASS.BASS_DX8_CHORUS();
            BASS.BASS_FXGetParameters(fxHandle, chorusParams);
            chorusParams.fWetDryMix = distortion[0];
            chorusParams.fDepth = distortion[1];
            chorusParams.fFeedback = distortion[2];
            chorusParams.fFrequency = distortion[3];
            chorusParams.lWaveform = (int) distortion[4];
            chorusParams.fDelay = distortion[5];
            chorusParams.lPhase = (int) distortion[6];
            BASS.BASS_FXSetParameters(fxHandle, chorusParams);
        }
        if (roleConfig.getDistortion4() != null) {
            // Slots 16..22 feed the flanger in the same order as the chorus, with the same int
            // casts.
            float[] distortion = new float[] {
              effectParams[16]
                    , effectParams[17]
                    , effectParams[18]
                    , effectParams[19]
                    , effectParams[20]
                    , effectParams[21]
                    , effectParams[22]
            };
            int fxHandle = BASS.BASS_ChannelSetFX(channelHandle, BASS.BASS_FX_DX8_FLANGER, 0);
            BASS.BASS_DX8_FLANGER flangerParams = new BASS.BASS_DX8_FLANGER();
            BASS.BASS_FXGetParameters(fxHandle, flangerParams);

            flangerParams.fWetDryMix = distortion[0];
            flangerParams.fDepth = distortion[1];
            flangerParams.fFeedback = distortion[2];
            flangerParams.fFrequency = distortion[3];
            flangerParams.lWaveform = (int) distortion[4];
            flangerParams.fDelay = distortion[5];
            flangerParams.lPhase = (int) distortion[6];

            BASS.BASS_FXSetParameters(fxHandle, flangerParams);
        }
        if (roleConfig.getDistortion5() != null) {
            // Slots 23..26 feed the reverb: input gain, mix, time, high-frequency ratio.
            float[] distortion = new float[] {
                        effectParams[23]
                    , effectParams[24]
                    , effectParams[25]
                    , effectParams[26]
            };
            int fxHandle = BASS.BASS_ChannelSetFX(channelHandle, BASS.BASS_FX_DX8_REVERB, 0);
            BASS.BASS_DX8_REVERB reverbParams = new BASS.BASS_DX8_REVERB();
            BASS.BASS_FXGetParameters(fxHandle, reverbParams);
            reverbParams.fInGain = distortion[0];
            reverbParams.fReverbMix = distortion[1];
            reverbParams.fReverbTime = distortion[2];
            reverbParams.fHighFreqRTRatio = distortion[3];
            BASS.BASS_FXSetParameters(fxHandle, reverbParams);

        }
        if (roleConfig.getDistortion6() != null) {
            // Slots 27..32 feed the biquad filter; the filter type is cast from float to int.
            float[] distortion = new float[] {
                        effectParams[27]
                    , effectParams[28]
                    , effectParams[29]
                    , effectParams[30]
                    , effectParams[31]
                    , effectParams[32]
            };
            int fxHandle = BASS.BASS_ChannelSetFX(channelHandle, BASS_FX.BASS_FX_BFX_BQF, 0);
            BASS_FX.BASS_BFX_BQF filterParams = new BASS_FX.BASS_BFX_BQF();
            BASS.BASS_FXGetParameters(fxHandle, filterParams);

            filterParams.lFilter = (int) distortion[0];
            filterParams.fCenter = distortion[1];
            filterParams.fGain = distortion[2];
            filterParams.fBandwidth = distortion[3];
            filterParams.fQ = distortion[4];
            filterParams.fS = distortion[5];
            filterParams.lChannel = -1;
            BASS.BASS_FXSetParameters(fxHandle, filterParams);
        }
        if (roleConfig.getDistortion7() != null) {
            // Slots 33..35 feed the parametric EQ: center, bandwidth, gain.
            float[] distortion = new float[] {
                      effectParams[33]
                    , effectParams[34]
                    , effectParams[35]
            };
            int fxHandle = BASS.BASS_ChannelSetFX(channelHandle, BASS.BASS_FX_DX8_PARAMEQ, 0);
            BASS.BASS_DX8_PARAMEQ eqParams = new BASS.BASS_DX8_PARAMEQ();
            BASS.BASS_FXGetParameters(fxHandle, eqParams);
            eqParams.fCenter = distortion[0];
            eqParams.fBandwidth = distortion[1];
            eqParams.fGain = distortion[2];
            BASS.BASS_FXSetParameters(fxHandle, eqParams);
        }
        if (roleConfig.getDistortion8() != null) {
            // Slots 36..41 feed the auto-wah.
            float[] distortion = new float[] {
                      effectParams[36]
                    , effectParams[37]
                    , effectParams[38]
                    , effectParams[39]
                    , effectParams[40]
                    , effectParams[41]
            };
            int fxHandle = BASS.BASS_ChannelSetFX(channelHandle, BASS_FX.BASS_FX_BFX_AUTOWAH, 0);
            BASS_FX.BASS_BFX_AUTOWAH autoWahParams = new BASS_FX.BASS_BFX_AUTOWAH();
            BASS.BASS_FXGetParameters(fxHandle, autoWahParams);
            autoWahParams.fDryMix = distortion[0];
            autoWahParams.fWetMix = distortion[1];
            autoWahParams.fFeedback = distortion[2];
            autoWahParams.fRate = distortion[3];
            autoWahParams.fRange = distortion[4];
            autoWahParams.fFreq = distortion[5];
            autoWahParams.lChannel = -1;
            BASS.BASS_FXSetParameters(fxHandle, autoWahParams);
        }
        if (roleConfig.getDistortion9() != null) {
            // Slot 42 alone is the volume level.
            float[] distortion = new float[] {
                    effectParams[42]
            };
            int fxHandle = BASS.BASS_ChannelSetFX(channelHandle, BASS_FX.BASS_FX_BFX_VOLUME, 0);
            BASS_FX.BASS_BFX_VOLUME volumeParams = new BASS_FX.BASS_BFX_VOLUME();
            BASS.BASS_FXGetParameters(fxHandle, volumeParams);
            volumeParams.fVolume = distortion[0];
            volumeParams.lChannel = -1;
            BASS.BASS_FXSetParameters(fxHandle, volumeParams);
        }
        if (roleConfig.getDistortion10() != null) {
            float[] distortion = new float[] {
                    effectParams[43]
                    ,effectParams[44]
                    ,effectParams[45]
                    ,effectParams[46]
            };
            int fxHandle = BASS.BASS_ChannelSetFX(channelHandle, BASS_FX.BASS_FX_BFX_PEAKEQ, 0);
            BASS_FX.BASS_BFX_PEAKEQ peakEqParams = new BASS_FX.BASS_BFX_PEAKEQ();
            BASS.BASS_FXGetParameters(fxHandle, peakEqParams);
            // The band number is fixed at 10 rather than taken from the config.
            peakEqParams.lBand = 10;
            peakEqParams.fBandwidth = distortion[0];
            peakEqParams.fQ = distortion[1];
            peakEqParams.fCenter = distortion[2];
            peakEqParams.fGain = distortion[3];
            peakEqParams.lChannel = -1;
            BASS.BASS_FXSetParameters(fxHandle, peakEqParams);
        }
        if (roleConfig.getDistortion11() != null) {
            // Slots 47..52 feed the BASS_FX chorus: dry, wet, feedback, min sweep, max sweep,
            // rate.
            float[] distortion = new float[] {
                     effectParams[47]
                    ,effectParams[48]
                    ,effectParams[49]
                    ,effectParams[50]
                    ,effectParams[51]
                    ,effectParams[52]
            };
            int fxHandle = BASS.BASS_ChannelSetFX(channelHandle, BASS_FX.BASS_FX_BFX_CHORUS, 0);
            BASS_FX.BASS_BFX_CHORUS bfxChorusParams = new BASS_FX.BASS_BFX_CHORUS();
            BASS.BASS_FXGetParameters(fxHandle, bfxChorusParams);
            bfxChorusParams.fDryMix = distortion[0];
            bfxChorusParams.fWetMix = distortion[1];
            bfxChorusParams.fFeedback = distortion[2];
            bfxChorusParams.fMinSweep = distortion[3];
            bfxChorusParams.fMaxSweep = distortion[4];
            bfxChorusParams.fRate = distortion[5];
            bfxChorusParams.lChannel = -1;
            BASS.BASS_FXSetParameters(fxHandle, bfxChorusParams);
        }
    }


    /**
     * Copies params into the slice of effectParams that belongs to effect number 1..11, reading a
     * fixed count per effect. setEffectParams(9, 0.5f) writes only effectParams[42] = 0.5. Other
     * numbers are ignored, and a shorter params array throws ArrayIndexOutOfBoundsException
     * partway, leaving the earlier slots already written.
     */
    public final void setEffectParams(int effect, float... params) {
        switch (effect) {
            case 1:
                effectParams[0] = params[0];
                effectParams[1] = params[1];
                effectParams[2] = params[2];
                effectParams[3] = params[3];
                effectParams[4] = params[4];
                break;
            case 2:
                effectParams[5] = params[0];
                effectParams[6] = params[1];
                effectParams[7] = params[2];
                effectParams[8] = params[3];
                break;
            case 3:
                effectParams[9] = params[0];
                effectParams[10] = params[1];
                effectParams[11] = params[2];
                effectParams[12] = params[3];
                effectParams[13] = params[4];
                effectParams[14] = params[5];
                effectParams[15] = params[6];
                break;
            case 4:
                effectParams[16] = params[0];
                effectParams[17] = params[1];
                effectParams[18] = params[2];
                effectParams[19] = params[3];
                effectParams[20] = params[4];
                effectParams[21] = params[5];
                effectParams[22] = params[6];
                break;
            case 5:
                effectParams[23] = params[0];
                effectParams[24] = params[1];
                effectParams[25] = params[2];
                effectParams[26] = params[3];
                break;
            case 6:
                effectParams[27] = params[0];
                effectParams[28] = params[1];
                effectParams[29] = params[2];
                effectParams[30] = params[3];
                effectParams[31] = params[4];
                effectParams[32] = params[5];
                break;
            case 7:
                effectParams[33] = params[0];
                effectParams[34] = params[1];
                effectParams[35] = params[2];
                break;
            case 8:
                effectParams[36] = params[0];
                effectParams[37] = params[1];
                effectParams[38] = params[2];
                effectParams[39] = params[3];
                effectParams[40] = params[4];
                effectParams[41] = params[5];
                break;
            case 9:
                effectParams[42] = params[0];
                break;
            case 10:
                effectParams[43] = params[0];
                effectParams[44] = params[1];
                effectParams[45] = params[2];
                effectParams[46] = params[3];
                break;
            case 11:
                effectParams[47] = params[0];
                effectParams[48] = params[1];
                effectParams[49] = params[2];
                effectParams[50] = params[3];
                effectParams[51] = params[4];
                effectParams[52] = params[5];
                break;
        }
    }

    /**
     * Runs on the main thread when the save dialog broadcasts "save_confirm"; it starts the audio
     * render on a worker thread and writes the record entry right away.
     */
    final class SaveReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            saveName = intent.getStringExtra("save_name");
            final VoiceHandleActivity activity = VoiceHandleActivity.this;
            final String normalPath = normalFilePath();
            final String saveFilePath = FileUtil.getAudioDir(VoiceHandleActivity.this) + "/" + saveName + ".wav";
            // A name that would leave the audio directory aborts the whole save: no file is
            // written and no record is added.
            if (!isInAudioDir(saveFilePath))
                return;
            // Renders the recording with the role's effects into the WAV file
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A new decode stream from normal.wav, independent of the playing channel, so
                    // playback position and effects are untouched. The tempo wrapper keeps the
                    // decode flag so data is pulled by ChannelGetData rather than played, and
                    // FREESOURCE frees the source along with it.
                    int handle = BASS.BASS_StreamCreateFile(normalPath, 0L, 0L, BASS.BASS_STREAM_DECODE);
                    if (handle != 0)
                        handle = BASS_FX.BASS_FX_TempoCreate(handle, BASS.BASS_STREAM_DECODE | BASS_FX.BASS_FX_FREESOURCE);
                    else
                        BASS.BASS_StreamFree(handle);
                    // applyEffects works on channelHandle: lend it the render stream, then give playback its channel back
                    int playHandle = activity.channelHandle;
                    activity.channelHandle = handle;
                    if (activity.channelHandle != 0 )
                        activity.applyEffects(activity.pitch, activity.rate);
                    activity.channelHandle = playHandle;
                    String fileName = null;
                    File file = new File(saveFilePath);
                    // Any earlier file with the same name is removed so the encoder starts a new
                    // file.
                    if (file.exists())
                        file.delete();
                    fileName = file.getAbsolutePath();
                    if ( !isEmpty(fileName) ) {
                        if ( handle != 0 ) {
                            // PCM encoding writes a WAV file from the data that passes through the
                            // channel, and AUTOFREE ends the encoder when the channel is freed.
                            boolean encodeStarted = BASSenc.BASS_Encode_Start(handle, fileName, BASSenc.BASS_ENCODE_PCM | BASSenc.BASS_ENCODE_AUTOFREE, null, 0)!=0;
                            if (encodeStarted) {
                                try {
                                    ByteBuffer buffer = ByteBuffer.allocateDirect(20000);
                                    int length = buffer.capacity();
                                    // Pulls processed audio in 20000-byte chunks until
                                    // ChannelGetData returns -1 at the end or on error; each chunk
                                    // passes through the effects and into the encoder.
                                    do {} while (BASS.BASS_ChannelGetData(handle, buffer, length)!=-1 );
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Freeing the tempo stream also frees its source and, through AUTOFREE, closes
                    // the encoder.
                    BASS.BASS_StreamFree(handle);
                }
            }).start();

            // The record is stored on the main thread at once, without waiting for the worker
            // thread to finish the WAV file.
            savedRecords = ListStore.load(mContext, "save_file_list", "save_file_list_size", "save_file_item");
            JsonParser parser = new JsonParser();
            // The entry holds role name, save name, role details, the current time in milliseconds
            // and the playback duration.
            RecordBean bean = new RecordBean(RoleData.NAMES[recordNum], saveName, RoleData.DETAILS[recordNum],
                    System.currentTimeMillis(), durationMs);
            Class<?> srcType = bean.getClass();
            StringWriter sw = new StringWriter();
            // Serializes the record entry to JSON
            try {
                Writer writer = sw;
                // When the parser asks for non-executable output, a fixed prefix is written before
                // the JSON.
                if (parser.generateNonExecutableJson) {
                    writer.write(")]}'\n");
                }
                JsonOutput jsonWriter = new JsonOutput(writer);
                // Pretty printing uses a two-space indent and ": " between name and value; the
                // empty-indent branch would use ":" instead.
                if (parser.prettyPrinting) {
                    String indent = "  ";
                    String separator;
                    if (indent.length() == 0) {
                        jsonWriter.indent = null;
                        separator = ":";
                    } else {
                        jsonWriter.indent = indent;
                        separator = ": ";
                    }
                    jsonWriter.separator = separator;
                }
                jsonWriter.serializeNulls = parser.serializeNulls;
                // The adapter is chosen for the runtime class of the bean.
                ValueAdapter objectAdapter = parser.getAdapter(TypeInfo.get(srcType));
                // Lenient writing and the parser's HTML and null settings apply only during this
                // write; finally restores the writer's earlier values even if the write fails.
                boolean origLenient = jsonWriter.lenient;
                jsonWriter.lenient = true;
                boolean origHtmlSafe = jsonWriter.htmlSafe;
                jsonWriter.htmlSafe = parser.htmlSafe;
                boolean origSerializeNulls = jsonWriter.serializeNulls;
                jsonWriter.serializeNulls = parser.serializeNulls;
                try {
                    objectAdapter.write(jsonWriter, bean);
                } catch (IOException e) {
                    // Write failures are rethrown as JsonWriteException, which also ends the
                    // receiver before the list is saved.
                    throw new JsonWriteException(e);
                } finally {
                    jsonWriter.lenient = origLenient;
                    jsonWriter.htmlSafe = origHtmlSafe;
                    jsonWriter.serializeNulls = origSerializeNulls;
                }
            } catch (IOException e) {
                throw new JsonWriteException(e);
            }

            // The JSON string is appended and the whole list written back under the same three
            // keys it was loaded from.
            String json = sw.toString();
            savedRecords.add(json);
            ListStore.save(mContext, "save_file_list", "save_file_list_size", "save_file_item",
                    savedRecords);
        }
    }

}
