/*
 * Converts game frames to the codec's YUV 4:2:0 layout and queues them with presentation times.
 * configure fixes the codec, size and colour format that encode and toYuv rely on. startInput,
 * pause and resume set isReady, which encode itself does not check, and stopInput queues end of
 * stream. Times count from the first encoded frame, minus the time spent paused.
 */
package com.norratia.android;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * The video codec's input: turns each game frame into YUV 4:2:0 at the codec's resolution and
 * queues it with its time since the start, less the time spent paused.
 */
class FrameEncoder {
    private MediaCodec codec;
    private int width;
    private int height;
    private int colorFormat;
    private volatile boolean inputStarted;
    private volatile boolean paused;
    private long startNanos = -1;
    private long pausedAtNanos;
    private long pausedNanos;
    private long lastTimeUs;
    private int frames;

    /**
     * Only planar and semi-planar 4:2:0 are offered, the two layouts that toYuv writes.
     */
    int[] getColorFormats() {
        return new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar};
    }

    void configure(CodecSpec spec, Resolution requested) {
        codec = spec.codec;
        width = spec.resolution.width;
        height = spec.resolution.height;
        // The colour format is read back from the configured format, so that format must contain
        // KEY_COLOR_FORMAT.
        colorFormat = spec.format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
    }

    boolean isReady() {
        return inputStarted && !paused;
    }

    /** Queues the frame, scaled to the codec's size; false when the codec has no free buffer. */
    boolean encode(FrameData frame, long captureTimeNanos) {
        // Waits up to 10 ms for a free buffer; on false the frame is dropped and not counted.
        int index = codec.dequeueInputBuffer(10000);
        if (index < 0) {
            return false;
        }
        ByteBuffer buffer = codec.getInputBuffers()[index];
        buffer.clear();
        byte[] yuv = toYuv(frame);
        buffer.put(yuv);
        // The first queued frame sets time zero. For example, a start at 5000000000 ns and a later
        // frame at 5050000000 ns after 20000000 ns of pause give 30000 µs.
        if (startNanos < 0) {
            startNanos = captureTimeNanos;
        }
        lastTimeUs = (captureTimeNanos - startNanos - pausedNanos) / 1000;
        codec.queueInputBuffer(index, 0, yuv.length, lastTimeUs, 0);
        frames++;
        return true;
    }

    private byte[] toYuv(FrameData frame) {
        int chromaWidth = width / 2;
        int ySize = width * height;
        int chromaSize = chromaWidth * (height / 2);
        // Y plane plus two quarter-size chroma planes; 640x360 gives 230400 + 2 * 57600 = 345600
        // bytes.
        byte[] yuv = new byte[ySize + 2 * chromaSize];
        boolean planar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        for (int y = 0; y < height; y++) {
            // Nearest-neighbour scaling. From 1280x720 to 640x360, output row 10 reads source row
            // 20, and column 5 reads source column 10.
            int row = y * frame.height / height * frame.width;
            for (int x = 0; x < width; x++) {
                int argb = frame.pixels[row + x * frame.width / width];
                int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
                // BT.601 limited-range integer formulas; white gives Y 235 and U and V 128.
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma comes from the top-left pixel of each 2x2 block, with no averaging.
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int c = (y / 2) * chromaWidth + x / 2;
                    byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    // Planar stores all U then all V; semi-planar stores U and V as interleaved
                    // pairs.
                    if (planar) {
                        yuv[ySize + c] = u;
                        yuv[ySize + chromaSize + c] = v;
                    } else {
                        yuv[ySize + 2 * c] = u;
                        yuv[ySize + 2 * c + 1] = v;
                    }
                }
            }
        }
        return yuv;
    }

    void startInput() {
        inputStarted = true;
    }

    /** Ends the stream: an empty buffer flagged end-of-stream. */
    void stopInput() {
        inputStarted = false;
        int index = codec.dequeueInputBuffer(10000);
        if (index >= 0) {
            // End of stream carries the last frame's time; if no buffer frees within 10 ms,
            // nothing is queued.
            codec.queueInputBuffer(index, 0, 0, lastTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    void pause() {
        paused = true;
        pausedAtNanos = System.nanoTime();
    }

    void resume() {
        if (paused) {
            // Adds the pause length to the offset so the timeline has no gap; a resume without a
            // pause changes nothing.
            pausedNanos += System.nanoTime() - pausedAtNanos;
            paused = false;
        }
    }

    void releaseInput() {
        inputStarted = false;
    }

    JSONObject getOutputMetadata() {
        JSONObject metadata = new JSONObject();
        try {
            // frames counts every frame queued since this object was created.
            metadata.put("width", width).put("height", height).put("frames", frames);
        } catch (Exception e) {
            Norratia.NorratiaLog.error("Could not build the video metadata.");
        }
        return metadata;
    }
}
