/*
 * Records the screen and the microphone through ScreenEncoder and checks pause and resume. A
 * VirtualDisplayEncoder and an AudioCapture are built on the encoder before prepare. Recording
 * then runs for about 200 ms, pauses, resumes and stops. The fake microphone only ever writes the
 * byte 7, so every byte of the file must be 7.
 */
package encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class ScreenEncoderTest {

    @Test
    public void screenAndMicrophoneGoIntoOneFile() throws Exception {
        // The host's codecs pass samples through and its muxer writes them as they come, once
        // every track is added; the microphone gives samples of value 7.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                try {
                    // The 5 ms pause paces each read, so the capture loop does not spin. If the
                    // thread is interrupted, the read returns 0 bytes.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Fills exactly size bytes and reports them all as read.
                for (int i = 0; i < size; i++) buffer.put((byte) 7);
                return size;
            }
        });
        Context context = RuntimeEnvironment.getApplication();
        // A Binder in the grant extra is enough for the projection manager to hand back a
        // projection.
        Intent grant = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
        MediaProjection projection = context.getSystemService(MediaProjectionManager.class)
                .getMediaProjection(Activity.RESULT_OK, grant);
        File file = new File(context.getCacheDir(), "rec.mp4");

        ScreenEncoder encoder = new ScreenEncoder(file.getPath());
        // Neither object is stored here. Building them with the encoder is all the test does with
        // them before prepare.
        new VirtualDisplayEncoder(encoder, null, projection, 320, 240, 160);
        new AudioCapture(encoder, null);
        encoder.prepare();
        encoder.startRecording();
        Thread.sleep(200);
        encoder.pauseRecording();
        Thread.sleep(200);
        // The length is taken only after 200 ms of pause, so writes still in flight have already
        // landed.
        long paused = file.length();
        Thread.sleep(200);
        // A further 200 ms with no growth shows that nothing is written while paused.
        assertEquals(paused, file.length());
        encoder.resumeRecording();
        // After resume the file must grow again, and the wait is bounded at thirty seconds.
        app.quanolin.LocalServerRule.idleUntil(() -> file.length() > paused);
        encoder.stopRecording();

        byte[] written = Files.readAllBytes(file.toPath());
        assertTrue(written.length > 0);
        for (byte b : written) assertEquals(7, b);
    }
}
