/*
 * Checks that VideoMuxer takes the video track from one file and the audio track from another and
 * writes both into a single output. Each source path has one track with known bytes registered, so
 * the expected output is those bytes in order.
 */
package app.quanolin;

import static org.junit.Assert.assertArrayEquals;

import android.media.MediaFormat;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoMuxerTest {

    @Test
    public void videoOfOneFileAndAudioOfAnotherGoIntoOneFile() throws Exception {
        // The host's extractor serves the samples registered for a path, and its muxer writes
        // the samples it gets one after another.
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        String video = new File(dir, "temp.mp4").getPath();
        String audio = new File(dir, "temp.mp3").getPath();
        // The video source is a 320 by 240 AVC track whose sample bytes are 1, 2, 3.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240), new byte[]{1, 2, 3});
        // The audio source is a 44,100 Hz mono AAC track whose sample bytes are 4, 5.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(audio),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), new byte[]{4, 5});
        File out = new File(dir, "Rec.mp4");

        new VideoMuxer(out.getPath(), video, audio).mux();

        // All five bytes must appear with the video samples first, then the audio samples.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, Files.readAllBytes(out.toPath()));
    }
}
