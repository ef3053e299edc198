package com.norratia.android;

/**
 * The game's sound, which the recording takes as 16-bit PCM samples, channels interleaved.
 */
public interface AudioSource {
    int getSampleRate();

    int getNumChannels();

    /** Fills samples with up to samples.length waiting samples; returns how many, 0 when none wait. */
    int read(short[] samples);

    /** Drops the waiting samples, while nothing is recorded. */
    void skip();
}
