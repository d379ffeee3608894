/*
 * Stand-in for the BASS_FX add-on of the native BASS library (see BASS.java): the tempo stream passes its
 * source's samples on unchanged, and the effects' parameter classes only carry values.
 */
package com.un4seen.bass;

public class BASS_FX {
    public static final int BASS_ATTRIB_TEMPO = 0x10000;
    public static final int BASS_ATTRIB_TEMPO_PITCH = 0x10001;
    public static final int BASS_FX_FREESOURCE = 0x10000;

    public static final int BASS_FX_BFX_VOLUME = 0x10003;
    public static final int BASS_FX_BFX_PEAKEQ = 0x10004;
    public static final int BASS_FX_BFX_AUTOWAH = 0x10009;
    public static final int BASS_FX_BFX_ECHO2 = 0x1000a;
    public static final int BASS_FX_BFX_CHORUS = 0x1000d;
    public static final int BASS_FX_BFX_BQF = 0x10013;

    public static class BASS_BFX_AUTOWAH {
        public float fDryMix, fWetMix, fFeedback, fRate, fRange, fFreq;
        public int lChannel;
    }

    public static class BASS_BFX_BQF {
        public int lFilter;
        public float fCenter, fGain, fBandwidth, fQ, fS;
        public int lChannel;
    }

    public static class BASS_BFX_CHORUS {
        public float fDryMix, fWetMix, fFeedback, fMinSweep, fMaxSweep, fRate;
        public int lChannel;
    }

    public static class BASS_BFX_ECHO2 {
        public float fDryMix, fWetMix, fFeedback, fDelay;
        public int lChannel;
    }

    public static class BASS_BFX_PEAKEQ {
        public int lBand;
        public float fBandwidth, fQ, fCenter, fGain;
        public int lChannel;
    }

    public static class BASS_BFX_VOLUME {
        public int lChannel;
        public float fVolume;
    }

    /** A new stream over a decoding channel, in its format and with its data; BASS_FX_FREESOURCE frees the channel with it. */
    public static int BASS_FX_TempoCreate(int chan, int flags) {
        synchronized (BASS.class) {
            BASS.Stream source = BASS.stream(chan);
            if (source == null)
                return 0;
            if (!source.decode)
                return BASS.fail(BASS.BASS_ERROR_DECODE);
            // The tempo stream shares its source's data but keeps its own position, so reading it
            // never advances the source, unlike BASS_FX, which pulls data from the source as it
            // goes.
            BASS.Stream tempo = new BASS.Stream(source.chans, source.freq, source.bits, source.data, flags);
            tempo.source = chan;
            tempo.freeSource = (flags & BASS_FX_FREESOURCE) != 0;
            return BASS.add(tempo);
        }
    }

    public static int BASS_FX_TempoGetSource(int chan) {
        synchronized (BASS.class) {
            BASS.Stream tempo = BASS.stream(chan);
            return tempo == null ? 0 : tempo.source;
        }
    }
}
