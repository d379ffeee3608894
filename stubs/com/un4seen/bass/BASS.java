/*
 * Stand-in for the native BASS audio library, which no registry serves: written for this project from
 * the calls that VoiceHandleActivity makes, with only those members. It opens PCM WAV files as streams,
 * keeps their positions, attributes and effect parameters, and hands the data read from a decoding channel
 * to its encoder (BASSenc). There is no sound device: playing is only a state. Effects keep their
 * parameters but leave the samples as they are. There is no module player (BASS_MusicLoad always fails).
 */
package com.un4seen.bass;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BASS {
    public static final int BASS_OK = 0;
    public static final int BASS_ERROR_FILEOPEN = 2;
    public static final int BASS_ERROR_HANDLE = 5;
    public static final int BASS_ERROR_POSITION = 7;
    public static final int BASS_ERROR_ILLPARAM = 20;
    public static final int BASS_ERROR_CREATE = 33;
    public static final int BASS_ERROR_DECODE = 38;
    public static final int BASS_ERROR_FILEFORM = 41;
    public static final int BASS_ERROR_ENDED = 45;

    public static final int BASS_SAMPLE_MONO = 2;
    public static final int BASS_SAMPLE_LOOP = 4;
    public static final int BASS_SAMPLE_FLOAT = 256;
    public static final int BASS_MUSIC_RAMP = 0x200;
    public static final int BASS_STREAM_DECODE = 0x200000;
    public static final int BASS_POS_BYTE = 0;

    public static final int BASS_FX_DX8_CHORUS = 0;
    public static final int BASS_FX_DX8_DISTORTION = 2;
    public static final int BASS_FX_DX8_FLANGER = 4;
    public static final int BASS_FX_DX8_PARAMEQ = 7;
    public static final int BASS_FX_DX8_REVERB = 8;

    public static class BASS_DX8_CHORUS {
        public float fWetDryMix, fDepth, fFeedback, fFrequency;
        public int lWaveform;
        public float fDelay;
        public int lPhase;
    }

    public static class BASS_DX8_DISTORTION {
        public float fGain, fEdge, fPostEQCenterFrequency, fPostEQBandwidth, fPreLowpassCutoff;
    }

    public static class BASS_DX8_FLANGER {
        public float fWetDryMix, fDepth, fFeedback, fFrequency;
        public int lWaveform;
        public float fDelay;
        public int lPhase;
    }

    public static class BASS_DX8_PARAMEQ {
        public float fCenter, fBandwidth, fGain;
    }

    public static class BASS_DX8_REVERB {
        public float fInGain, fReverbMix, fReverbTime, fHighFreqRTRatio;
    }

    /** A PCM stream: its format, its sample data and the position in it. */
    static class Stream {
        final int chans, freq, bits;
        final byte[] data;
        final boolean decode;
        final Map<Integer, Float> attributes = new HashMap<>();
        int pos, source;
        boolean playing, freeSource;
        RandomAccessFile encoder;

        Stream(int chans, int freq, int bits, byte[] data, int flags) {
            this.chans = chans;
            this.freq = freq;
            this.bits = bits;
            this.data = data;
            this.decode = (flags & BASS_STREAM_DECODE) != 0;
        }

        int block() {
            return chans * bits / 8;
        }
    }

    private static final Map<Integer, Stream> streams = new HashMap<>();
    private static final Map<Integer, Object[]> effects = new HashMap<>();
    private static final ThreadLocal<Integer> error = ThreadLocal.withInitial(() -> BASS_OK);
    private static int lastHandle;
    private static float volume = 1;

    static int nextHandle() {
        error.set(BASS_OK);
        return ++lastHandle;
    }

    static int add(Stream stream) {
        streams.put(nextHandle(), stream);
        return lastHandle;
    }

    static int fail(int code) {
        error.set(code);
        return 0;
    }

    static boolean refuse(int code) {
        error.set(code);
        return false;
    }

    static Stream stream(int handle) {
        Stream stream = streams.get(handle);
        error.set(stream == null ? BASS_ERROR_HANDLE : BASS_OK);
        return stream;
    }

    public static int BASS_ErrorGetCode() {
        return error.get();
    }

    /** Opens a RIFF/WAVE file holding PCM data; offset and length are not used. */
    public static synchronized int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
        // Only integer PCM WAV (format 1) opens here; BASS also reads float WAV and compressed
        // formats such as MP3 and OGG.
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(Paths.get(file));
        } catch (IOException e) {
            return fail(BASS_ERROR_FILEOPEN);
        }
        ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int chans = 0, freq = 0, bits = 0;
        try {
            if (in.getInt() != 0x46464952 /* RIFF */ || in.getInt(8) != 0x45564157 /* WAVE */)
                return fail(BASS_ERROR_FILEFORM);
            in.position(12);
            while (true) {
                int id = in.getInt(), size = in.getInt(), start = in.position();
                if (id == 0x20746d66 /* fmt */) {
                    if (in.getShort() != 1)
                        return fail(BASS_ERROR_FILEFORM);
                    chans = in.getShort();
                    freq = in.getInt();
                    bits = in.getShort(start + 14);
                } else if (id == 0x61746164 /* data */ && freq > 0) {
                    byte[] data = Arrays.copyOfRange(bytes, start, Math.min(start + size, bytes.length));
                    return add(new Stream(chans, freq, bits, data, flags));
                }
                in.position(start + size + (size & 1));
            }
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            return fail(BASS_ERROR_FILEFORM);
        }
    }

    public static int BASS_MusicLoad(String file, long offset, int length, int flags, int freq) {
        return fail(new File(file).canRead() ? BASS_ERROR_FILEFORM : BASS_ERROR_FILEOPEN);
    }

    public static synchronized boolean BASS_StreamFree(int handle) {
        // Unlike BASS, freeing a channel leaves its effects registered, so their handles keep
        // answering BASS_FXGetParameters.
        Stream stream = stream(handle);
        if (stream == null)
            return false;
        streams.remove(handle);
        if (stream.encoder != null)
            BASSenc.finish(stream);
        if (stream.freeSource)
            BASS_StreamFree(stream.source);
        return true;
    }

    public static synchronized long BASS_ChannelGetLength(int handle, int mode) {
        Stream stream = stream(handle);
        return stream == null ? -1 : stream.data.length;
    }

    public static synchronized double BASS_ChannelBytes2Seconds(int handle, long pos) {
        Stream stream = stream(handle);
        return stream == null ? -1 : (double) pos / (stream.freq * stream.block());
    }

    public static synchronized long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        Stream stream = stream(handle);
        return stream == null ? -1 : (long) (pos * stream.freq) * stream.block();
    }

    public static synchronized boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        Stream stream = stream(handle);
        if (stream == null)
            return false;
        if (pos < 0 || pos > stream.data.length)
            return refuse(BASS_ERROR_POSITION);
        stream.pos = (int) pos;
        return true;
    }

    public static synchronized boolean BASS_ChannelPlay(int handle, boolean restart) {
        Stream stream = stream(handle);
        if (stream == null)
            return false;
        if (stream.decode)
            return refuse(BASS_ERROR_DECODE);
        if (restart)
            stream.pos = 0;
        // The position stays where it is while playing, whereas in BASS it advances with playback.
        stream.playing = true;
        return true;
    }

    public static synchronized boolean BASS_ChannelPause(int handle) {
        Stream stream = stream(handle);
        if (stream == null)
            return false;
        stream.playing = false;
        return true;
    }

    public static boolean BASS_ChannelStop(int handle) {
        return BASS_ChannelPause(handle);
    }

    public static synchronized boolean BASS_SetVolume(float volume) {
        // Any value is stored and never read; BASS applies the volume to the output device and
        // rejects values outside 0 to 1 with BASS_ERROR_ILLPARAM.
        BASS.volume = volume;
        error.set(BASS_OK);
        return true;
    }

    public static synchronized boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
        Stream stream = stream(handle);
        if (stream == null)
            return false;
        // Any attribute number is accepted and stored without effect, while BASS rejects an
        // unknown attribute with BASS_ERROR_ILLTYPE.
        stream.attributes.put(attrib, value);
        return true;
    }

    /** Returns the new effect's handle; its parameters start empty. */
    public static synchronized int BASS_ChannelSetFX(int handle, int type, int priority) {
        // type and priority are ignored, so every type succeeds, while BASS fails with
        // BASS_ERROR_ILLTYPE for an unknown effect type.
        if (stream(handle) == null)
            return 0;
        effects.put(nextHandle(), new Object[1]);
        return lastHandle;
    }

    public static synchronized boolean BASS_FXGetParameters(int handle, Object params) {
        Object[] effect = effects.get(handle);
        if (effect == null)
            return refuse(BASS_ERROR_HANDLE);
        if (effect[0] != null && effect[0].getClass() != params.getClass())
            return refuse(BASS_ERROR_ILLPARAM);
        // Before any BASS_FXSetParameters call, the struct is left as passed in and the call still
        // succeeds, whereas BASS fills it with the effect's defaults.
        if (effect[0] != null)
            copyFields(effect[0], params);
        error.set(BASS_OK);
        return true;
    }

    public static synchronized boolean BASS_FXSetParameters(int handle, Object params) {
        Object[] effect = effects.get(handle);
        if (effect == null)
            return refuse(BASS_ERROR_HANDLE);
        try {
            effect[0] = copyFields(params, params.getClass().getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            return refuse(BASS_ERROR_ILLPARAM);
        }
        error.set(BASS_OK);
        return true;
    }

    private static Object copyFields(Object from, Object to) {
        try {
            for (Field field : from.getClass().getFields())
                field.set(to, field.get(from));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return to;
    }

    /** Copies up to length bytes from the position into buffer (from its start) and on to the encoder. */
    public static synchronized int BASS_ChannelGetData(int handle, ByteBuffer buffer, int length) {
        Stream stream = stream(handle);
        if (stream == null)
            return -1;
        // length is taken as a plain byte count, while BASS reads flags such as BASS_DATA_FFT2048
        // from its high bits.
        int count = Math.min(length, stream.data.length - stream.pos);
        if (count <= 0) {
            error.set(BASS_ERROR_ENDED);
            return -1;
        }
        ((ByteBuffer) buffer.duplicate().clear()).put(stream.data, stream.pos, count);
        try {
            if (stream.encoder != null)
                stream.encoder.write(stream.data, stream.pos, count);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        stream.pos += count;
        return count;
    }
}
