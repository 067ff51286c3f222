/*
 * Shows a bottom sheet that streams one looping audio clip from a URL in the fragment arguments,
 * with a play/pause button and a seek bar counted in whole seconds. onCreateView reads the
 * arguments and starts asynchronous preparation. onPrepared then starts playback, sets the seek
 * bar range and schedules progressUpdater, which copies the player position to the seek bar and
 * time label every 500 ms and reposts itself. Drags on the seek bar seek the player. onDestroy
 * removes the pending updater before stopping and releasing the player.
 */
package app.capture.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import in.callelin.quanolin.R;

public class AudioSheetFragment extends BottomSheetDialogFragment implements MediaPlayer.OnPreparedListener, SeekBar.OnSeekBarChangeListener {

    private TextView titleText;
    private TextView timeText;
    private ImageView playButton;
    private SeekBar seekBar;

    private MediaPlayer mediaPlayer;
    private String audioUrl;
    private String durationText;
    /**
     * Set true by onPrepared because playback starts on its own, then flipped by each button tap,
     * so the first tap after preparation pauses.
     */
    private boolean playing = false;

    /**
     * Position in whole seconds, written by progressUpdater and read by the UI runnable it posts.
     */
    private int currentSeconds;

    private Handler handler;

    public static AudioSheetFragment newInstance() {
        return new AudioSheetFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.MenuBottomStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sheet_audio, container, false);

        this.titleText = view.findViewById(R.id.titleText);
        this.timeText = view.findViewById(R.id.playText);
        this.playButton = view.findViewById(R.id.imageView);
        this.seekBar = view.findViewById(R.id.seekBar);
        this.seekBar.setOnSeekBarChangeListener(this);

        Bundle args = getArguments();
        // Without arguments, dismiss() is called and no player or handler is created.
        if (args == null) {
            dismiss();
            return view;
        }

        this.audioUrl = args.getString("url");
        this.durationText = args.getString("duration");

        String title = args.getString("title");
        this.titleText.setText(title);
        this.titleText.setSelected(true);

        // A Handler built with no looper binds to the calling thread, here the main thread, so
        // progressUpdater runs there.
        this.handler = new Handler();

        this.mediaPlayer = new MediaPlayer();
        try {
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.mediaPlayer.setDataSource(audioUrl);
            this.mediaPlayer.setScreenOnWhilePlaying(true);
            this.mediaPlayer.setLooping(true);
            this.mediaPlayer.setOnPreparedListener(this);
            this.mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle reads the playing flag rather than asking the player, so the icon
                // shows the action the next tap will take.
                if (playing) {
                    playing = false;
                    mediaPlayer.pause();
                    playButton.setImageResource(R.drawable.play);
                } else {
                    playing = true;
                    mediaPlayer.start();
                    playButton.setImageResource(R.drawable.pause);
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without arguments onCreateView made no handler or player, so there is nothing to stop.
        if (this.mediaPlayer == null) {
            return;
        }
        // The updater is removed before the player is released so no pending run calls
        // getCurrentPosition on it. Nulling the field makes the null check in onProgressChanged
        // skip seeks after destroy.
        this.handler.removeCallbacks(this.progressUpdater);
        this.mediaPlayer.stop();
        this.mediaPlayer.release();
        this.mediaPlayer = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // On show, the sheet is forced straight to expanded and skips the collapsed state, so
        // dragging it down hides it rather than leaving it at peek height.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                FrameLayout sheet = dialog.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(sheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        return dialog;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        this.playing = true;
        this.playButton.setVisibility(View.VISIBLE);

        int durationMs = mediaPlayer.getDuration();
        // Milliseconds are truncated to seconds: a 125,800 ms clip gives a max of 125, so the last
        // partial second has no step of its own.
        this.seekBar.setMax(durationMs / 1000);
        mediaPlayer.start();
        // The first update comes 500 ms after start, and each run reposts itself at the same
        // interval.
        this.handler.postDelayed(this.progressUpdater, 500L);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek. Progress set by progressUpdater arrives with fromUser false, so
        // the player is not sent back to the position just read. Progress is in seconds, so 42
        // seeks to 42000 ms.
        if (fromUser && mediaPlayer != null) {
            mediaPlayer.seekTo(progress * 1000);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Example: position 3,725,400 ms gives 3725 s, minute (3725 % 3600) / 60 = 2 and
            // second 3725 % 60 = 5, shown as 02:05. Whole hours are dropped from the label.
            currentSeconds = mediaPlayer.getCurrentPosition() / 1000;
            final int minute = (currentSeconds % 3600) / 60;
            final int second = currentSeconds % 60;

            // Rescheduling stops once getActivity() returns null.
            if (getActivity() == null) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    seekBar.setProgress(currentSeconds);
                    // The label is the current position as mm:ss, a bullet, then the duration
                    // string from the arguments exactly as given.
                    timeText.setText((minute < 10 ? "0" + minute : minute) + ":" + (second < 10 ? "0" + second : second) + " • " + durationText);
                }
            });
            handler.postDelayed(this, 500L);
        }
    };
}
