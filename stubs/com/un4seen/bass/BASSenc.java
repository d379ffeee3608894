/*
 * Stand-in for the BASSenc add-on of the native BASS library (see BASS.java): it writes only WAV files,
 * in the channel's PCM format, of what is read from the channel; the command line is the file's name.
 */
package com.un4seen.bass;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BASSenc {
    public static final int BASS_ENCODE_PCM = 64;
    public static final int BASS_ENCODE_AUTOFREE = 0x40000;

    /** The file is finished and closed when the channel is freed. */
    public static int BASS_Encode_Start(int handle, String cmdline, int flags, Object proc, Object user) {
        synchronized (BASS.class) {
            BASS.Stream stream = BASS.stream(handle);
            if (stream == null)
                return 0;
            try {
                // flags, proc and user are ignored, and cmdline is always a file path; without
                // BASS_ENCODE_PCM, BASSenc runs cmdline as an encoder command.
                RandomAccessFile file = new RandomAccessFile(cmdline, "rw");
                file.setLength(0);
                file.write(header(stream, 0));
                stream.encoder = file;
            } catch (IOException e) {
                return BASS.fail(BASS.BASS_ERROR_CREATE);
            }
            return BASS.nextHandle();
        }
    }

    static void finish(BASS.Stream stream) {
        try {
            stream.encoder.seek(0);
            stream.encoder.write(header(stream, (int) stream.encoder.length() - 44));
            stream.encoder.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] header(BASS.Stream stream, int dataLength) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(0x46464952 /* RIFF */).putInt(36 + dataLength).putInt(0x45564157 /* WAVE */)
                .putInt(0x20746d66 /* fmt */).putInt(16).putShort((short) 1).putShort((short) stream.chans)
                .putInt(stream.freq).putInt(stream.freq * stream.block()).putShort((short) stream.block())
                .putShort((short) stream.bits).putInt(0x61746164 /* data */).putInt(dataLength);
        return header.array();
    }
}
