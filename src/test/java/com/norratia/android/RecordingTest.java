/*
 * Records frames through the SDK against fake device codecs and checks the bytes written.
 * registerEncoders adds an H.264 and an AAC encoder to Robolectric's codec list and gives both a
 * codec that copies input to output, so the file holds the raw YUV frames plus any audio samples
 * and its length can be predicted exactly. record() is reused by other tests: it starts a
 * recording, pushes 30 solid-colour frames, offering again any the codec refuses, and stops.
 * Native graphics mode makes Bitmap and BitmapFactory produce real pixels for the thumbnail check.
 */
package com.norratia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(SdkTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingTest {
    static final int WIDTH = 320;
    static final int HEIGHT = 180;
    /**
     * Size of one YUV 4:2:0 frame, which the pass-through encoder writes unchanged: 320 x 180 =
     * 57,600 luma bytes plus half that again for chroma, 86,400 in all.
     */
    static final int FRAME_BYTES = WIDTH * HEIGHT * 3 / 2;
    static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};

    /** The device's encoders: H.264 and AAC, which pass their input through. */
    static void registerEncoders() {
        registerEncoders(WIDTH, HEIGHT);
    }

    /**
     * width and height set both the advertised video format and the video codec's buffer size, so
     * a recording at another size needs matching values, as ShareTest passes 1280x720.
     */
    static void registerEncoders(int width, int height) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", width, height)).setIsEncoder(true)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build())
                .build());
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)).setIsEncoder(true).build())
                .build());
        // Copies each input buffer into the output as is, so every output buffer is the same size
        // as its input.
        ShadowMediaCodec.CodecConfig.Codec passThrough = (in, out) -> out.put(in);
        // Input and output buffers hold exactly one YUV420 semi-planar frame of the given size.
        ShadowMediaCodec.addEncoder("device.avc.encoder", new ShadowMediaCodec.CodecConfig(width * height * 3 / 2, width * height * 3 / 2, passThrough));
        ShadowMediaCodec.addEncoder("device.aac.encoder", new ShadowMediaCodec.CodecConfig(4096, 4096, passThrough));
    }

    /** The game's sound: a count of the samples it handed over. */
    static final class GameAudio implements AudioSource {
        int handedOver;

        public int getSampleRate() { return 44100; }
        public int getNumChannels() { return 2; }
        public void skip() { }

        public int read(short[] samples) {
            // Fills at most 2940 samples per call and adds them to handedOver, so a test can
            // compute how many audio bytes the file must hold.
            int count = Math.min(samples.length, 2940);
            for (int i = 0; i < count; i++) samples[i] = (short) (i * 7);
            handedOver += count;
            return count;
        }
    }

    static CapturedFrame frame(int color) {
        int[] pixels = new int[WIDTH * HEIGHT];
        java.util.Arrays.fill(pixels, color);
        return new CapturedFrame(new FrameData(WIDTH, HEIGHT, pixels));
    }

    /**
     * Records 30 frames, ten of each colour, and stops. A frame the busy codec turns away is
     * handed over again, as the game's next frame would be, for at most five seconds.
     */
    static Video record(AudioSource audio) throws InterruptedException {
        assertTrue(Norratia.startRecording(WIDTH, HEIGHT, audio));
        for (int i = 0; i < 30; i++) {
            long deadline = System.currentTimeMillis() + 5000;
            // writeFrame returns false while the codec is busy; the same colour is offered every 5
            // ms until accepted, or the deadline fails the test. i / 10 picks red for frames 0-9,
            // green for 10-19 and blue for 20-29.
            while (!Norratia.writeFrame(frame(COLORS[i / 10]))) {
                assertTrue(System.currentTimeMillis() < deadline);
                Thread.sleep(5);
            }
        }
        return Norratia.stopRecording();
    }

    @Before
    public void setUp() {
        Host.startSdk();
        registerEncoders();
    }

    @Test
    public void aRecordingWritesItsFramesAndAThumbnail() throws Exception {
        Video video = record(null);
        byte[] file = Files.readAllBytes(video.getVideoFile().toPath());
        // With pass-through encoders and no audio the file is exactly the frames: 30 x 86,400 =
        // 2,592,000 bytes.
        assertEquals(30 * FRAME_BYTES, file.length);
        assertEquals(82, file[0] & 0xff); // Y of red
        // Offset 10 x FRAME_BYTES is the first byte of frame 10, the first green frame.
        assertEquals(144, file[10 * FRAME_BYTES] & 0xff); // Y of green
        Bitmap thumbnail = BitmapFactory.decodeFile(video.getThumbnailFile().getPath());
        // The centre pixel must be mostly red, so the thumbnail is taken from one of the red
        // frames 0-9.
        int pixel = thumbnail.getPixel(WIDTH / 2, HEIGHT / 2);
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50 && Color.blue(pixel) < 50);
        assertEquals(video, Norratia.getLastVideo());
    }

    @Test
    public void theGamesAudioIsWrittenBesideTheFrames() throws Exception {
        GameAudio audio = new GameAudio();
        Video video = record(audio);
        // Each 16-bit sample adds 2 bytes, so the length is the frame bytes plus 2 x handedOver;
        // the 2L keeps the sum in long arithmetic to match length().
        assertEquals(30 * FRAME_BYTES + 2L * audio.handedOver, video.getVideoFile().length());
        assertTrue(audio.handedOver > 0);
    }

    @Test
    public void framesHandedOverWhilePausedAreNotWritten() {
        assertTrue(Norratia.startRecording(WIDTH, HEIGHT, null));
        Norratia.writeFrame(frame(Color.RED));
        Norratia.pauseRecording();
        for (int i = 0; i < 5; i++) {
            Norratia.writeFrame(frame(Color.GREEN));
        }
        Norratia.resumeRecording();
        Norratia.writeFrame(frame(Color.BLUE));
        // Only the red frame before the pause and the blue one after resume are written: 2 x
        // 86,400 = 172,800 bytes, with the five green frames dropped.
        assertEquals(2L * FRAME_BYTES, Norratia.stopRecording().getVideoFile().length());
    }
}
