/*
 * Robolectric tests that open PlayActivity with the extras "path" and "is_photo" and check what it
 * shows. A photo goes into the PhotoView and the player view is hidden. A video goes to the
 * StyledPlayerView's player, which loops the single item, and destroying the activity returns that
 * player to idle. Fixture files are written into the app's media storage folders before the
 * activity starts, because it reads the path during setup.
 */
package in.callelin.quanolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import app.quanolin.MediaStorage;
import in.callelin.quanolin.photoview.PhotoView;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

    /**
     * Builds the intent and drives the activity through setup, so create, start and resume have
     * all run before the test reads any view.
     */
    private ActivityController<PlayActivity> start(File file, boolean isPhoto) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class)
                .putExtra("path", file.getPath()).putExtra("is_photo", isPhoto);
        return Robolectric.buildActivity(PlayActivity.class, intent).setup();
    }

    /**
     * Resolves a storage folder through MediaStorage, the class the app itself uses, so fixtures
     * land where the app looks for them.
     */
    private File dir(MediaStorage.StorageDir dir) {
        return new File(new MediaStorage(RuntimeEnvironment.getApplication()).getDirectoryPath(dir));
    }

    @Test
    public void showsPhoto() throws Exception {
        File photo = MediaFixtures.photo(new File(dir(MediaStorage.StorageDir.SHOT), "Shot_1.png"));
        PlayActivity activity = start(photo, true).get();
        PhotoView photoView = activity.findViewById(R.id.photoView);
        assertNotNull(photoView.getDrawable());
        // The test expects the fixture photo to decode at 64 pixels wide, which shows the real
        // file was loaded.
        assertEquals(64, photoView.getDrawable().getIntrinsicWidth());
        assertEquals(View.GONE, activity.findViewById(R.id.simplePlayer).getVisibility());
    }

    @Test
    public void playsVideoInALoopAndReleasesIt() throws Exception {
        File video = MediaFixtures.video(new File(dir(MediaStorage.StorageDir.REC), "Rec_1.mp4"));
        ActivityController<PlayActivity> controller = start(video, false);
        StyledPlayerView playerView = controller.get().findViewById(R.id.simplePlayer);
        Player player = playerView.getPlayer();
        assertEquals(View.VISIBLE, playerView.getVisibility());
        // The player's current item must point at the file's own Uri built by Uri.fromFile.
        assertEquals(Uri.fromFile(video), player.getCurrentMediaItem().localConfiguration.uri);
        assertEquals(Player.REPEAT_MODE_ONE, player.getRepeatMode());
        assertTrue(player.getPlayWhenReady());
        // Any state other than idle shows the player has been prepared.
        assertNotEquals(Player.STATE_IDLE, player.getPlaybackState());
        // The player is held from before destroy, so the next assertion checks the same instance
        // after the activity lets it go.
        controller.destroy();
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    }
}
