/*
 * Sets up H.264 video and AAC audio MediaCodec encoders, runs one recording through them, and
 * passes the encoded output to a Video object. initialize chooses each codec with createCodec,
 * which tries candidate encoders in order until one accepts configure. startRecording starts the
 * codecs, then a CodecOutputThread, then the encoder inputs. Frames come in through writeFrame and
 * audio through feedAudio. drainVideoCodec and drainAudioCodec pull encoded buffers, hand the
 * output formats to video once they are known, and then write samples. The videoCodec and
 * audioCodec objects also serve as locks, which keeps each codec's calls apart from one another.
 */
package com.norratia.android;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

class VideoWriter {
    /**
     * Holds null when no video encoder could be configured. It is also the lock for the encoder
     * input and video output calls.
     */
    MediaCodec videoCodec;
    /**
     * Stays null when audio is off. It is also the lock for the audio codec calls.
     */
    MediaCodec audioCodec;

    private CodecOutputThread outputThread;

    private AudioEncoderInput audioInput;
    FrameEncoder encoder;

    private Video video;
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    /**
     * Becomes true once the output formats have been handed to video. startRecording clears it for
     * each new recording.
     */
    private boolean formatsReady;
    AudioSource audioSource;
    /**
     * These flags are volatile because writeFrame, feedAudio and the stop path read them from
     * different threads.
     */
    private volatile boolean started;
    private volatile boolean paused;
    /**
     * Counts the frames passed to the encoder since the last startRecording, whether or not encode
     * succeeded.
     */
    long frameCount;

    /**
     * Returns the first candidate that configures without error, or null if none does. Audio
     * candidates are every encoder and audio MIME type pair, with colour 0 and no resolution.
     * Video candidates come from listCodecs, so the registry's resolution order decides which size
     * is tried first.
     */
    private CodecSpec createCodec(String mimeType, boolean audio, int samplingRate, int numChannels, int[] requiredColorFormats,
                                                  Resolution requestedResolution) {

        List<CodecDescription> codecDescriptions;
        if (audio) {
            codecDescriptions = new ArrayList<>();
            MediaCodecInfo[] mediaCodecInfos = getEncoderInfos();

            for (MediaCodecInfo mci : mediaCodecInfos) {
                if (!mci.isEncoder()) {
                    continue;
                }

                String codecName = mci.getName();
                for (String supportedType : mci.getSupportedTypes()) {
                    if (supportedType.startsWith("audio")) {
                        // Audio candidates carry a colour format of 0 and a null resolution,
                        // because only the MIME type matters for audio.
                        codecDescriptions.add( new CodecDescription(codecName, supportedType, 0, null));
                    }
                }

            }
        } else {
            codecDescriptions = listCodecs(requestedResolution);
        }

        // Try each candidate codec in order, returning the first one
        // for which codec.configure completes without error.
        for (CodecDescription candidate : codecDescriptions) {
            MediaFormat format = null;

            // Only candidates whose MIME type matches get a format. For audio that means a 48000
            // bit/s stream with AAC profile 2 at the source's sample rate and channel count.
            if (audio && mimeType.equals(candidate.mimeType)) {
                format = MediaFormat.createAudioFormat(candidate.mimeType,
                        samplingRate, numChannels);
                format.setInteger(MediaFormat.KEY_BIT_RATE, 48000);
                format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, numChannels);
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, 2);
            } else if (!audio && mimeType.equals(candidate.mimeType)
                    && containsColor(candidate.colorFormat, requiredColorFormats)) {
                // A video candidate needs both the requested MIME type and a colour format that
                // appears in the encoder's list.
                int alignedStride = 0;
                int alignedSliceHeight = 0;

                format = MediaFormat.createVideoFormat(candidate.mimeType, candidate.resolution.width, candidate.resolution.height);

                // Bit rate, frame rate and keyframe interval all come from the global Norratia
                // settings.
                format.setInteger(MediaFormat.KEY_BIT_RATE, Norratia.getVideoBitRate());

                float frameRate = Norratia.getVideoFrameRate();  // in Hz

                format.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, Norratia.getVideoFrameInterval());
                // This surface colour format is replaced further down by the candidate's own
                // colour format, so configure sees the candidate's value.
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

                alignedStride = candidate.resolution.width;
                alignedSliceHeight = candidate.resolution.height;

