/*
 * Shows one local media file named by the launching Intent: an image in a PhotoView, or otherwise
 * a video that a looping ExoPlayer plays in a StyledPlayerView. onCreate checks the intent, the
 * path extra and that the file exists before choosing a view. The player created by startPlayback
 * lives until onDestroy releases it.
 */
package in.callelin.quanolin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ui.StyledPlayerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;

import in.callelin.quanolin.photoview.PhotoView;

import java.io.File;

public class PlayActivity extends AppCompatActivity {
    private PhotoView photoView;
    private StyledPlayerView playerView;
    private ExoPlayer player;

    private void startPlayback(String path) {
        // The previous, next, rewind and fast-forward controls are hidden because the player holds
        // a single item that repeats.
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);
        playerView.setShowRewindButton(false);
        playerView.setShowFastForwardButton(false);
        player = new ExoPlayer.Builder(this).build();
        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(Uri.fromFile(new File(path)))
                .build();
        player.setMediaItem(mediaItem);
        // repeat the current item
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        // Playback begins as soon as prepare has loaded the item, without a separate play call.
        player.setPlayWhenReady(true);
        player.prepare();
        playerView.setPlayer(player);
    }

    private void releasePlayer() {
        // The null check covers photos, which never create a player, and also covers repeated
        // calls.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        String path = intent.getStringExtra("path");
        boolean isPhoto = intent.getBooleanExtra("is_photo", false);
        if (path == null) {
            finish();
            return;
        }
        photoView = findViewById(R.id.photoView);
        playerView = findViewById(R.id.simplePlayer);

        // Checked after the views are looked up but before either is used, so a path to a file
        // that no longer exists closes the activity before anything is shown.
        if (!new File(path).exists()) {
            finish();
            return;
        }

        if (isPhoto) {
            photoView.setImageURI(Uri.fromFile(new File(path)));
        } else {
            // The player view is made visible only for video; for photos it keeps the visibility
            // set in the layout.
            playerView.setVisibility(View.VISIBLE);
            startPlayback(path);
        }
    }

    @Override
    protected void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }
}
