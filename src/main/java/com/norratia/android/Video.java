/*
 * Holds one recording from capture to upload. The constructor opens an MP4 muxer in the app's
 * files under a random local id, and the thumbnail is written beside it under the same id.
 * setFormats must come before the first sample, because the first non-empty sample adds the tracks
 * and starts the muxer. finishOutput stops and releases the muxer and turns the latest
 * presentation time into the duration in seconds. upload hands the video and its sharer to the
 * SDK's uploader, and the remaining fields hold the upload's state and metadata.
 */
package com.norratia.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.UUID;

import org.json.JSONObject;

/**
 * One recording: its MP4 file and thumbnail, written while recording, and its upload state.
 */
public class Video {

    /** In the order an upload goes through them; Uploader compares their ordinals. */
    enum VideoUploadStatus {
        KC_UPLOAD_READY, KC_UPLOAD_STARTED, KC_UPLOAD_S3_CREDENTIALS, KC_UPLOAD_S3_THUMBNAIL,
        KC_UPLOAD_S3_UPLOADED, KC_UPLOAD_POST_S3_POST, KC_UPLOAD_COMPLETED
    }

    /** Hears how the upload goes. */
    public interface Listener {
        void onVideoIdReceived(Video video);
        void onUploadFinished(Video video);
        void onUploadFailed(Video video);
    }

    /**
     * Static, so it reflects the most recently constructed Video rather than each instance;
     * volatile so a value set on one thread is seen by a reader on another.
     */
    private static volatile boolean recordingHasAudio;

    /** Whether the recording in progress has an audio track. */
    static boolean hasAudio() {
        return recordingHasAudio;
    }

    /**
     * Random per instance and used in both file names, so each video gets its own pair of files.
     */
    final String localId = UUID.randomUUID().toString();
    /**
     * Volatile so a status change made on one thread is seen by others without locking.
     */
    volatile VideoUploadStatus uploadStatus = VideoUploadStatus.KC_UPLOAD_READY;
    Listener listener;
    int uploadRetryCount;

    String title = "";
    String description = "";
    String facebookDescription = "";
    String twitterDescription = "";
    String keywords = "";
    int level;
    int score;
    JSONObject developerMetadata = new JSONObject();
    double duration;

    String videoId;
    String addedAt;
    String appId;
    String videoBucketName;
    String thumbnailUrl;
    String thumbnailBucketName;
    String videoUrl;
    String appName;
    boolean thumbnailUploaded;
    String uploadId;
    String[] etags;
    int uploadedPart;

    volatile boolean stopRequested;
    JSONObject metadata;

    private Sharer sharer;
    private final File videoFile;
    private final File thumbnailFile;
    private MediaMuxer muxer;
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    /**
     * Both stay -1 until the muxer starts; audioTrack stays -1 when no audio format was set, and
     * write then drops audio samples.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean muxerStarted;
    /**
     * Largest presentation time written so far, in microseconds; finishOutput divides it by
     * 1000000, so 12500000 gives a duration of 12.5 seconds.
     */
    private long lastTimeUs;

    Video(Context context, boolean hasAudio) {
        File dir = new File(context.getFilesDir(), "norratia");
        dir.mkdirs();
        videoFile = new File(dir, localId + ".mp4");
        thumbnailFile = new File(dir, localId + ".jpg");
        recordingHasAudio = hasAudio;
        try {
            // If this throws, muxer stays null, so every write and finishOutput return at once and
            // duration stays 0.
            muxer = new MediaMuxer(videoFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            Norratia.NorratiaLog.error("Cannot write " + videoFile + ": " + e);
        }
    }

    public File getVideoFile() {
        return videoFile;
    }

    public File getThumbnailFile() {
        return thumbnailFile;
    }

    /** Uploads the video; null repeats the last upload's sharing choices. */
    public void upload(Sharer sharer) {
        // Keeps the last non-null sharer so a retry with null reuses it; a first call with null
        // passes null to the uploader.
        if (sharer != null) {
            this.sharer = sharer;
        }
        Norratia.getUploader().startUpload(this, this.sharer);
    }

    /** The codecs' output formats; the video format carries the codec config. */
    synchronized void setFormats(MediaFormat videoFormat, MediaFormat audioFormat) {
        this.videoFormat = videoFormat;
        this.audioFormat = audioFormat;
    }

    synchronized void writeVideoSample(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        // Codec config buffers hold no frame; the muxer takes that config from the track format
        // given to addTrack, not as sample data.
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            write(true, buffer, info);
        }
    }

    synchronized void writeAudioSample(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            write(false, buffer, info);
        }
    }

    private void write(boolean video, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        // A null muxer means it failed to open or finishOutput has already run.
        if (info.size == 0 || muxer == null) {
            return;
        }
        // MediaMuxer needs every track added before start and accepts none after, so both tracks
        // are added together at the first sample of either kind, from the formats setFormats
        // stored.
        if (!muxerStarted) {
            videoTrack = muxer.addTrack(videoFormat);
            if (audioFormat != null) {
                audioTrack = muxer.addTrack(audioFormat);
            }
            muxer.start();
            muxerStarted = true;
        }
        // Audio arriving when audioFormat was null at start has no track to go to, so it is
        // dropped.
        if (!video && audioTrack < 0) {
            return;
        }
        // Narrows the buffer to this sample's bytes: offset 16 and size 4000 give position 16 and
        // limit 4016.
        buffer.position(info.offset);
        buffer.limit(info.offset + info.size);
        muxer.writeSampleData(video ? videoTrack : audioTrack, buffer, info);
        // Max rather than the latest value, so an earlier timestamp from the other track cannot
        // shrink the duration.
        lastTimeUs = Math.max(lastTimeUs, info.presentationTimeUs);
    }

    /** Writes the thumbnail, a JPEG of the frame. */
    void writeThumbnail(FrameData frame) {
        // frame.pixels must hold at least width times height ARGB ints.
        Bitmap bitmap = Bitmap.createBitmap(frame.pixels, frame.width, frame.height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(thumbnailFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (IOException e) {
            Norratia.NorratiaLog.error("Cannot write the thumbnail: " + e);
        }
    }

    /** Closes the file once the codecs are drained. */
    synchronized void finishOutput() {
        if (muxer == null) {
            return;
        }
        // stop is only valid after start; a muxer that never got a sample is released without it.
        if (muxerStarted) {
            muxer.stop();
        }
        muxer.release();
        // Null makes later writes and a second finishOutput return at once.
        muxer = null;
        duration = lastTimeUs / 1000000.0;
    }
}