                // Nvidia encoders get stride and slice height rounded up to a multiple of 16.
                if (candidate.codecName.startsWith("OMX.Nvidia.")) {
                    // Rounds up to a multiple of 16: a width of 1080 gives (1095/16)=68, and 68<<4
                    // = 1088; a height of 720 stays 720.
                    alignedStride = ((candidate.resolution.width + 15) / 16) << 4;
                    alignedSliceHeight = ((candidate.resolution.height + 15) / 16) << 4;
                }
                
                format.setInteger("stride", alignedStride);
                format.setInteger("slice-height", alignedSliceHeight);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, candidate.colorFormat);
            }

            // When the MIME type or colour format did not match, no format was built and the
            // candidate is skipped.
            if (format == null) {
                continue;
            }

            // we have an approved format
            MediaCodec codec = null;
            // If creation or configure throws, the half-made codec is released and the next
            // candidate is tried, so failures never reach the caller.
            try {
                codec = MediaCodec.createByCodecName(candidate.codecName);
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                if (!audio) {
                	Norratia.NorratiaLog.info("Created video codec with a resolution of " + candidate.resolution.width + "x" + candidate.resolution.height);
                }
                // The spec carries the exact format and resolution that were accepted, for
                // encoder.configure to use.
                return new CodecSpec(codec, format, candidate.resolution);
            } catch (RuntimeException e) {
                if (codec != null) {
                    codec.release();
                }
                continue;
            }
            catch (Exception e) {
                if (codec != null) {
                    codec.release();
                }
                continue;
            }
        }

        // returns null if the loop completes without finding a suitable codec
        return null;
    }

    // Return a list of descriptions of candidate video codecs, one per resolution
    private List<CodecDescription> listCodecs(Resolution requestedResolution) {
        // The list is empty when requestedResolution is null, since nothing is added without a
        // resolution list, and when the registry lookup throws. Candidates are grouped by
        // codec and colour format, and each group lists resolutions in the registry's order.
        ArrayList<CodecDescription> codecList = new ArrayList<CodecDescription>();

        List<Resolution> resolutionList = null;

        if (requestedResolution != null) {
            try {
                resolutionList = CodecRegistry.getInstance().getSupportedResolutions(requestedResolution);
            }
            catch (RuntimeException e) {
                return codecList;
            } catch (Exception e) {
                return codecList;
            }
        }

        // With a preferred codec, only that codec is listed, once for each supported resolution.
        // Otherwise every encoder is scanned.
        CodecDescription preferredCodec = CodecRegistry.getInstance().getPreferredCodec();

        if (preferredCodec != null) {
            if (resolutionList != null) {
                addResolutions(preferredCodec, resolutionList, codecList);
            }
        } else {
            // We don't know what the optimal codec is.
            // Check all codecs which meet criteria.
            MediaCodecInfo[] mediaCodecInfos = getEncoderInfos();
            // Each encoder, each non-audio type and each advertised colour format is crossed with
            // each resolution. For example, two colour formats and three resolutions give six
            // entries.
            for (MediaCodecInfo mci : mediaCodecInfos) {
                if (!mci.isEncoder()) {
                    continue;
                }

                String codecName = mci.getName();
                for (String supportedType : mci.getSupportedTypes()) {
                    // skip audio types
                    if (supportedType.startsWith("audio")) {
                        continue;
                    }

                    // list all color formats it advertises
                    MediaCodecInfo.CodecCapabilities cc;
                    try {
                        cc = mci.getCapabilitiesForType(supportedType);
                    } catch (RuntimeException e) {
                        continue;
                    } catch (Exception e) {
                        continue;
                    }

                    int[] colorFormats = cc.colorFormats;

                    if (resolutionList != null) {
                        for (int i = 0; i < colorFormats.length; i++) {
                            addResolutions(new CodecDescription(codecName, supportedType, colorFormats[i], null), resolutionList, codecList);
                        }
                    }
                }
            }
        }
        return codecList;
    }

    // Adds one copy of the codec description per resolution
    private static void addResolutions(CodecDescription codec, List<Resolution> resolutionList, List<CodecDescription> codecList) {
        for (Resolution resolution : resolutionList) {
            CodecDescription copy = new CodecDescription(codec);
            // For this one codec name the width is rounded down to a multiple of 16. For example,
            // 1080 & ~0xf = 1072, and the height is kept.
            if (copy.codecName.equals("OMX.TI.DUCATI1.VIDEO.H264E")) {
                Norratia.NorratiaLog.info("Codec OMX.TI.DUCATI1.VIDEO.H264E.  Rounding down width = " + resolution.width);
                copy.resolution = new Resolution(resolution.width & ~0xf, resolution.height);
            } else {
                copy.resolution = resolution;
            }
            codecList.add(copy);
        }
    }

    final void setVideo(Video video) {
        this.video = video;
    }

    /**
     * Only trySetFormats calls this, and only once per recording, because of the formatsReady
     * check.
     */
    private void setMuxerFormats(MediaFormat videoFormat, MediaFormat audioFormat) {
        video.setFormats(videoFormat, audioFormat);
        formatsReady = true;
    }

    /**
     * A failed video setup leaves videoCodec null. Audio is turned off, with audioCodec,
     * audioSource and audioInput cleared, when no source or input is given, when the source throws
     * while reporting its sample rate or channel count, or when no AAC encoder configures. In
     * these cases the recording has video only.
     */
    final void initialize(FrameEncoder encoder0, Resolution videoRes, AudioEncoderInput audioInput0,
                          AudioSource customAudioSource0) {
        encoder = encoder0;
        audioInput = audioInput0;

        // Create the video codec and give it to the encoder for input.
        CodecSpec vcs = createCodec("video/avc", false, 0, 0,
                encoder0.getColorFormats(), videoRes);
        
        // The encoder is configured only when a codec spec was fully built.
        if (vcs == null || vcs.codec == null || vcs.format == null) {
            System.out.println("Norratia: video codec unavailable.");
            videoCodec = null;
        } else {
            videoCodec = vcs.codec;
            encoder.configure(vcs, videoRes);
        }
        
        if (customAudioSource0 == null || audioInput == null) {
            audioInput = null;
            Norratia.NorratiaLog.warn("Either audio source or input not provided.  Audio off.");
        } else {
            Norratia.NorratiaLog.info("Audio source provided.  Initializing audio codec.");
            int samplingRate;
            int numChannels;
            try {
                samplingRate = customAudioSource0.getSampleRate();
                numChannels = customAudioSource0.getNumChannels();
            } catch (Exception e) {
                Norratia.NorratiaLog.error("Client audio-source exception. Disabling Audio.");
                e.printStackTrace();
                audioCodec = null;
                audioSource = null;
                audioInput = null;
                return;
            }

            // No colour formats or resolution are passed, because the audio branch of createCodec
            // uses neither.
            CodecSpec acs = createCodec("audio/mp4a-latm", true, samplingRate, numChannels, null, null);

            if (acs == null || acs.codec == null || acs.format == null) {
                Norratia.NorratiaLog.error("Audio codec unavailable.  Cancelling audio for this recording.");
                audioCodec = null;
                audioSource = null;
                audioInput = null;
                return;
            } else {
                Norratia.NorratiaLog.info("Audio codec initialized.");
                audioCodec = acs.codec;
                audioInput = audioInput0;
                audioInput.configure(acs, customAudioSource0);
                // audioSource is set only on success. trySetFormats and feedAudio use it to decide
                // whether audio is present.
                audioSource = customAudioSource0;
            }
        }
    }

    /**
     * Returns true if color equals any entry, and false for an empty array. allColors must not be
     * null.
     */
    static boolean containsColor(int color, int[] allColors) {
        boolean match = false;
        for (int option : allColors) {
            if (color == option) match = true;
        }
        return match;
    }

    /**
     * Makes two passes over the codec list, the first counting encoders so that the result array
     * has exactly the right size.
     */
    private static MediaCodecInfo[] getEncoderInfos() {
        int npcount = MediaCodecList.getCodecCount();
        int nencoders = 0;
        for (int i = 0; i < npcount; i++) {
            MediaCodecInfo mci = MediaCodecList.getCodecInfoAt(i);
            if (mci.isEncoder()) {
                nencoders++;
            }
        }

        MediaCodecInfo[] result = new MediaCodecInfo[nencoders];
        int j = 0;
        for (int i = 0; i < npcount; i++) {
            MediaCodecInfo mci = MediaCodecList.getCodecInfoAt(i);
            if (mci.isEncoder()) {
                result[j++] = mci;
            }
        }
        return result;
    }

    /**
     * Returns false when not started, when paused, when the encoder is not ready, or when the
     * frame has no data. Otherwise it returns the result of encode.
     */
    final boolean writeFrame(CapturedFrame frame,
                             long captureTimeNanos) {

        synchronized (videoCodec) {
            if (!started || paused) return false;

            if (!encoder.isReady()) return false;

            // Asks the output thread to drain before each frame is queued, so encoded output keeps
            // being pulled while frames arrive.
            outputThread.requestDrain();

            FrameData bitmap = frame.getData();

            if (bitmap != null) {
                boolean result = encoder.encode(bitmap, captureTimeNanos);
                frameCount++;
                return result;
            }
        }
        return false;
    }

    /**
     * Hands the formats to video only once all the needed ones are known: both when an audio
     * source exists, the video format alone otherwise. It does nothing once formats are ready.
     */
    private void trySetFormats() {
        if (formatsReady) return;
        if (audioSource != null) {
            if (videoFormat == null || audioFormat == null) {
                return;
            }
            setMuxerFormats(videoFormat, audioFormat);
        } else {
            if (videoFormat == null) {
                return;
            }
            setMuxerFormats(videoFormat, null);
        }
    }

    public final boolean isStarted() {
        return started;
    }

    /**
     * The order matters. Codecs start first, then the stored formats are reset, then the output
     * thread starts and is awaited, then the inputs start. started is set last, so writeFrame and
     * feedAudio reject input until the whole pipeline is running.
     */
    final void startRecording() {
        Norratia.NorratiaLog.info("Writer start recording.");
        synchronized (videoCodec) {
            // A second call while recording returns here, before the codecs are touched.
            if (started) {
                return;
            }
            Norratia.NorratiaLog.info("Starting video codec...");
            videoCodec.start();
            Norratia.NorratiaLog.info("...done starting video codec.");
        }
        if (audioCodec != null) {
            synchronized (audioCodec) {
                Norratia.NorratiaLog.info("Starting audio codec...");
                audioCodec.start();
                Norratia.NorratiaLog.info("...done starting audio codec.");
            }
        }

        videoFormat = null;
        audioFormat = null;
        formatsReady = false;

        Norratia.NorratiaLog.info("Starting codec output thread...");
        outputThread = new CodecOutputThread(this);
        outputThread.start();
        // Waits for the output thread, so that it is running before any input reaches the codecs.
        outputThread.awaitStart();
        Norratia.NorratiaLog.info("...done starting codec output thread.");

        synchronized (videoCodec) {
            Norratia.NorratiaLog.info("Starting video codec input...");
            encoder.startInput();
            Norratia.NorratiaLog.info("...done starting codec input.");
        }

        if (audioInput != null) {
            synchronized (audioCodec) {
                Norratia.NorratiaLog.info("Starting audio codec input...");
                audioInput.startInput();
                Norratia.NorratiaLog.info("...done starting audio codec input.");
            }
        }

        frameCount = 0;

        started = true;
        paused = false;
    }

    /**
     * When audio cannot be encoded, the source's skip is called instead, so its data is not
     * encoded.
     */
    final void feedAudio(long totalSamplesWritten) {
        if (!started || audioSource == null || audioInput == null || audioCodec == null) {
            if (audioSource != null) {
                audioSource.skip();
            }
            return;
        }
        audioInput.encode(totalSamplesWritten);
    }

    /**
     * Returns true only when a recording was running. started is cleared first, so new frames are
     * refused. The inputs are then stopped, and the output thread is asked to stop, woken, awaited
     * and joined. The codecs themselves are left for stopCodecs.
     */
    final boolean stopRecording(boolean passiveCancel) {
        boolean enabled = false;
        if (started) {
            started = false;
            enabled = true;
            // A passive cancel requests one more drain before the stop request.
            if (passiveCancel) {
                outputThread.requestDrain();
            }

            video.stopRequested = true;

            if (audioInput != null) audioInput.stopInput();

            encoder.stopInput();

            outputThread.requestStop();
            outputThread.wakeUp();
            outputThread.awaitFinish();

            try {
                outputThread.join();
            } catch (InterruptedException e) {
                Norratia.NorratiaLog.error(" Waiting for codec-worker-thread to join, got interrupted.");
                e.printStackTrace();
            }
        }
        return enabled;
    }

    /**
     * The inputs are paused under the video lock before the flag is set. resume clears the flag
     * before resuming the inputs.
     */
    final void pause() {
        synchronized (videoCodec) {
            encoder.pause();
            if (audioInput != null) audioInput.pause();
        }
        paused = true;
    }

    final void resume() {
        paused = false;
        synchronized (videoCodec) {
            encoder.resume();
            if (audioInput != null) audioInput.resume();
        }
    }

    /**
     * Releases the encoder input before stopping the codec. Exceptions are printed and not
     * rethrown, so a failing video codec does not keep the audio codec from being stopped.
     */
    final void stopCodecs() {
        synchronized (videoCodec) {
            encoder.releaseInput();

            try {
                Norratia.NorratiaLog.info("Stopping video codec...");
                videoCodec.stop();
                videoCodec.release();
                Norratia.NorratiaLog.info("Video codec stopped.");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (audioCodec != null) {
            synchronized (audioCodec) {
                try {
                    Norratia.NorratiaLog.info("Stopping audio codec...");
                    audioCodec.stop();
                    audioCodec.release();
                    Norratia.NorratiaLog.info("Audio codec stopped.");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies the encoder's output metadata to video before finishOutput is called.
     */
    final void prepareOutput() {
        video.metadata = encoder.getOutputMetadata();

        video.finishOutput();
    }

    /**
     * Pulls at most 10 buffers per call, waiting up to 1000 microseconds for each. The loop stops
     * early when no output is ready, when the format changes, when a sample arrives before the
     * formats are ready, or at end of stream. The audio codec is drained afterwards.
     */
    final void drainVideoCodec() {

        // When Video.hasAudio() is false, formats are marked ready as soon as the video output
        // format has arrived.
        if (!formatsReady) {
            // Without audio, the muxer formats need only the video format
            if (!Video.hasAudio()) {
                trySetFormats();
            }
        }

        MediaCodec.BufferInfo info;
        ByteBuffer[] videoOutputBuffers;

        synchronized (videoCodec) {

            // The buffer array is fetched under the lock and fetched again if the codec reports
            // that its output buffers changed.
            videoOutputBuffers = videoCodec.getOutputBuffers();
            info = new MediaCodec.BufferInfo();
        }

        for (int i = 0; i < 10; i++) {
            synchronized (videoCodec) {
                int videoOutputBufferIndex = videoCodec.dequeueOutputBuffer(info,
                        1000);
                if (videoOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                    break;
                } else if (videoOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // not expected for an encoder
                    videoOutputBuffers = videoCodec.getOutputBuffers();
                } else if (videoOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                    // The format is stored so that trySetFormats can hand it to video, either now
                    // or once the audio format also arrives.
                    videoFormat = videoCodec.getOutputFormat();
                    trySetFormats();
                    break;
                } else if (videoOutputBufferIndex >= 0) {
                    trySetFormats();
                    // No sample is written before the muxer formats are set. With audio present
                    // this waits for the audio format too.
                    if (!formatsReady) {
                        break;
                    }

                    ByteBuffer buffer = videoOutputBuffers[videoOutputBufferIndex];
                    // info carries the sample's offset, size, timestamp and flags. The buffer is
                    // released without rendering once it has been written.
                    video.writeVideoSample(buffer, info);
                    videoCodec.releaseOutputBuffer(videoOutputBufferIndex, false);

                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }

        }

        if (audioCodec != null) {
            drainAudioCodec();
        }
    }

    /**
     * Works the same way as the video drain, with the same 10-buffer limit and 1000-microsecond
     * wait, but returns instead of breaking.
     */
    private void drainAudioCodec() {
        ByteBuffer[] audioOutputBuffers;
        MediaCodec.BufferInfo info;

        synchronized (audioCodec) {
            audioOutputBuffers = audioCodec.getOutputBuffers();
            info = new MediaCodec.BufferInfo();
        }

        for (int i = 0; i < 10; i++) {
            synchronized (audioCodec) {
                int audioOutputBufferIndex = audioCodec.dequeueOutputBuffer(
                        info, 1000);
                if (audioOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                    return;
                } else if (audioOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // not expected for an encoder
                    audioOutputBuffers = audioCodec.getOutputBuffers();
                } else if (audioOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                    audioFormat = audioCodec.getOutputFormat();
                    trySetFormats();
                    return;
                } else if (audioOutputBufferIndex >= 0) {
                    trySetFormats();
                    if (!formatsReady) {
                        return;
                    }

                    ByteBuffer buffer = audioOutputBuffers[audioOutputBufferIndex];
                    video.writeAudioSample(buffer, info);
                    audioCodec.releaseOutputBuffer(audioOutputBufferIndex,
                            false);

                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return;
                    }
                }
            }
        }
    }

    // Obtain the number of channels from the source
    final int getAudioChannelCount() {
        // Returns 0 when there is no audio source or when the source throws.
        try {
            if (audioSource != null) {
                return audioSource.getNumChannels();
            }
        } catch (Exception e) {
            Norratia.NorratiaLog.error("Custom audio-source exception.");
            e.printStackTrace();
        }
        // if we get here the audio source was null or
        // getting its number of channels threw exception
        return 0;
    }
}
