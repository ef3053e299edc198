/*
 * Feeds the game's audio to the codec. configure takes the codec and the source's format,
 * startInput and pause/resume gate encode, and stopInput queues end of stream. Each encode fills
 * one free input buffer from the source and stamps it from the running sample count. Codec access
 * is synchronized on the codec, so encode and stopInput never interleave their dequeue and queue.
 */
package com.norratia.android;

import android.media.MediaCodec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The audio codec's input: the game's samples as 16-bit PCM, timed by the samples written before.
 */
class AudioEncoderInput {
    private MediaCodec codec;
    private AudioSource source;
    private int sampleRate;
    private int channels;
    private volatile boolean started;
    private volatile boolean paused;
    volatile long samplesWritten;

    void configure(CodecSpec spec, AudioSource audioSource) {
        codec = spec.codec;
        source = audioSource;
        sampleRate = audioSource.getSampleRate();
        channels = audioSource.getNumChannels();
    }

    void startInput() {
        started = true;
    }

    /** Queues the samples that wait; while paused they are dropped. */
    void encode(long totalSamplesWritten) {
        // Before start or while paused, the waiting samples are dropped so they do not pile up in
        // the source.
        if (!started || paused) {
            source.skip();
            return;
        }
        synchronized (codec) {
            int index = codec.dequeueInputBuffer(0);
            if (index < 0) {
                return;
            }
            ByteBuffer buffer = codec.getInputBuffers()[index];
            buffer.clear();
            short[] samples = new short[buffer.capacity() / 2];
            int count = source.read(samples);
            buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples, 0, count);
            // Interleaved samples divided by channels gives frames; for example, 88200 stereo
            // samples at 44100 Hz gives 1000000 µs.
            long timeUs = totalSamplesWritten / channels * 1000000L / sampleRate;
            codec.queueInputBuffer(index, 0, count * 2, timeUs, 0);
            // The caller passes the running total; this stores the new total, which stopInput uses
            // to time end of stream.
            samplesWritten = totalSamplesWritten + count;
        }
    }

    void stopInput() {
        started = false;
        synchronized (codec) {
            int index = codec.dequeueInputBuffer(10000);
            if (index >= 0) {
                codec.queueInputBuffer(index, 0, 0, samplesWritten / channels * 1000000L / sampleRate,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
        }
    }

    void pause() {
        paused = true;
    }

    void resume() {
        paused = false;
    }
}
