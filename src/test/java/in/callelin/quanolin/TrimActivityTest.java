/*
 * Robolectric tests that drive TrimActivity end to end for audio, video and photo. Each test
 * writes a fixture, tells Robolectric's media shadows what that file holds, and starts the
 * activity with the extras the app sends. It then moves the range or aspect controls and taps
 * save. awaitSaved pumps the main looper until the "saved" dialog shows and returns the single new
 * file, whose length or shape is then checked with MediaFixtures.
 */
package in.callelin.quanolin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.canhub.cropper.CropImageView;
import com.jem.rubberpicker.RubberRangePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;

import app.quanolin.LocalServerRule;
import app.quanolin.MediaStorage;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class TrimActivityTest {

    private File dir(MediaStorage.StorageDir dir) {
        return new File(new MediaStorage(RuntimeEnvironment.getApplication()).getDirectoryPath(dir));
    }

    /**
     * Set by each call to start, so a test can later pause, stop and destroy the same activity.
     */
    private ActivityController<TrimActivity> controller;

    // The intents MediaBottomSheet (a path) and MainActivity's add-ons (a picked Uri) send.
    private TrimActivity start(Object file, MediaFragment.MediaType type) {
        // A Uri goes in with is_gallery true and a path string with false; any other object fails
        // the String cast.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrimActivity.class).putExtra("type", type);
        if (file instanceof Uri) {
            intent.putExtra("file", (Uri) file).putExtra("is_gallery", true);
        } else {
            intent.putExtra("file", (String) file).putExtra("is_gallery", false);
        }
        controller = Robolectric.buildActivity(TrimActivity.class, intent).setup();
        return controller.get();
    }

    // The host's player knows no media: it is told each file's real duration.
    private static void knowDuration(DataSource source, File file) throws Exception {
        // The duration is given in milliseconds, so a 3.0 s fixture becomes 3000.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) (MediaFixtures.duration(file) * 1000), 0));
    }

    // Idles the main looper while ffmpeg or the cropper works, closes the interstitial an unpaid user
    // sees, and returns the file that appeared in the folder.
    private File awaitSaved(File folder, String prefix) throws Exception {
        // Captured before the loop so the loading dialog is never dismissed as if it were the
        // interstitial.
        Dialog loading = ShadowDialog.getLatestDialog();
        // Allows up to 600 rounds with 50 ms sleeps, about 30 seconds plus idle time, before
        // giving up.
        for (int i = 0; i < 600; i++) {
            shadowOf(getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            // Any newly shown dialog that is not an AlertDialog is dismissed. AlertDialogs are
            // left for the saved check below.
            if (latest != loading && latest.isShowing() && !(latest instanceof AlertDialog)) {
                latest.dismiss();
            }
            AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
            if (saved != null && saved.isShowing()) {
                assertEquals(RuntimeEnvironment.getApplication().getString(R.string.saved),
                        shadowOf(saved).getMessage().toString());
                // Exactly one file with the prefix must exist, so a leftover file from another
                // save would fail the assertion.
                File[] files = folder.listFiles((d, name) -> name.startsWith(prefix));
                assertEquals(1, files.length);
                return files[0];
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not saved");
    }

    @Test
    public void trimsPickedAudioToTheChosenRange() throws Exception {
        File source = MediaFixtures.audio(new File(dir(MediaStorage.StorageDir.AUDIO), "source.mp3"));
        // The authority must match the app's FileProvider. The Uri's data source is the key the
        // shadow player is given the duration under.
        Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "in.callelin.quanolin.fileProvider", source);
        knowDuration(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri), source);
        TrimActivity activity = start(uri, MediaFragment.MediaType.AUDIO);
        // Idling lets the activity finish preparing the audio before the picker is read.
        shadowOf(getMainLooper()).idle();
        RubberRangePicker picker = activity.findViewById(R.id.audioRangeSeekBar);
        // The picker's end starts near the full length, which is above 2900 ms for this fixture.
        assertTrue(picker.getCurrentEndValue() > 2900);
        // The end moves to 1000 ms and the start stays where it was, so the saved file should last
        // about one second. The range check allows for an inexact cut.
        picker.setCurrentEndValue(1000);
        activity.findViewById(R.id.audioSaveBtn).performClick();
        File trimmed = awaitSaved(dir(MediaStorage.StorageDir.AUDIO), "Aud_");
        double seconds = MediaFixtures.duration(trimmed);
        assertTrue("trimmed to " + seconds, seconds > 0.8 && seconds < 1.3);

        // Content that can no longer be read fails the run: the loading dialog goes, the error shows.
        source.delete();
        activity.findViewById(R.id.audioSaveBtn).performClick();
        // Captured right after the tap so the wait watches this run's loading dialog.
        Dialog loading = ShadowDialog.getLatestDialog();
        LocalServerRule.idleUntil(() -> !loading.isShowing());
        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());

        // Leaving the screen releases its player.
        MediaPlayer player = ReflectionHelpers.getField(activity, "audioPlayer");
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void trimsVideoAndGrabsAFrame() throws Exception {
        File source = MediaFixtures.video(new File(dir(MediaStorage.StorageDir.REC), "source.mp4"));
        // The video is opened by path here, so its duration is registered for the path data
        // source.
        knowDuration(DataSource.toDataSource(source.getPath()), source);
        TrimActivity activity = start(source.getPath(), MediaFragment.MediaType.VIDEO);
        // The host's VideoView does not prepare by itself: hand it a prepared player of the file.
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(source.getPath());
        player.prepare();
        shadowOf((VideoView) activity.findViewById(R.id.videoView)).getOnPreparedListener().onPrepared(player);
        RubberRangePicker picker = activity.findViewById(R.id.rangeSeekBar);
        // The end starts at the fixture's full 3000 ms.
        assertEquals(3000, picker.getCurrentEndValue());
        picker.setCurrentStartValue(1000);
        picker.setCurrentEndValue(2000);
        activity.findViewById(R.id.videoSaveBtn).performClick();
        File trimmed = awaitSaved(dir(MediaStorage.StorageDir.REC), "Rec_");
        // The range is 1000 to 2000 ms. Only an upper bound is checked, which must be below the
        // fixture's 3 s.
        assertTrue(MediaFixtures.duration(trimmed) < 2.5);

        // The frame at the range start, as the host's retriever is told the file holds it.
        File frame = MediaFixtures.ffmpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "frame.png"),
                "-ss", "1", "-i", source.getPath(), "-frames:v", "1");
        // The time is in microseconds: 1000_000 is 1 s, matching -ss 1 and the range start of 1000
        // ms.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.fromFile(source)), 1000_000L, BitmapFactory.decodeFile(frame.getPath()));
        activity.findViewById(R.id.grabShotBtn).performClick();
        shadowOf(getMainLooper()).idle();
        File[] shots = dir(MediaStorage.StorageDir.SHOT).listFiles((d, name) -> name.startsWith("Shot_"));
        assertEquals(1, shots.length);
        // The saved shot keeps the extracted frame's width, which the test expects to be 160.
        assertEquals(160, BitmapFactory.decodeFile(shots[0].getPath()).getWidth());
    }

    @Test
    public void cropsPhotoToTheChosenAspect() throws Exception {
        // The host has no GPU, so the cropper cannot ask EGL for the largest texture: it is told one.
        Field maxTextureSize = Class.forName("com.canhub.cropper.BitmapUtils").getDeclaredField("mMaxTextureSize");
        maxTextureSize.setAccessible(true);
        // The receiver is null because the field is static. It is set before the activity starts
        // so the cropper sees it on its first load.
        maxTextureSize.setInt(null, 4096);
        File source = MediaFixtures.photo(new File(dir(MediaStorage.StorageDir.SHOT), "source.png"));
        TrimActivity activity = start(source.getPath(), MediaFragment.MediaType.PHOTO);
        CropImageView cropImageView = activity.findViewById(R.id.cropImageView);
        // The crop view gets its image asynchronously. The wait ends once the view holds a Uri, so
        // the chip acts on a loaded image.
        LocalServerRule.idleUntil(() -> cropImageView.getImageUri() != null);
        activity.findViewById(R.id.squareChip).performClick();
        activity.findViewById(R.id.imageSaveBtn).performClick();
        Bitmap cropped = BitmapFactory.decodeFile(awaitSaved(dir(MediaStorage.StorageDir.SHOT), "Shot_").getPath());
        // The square chip fixes a 1:1 aspect ratio, so the saved crop must be exactly as wide as
        // it is high.
        assertEquals(cropped.getWidth(), cropped.getHeight());
    }
}
