/*
 * Lets the user crop a photo, cut a time range from a video or audio item, or save one video
 * frame, for an item passed in by intent. onCreate reads whether the item is a gallery Uri or a
 * file path, along with its media type. It then makes only the matching layout visible and
 * attaches this activity as the listener for that mode's chips, pickers and buttons. Each save
 * click first gets a destination file from MediaStorage, then crops with CropImageView, cuts with
 * FFmpegKit, or grabs a frame with MediaMetadataRetriever. Crops and cuts end the same way: a
 * purchase with a later expiry time shows the saved dialog at once, and otherwise a loaded
 * interstitial is shown before it.
 */
package in.callelin.quanolin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.ReturnCode;
import com.canhub.cropper.CropImageView;
import com.google.android.material.chip.ChipGroup;
import com.jem.rubberpicker.RubberRangePicker;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ads.AdLoader;
import ads.InterstitialAd;

import in.callelin.quanolin.MediaFragment.MediaType;

import app.quanolin.DialogUtils;
import app.quanolin.MediaStorage;

/**
 * One activity acts as the listener for the chip group, every save button, crop completion, media
 * preparation and both range pickers. Each callback tells its source apart by comparing view ids,
 * or by comparing the player instance in onPrepared.
 */
public class TrimActivity extends AppCompatActivity
        implements ChipGroup.OnCheckedChangeListener, View.OnClickListener,
        CropImageView.OnCropImageCompleteListener,
        MediaPlayer.OnPreparedListener, RubberRangePicker.OnRubberRangePickerChangeListener {

    /**
     * Gives out destination files in the SHOT, REC or AUDIO directories through an
     * OnFileReadyListener. Every save path does its real work only inside that callback.
     */
    private MediaStorage mediaSaver;

    private AdLoader bannerAd;
    /**
     * Used only after a successful crop or cut, and only when the purchase check fails and an ad
     * has already loaded.
     */
    private InterstitialAd interstitialAd;

    private ConstraintLayout audioLayout;
    /**
     * Created only in audio mode and null in the other modes. onPrepared's instance check and
     * onDestroy's null check depend on this.
     */
    private MediaPlayer audioPlayer;

    /**
     * Set only when isGallery is true, while filePath is set only when it is false. Every use
     * picks between the two by testing isGallery.
     */
    private Uri fileUri;
    private String filePath;

    private boolean isGallery = false;
    /**
     * Loading dialog shared by the image save and frame grab paths. onCropImageComplete and the
     * frame grab runnable dismiss it, while the video and audio cuts show their own local dialogs.
     */
    private Dialog progressDialog;

    private CropImageView cropImageView;
    private ChipGroup chipGroup;
    private Button imageSaveButton;
    private ConstraintLayout imageLayout;
    private ConstraintLayout videoLayout;
    private VideoView videoView;
    /**
     * Start and end values are milliseconds, because onPrepared sets the max to the player's
     * duration.
     */
    private RubberRangePicker videoRangePicker;
    private TextView videoTimeText;
    private ImageView grabShotButton;
    private RubberRangePicker audioRangePicker;
    private Button videoSaveButton;
    private Button audioSaveButton;
    private TextView audioTimeText;

    private FrameLayout adContainer;



    // Formats a duration in milliseconds as HH:mm:ss
    private String formatTime(int time) {
        // Worked example: 3725000 ms gives sec 3725, h 1, m 62 - 60 = 2 and s 3725 - 3600 - 120 =
        // 5, so the result is 01:02:05. More than 99 hours just widens the hour field.
        int sec = time / 1000;
        int min = 60;
        int hour = (min * 60);
        int h = sec / hour;
        int m = (sec / min) - (h * min);
        int s = sec - (h * hour) - (m * min);
        return String.format("%02d:%02d:%02d", h, m, s);
    }


    private void loadBanner() {
        bannerAd.load(adContainer);
    }


    /**
     * The dialog cannot be cancelled, so it closes only through its OK button, which has no click
     * listener of its own.
     */
    private void showSavedDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertStyle);
        alert.setMessage(getString(R.string.saved));
        alert.setPositiveButton(getString(R.string.ok), null);
        alert.setCancelable(false);
        alert.show();
    }


    /**
     * Cuts the audio picker's range from the source into destination as MP3. The work runs in the
     * background while a local loading dialog shows, and the result arrives in the session
     * callback below.
     */
    private void trimAudio(File destination) {
        Dialog dialog = DialogUtils.getInstance()
                .createLoadingDialog(this,
                        getString(R.string.processing));
        dialog.show();
        String start = formatTime(audioRangePicker.getCurrentStartValue());
        String end = formatTime(audioRangePicker.getCurrentEndValue());
        // A gallery Uri cannot be opened as a path, so it is turned into an FFmpegKit SAF read
        // parameter. The picker's millisecond values become HH:mm:ss strings for -ss and -to, so
        // any part of a second is dropped.
        String[] command = {"-i", isGallery
                ? FFmpegKitConfig.getSafParameterForRead(this, fileUri) : filePath,
                "-ss", start, "-to", end,
                "-c:a", "libmp3lame", "-preset",
                "ultrafast", String.valueOf(destination)};
        // FFmpegKit calls this on a background thread, so UI work is posted back with
        // runOnUiThread. The return code chooses one of two runnables: success handling, or error
        // cleanup.
        FFmpegKit.executeWithArgumentsAsync(command, new FFmpegSessionCompleteCallback() {
            @Override
            public void apply(com.arthenica.ffmpegkit.FFmpegSession session) {
                runOnUiThread(ReturnCode.isSuccess(session.getReturnCode())
                ? new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        // A purchase counts only while its expiry time is still later than the
                        // current clock. In that case no ad is shown.
                        if (AppDelegate.getPurchase().isPurchased()
                                && AppDelegate.getPurchase().getExpiryTime()
                                > System.currentTimeMillis()) {
                            showSavedDialog();
                        } else {
                            // When no interstitial has loaded, the saved dialog appears at once,
                            // so the user never waits on an ad.
                            if (!interstitialAd.isLoaded()) {
                                showSavedDialog();
                                return;
                            }
                            interstitialAd.show(new InterstitialAd.AdClosedListener() {
                                @Override
                                public void onAdClosed() {
                                    showSavedDialog();
                                }
                            });
                        }
                    }
                } : new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        Toast.makeText(TrimActivity.this,
                                getString(R.string.error),
                                Toast.LENGTH_SHORT).show();
                        // A failed run may leave a partly written file behind, so it is deleted to
                        // keep broken output out of storage.
                        if (destination.exists()) {
                            destination.delete();
                        }
                    }
                });
            }
        });
    }


    /**
     * Same flow as trimAudio, but for the video picker's range. The result is written as MP4.
     */
    private void trimVideo(File destination) {
        Dialog dialog = DialogUtils.getInstance()
                .createLoadingDialog(this,
                        getString(R.string.processing));
        dialog.show();
        String start = formatTime(videoRangePicker.getCurrentStartValue());
        String end = formatTime(videoRangePicker.getCurrentEndValue());
        // The video stream is copied without re-encoding and the audio is re-encoded to MP3. The
        // -strict -1 option lets FFmpeg accept that nonstandard pairing.
        String command[] = {"-i", isGallery
                ? FFmpegKitConfig.getSafParameterForRead(this, fileUri) : filePath,
                "-ss", start, "-to", end,
                "-c:v", "copy", "-c:a", "libmp3lame",
                "-preset", "ultrafast", "-strict", "-1",
                String.valueOf(destination)};
        FFmpegKit.executeWithArgumentsAsync(command, new FFmpegSessionCompleteCallback() {
            @Override
            public void apply(com.arthenica.ffmpegkit.FFmpegSession session) {
                runOnUiThread(ReturnCode.isSuccess(session.getReturnCode())
                        ? new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if (AppDelegate.getPurchase().isPurchased()
                                && AppDelegate.getPurchase().getExpiryTime()
                                > System.currentTimeMillis()) {
                            showSavedDialog();
                        } else {
                            if (!interstitialAd.isLoaded()) {
                                showSavedDialog();
                                return;
                            }
                            interstitialAd.show(new InterstitialAd.AdClosedListener() {
                                @Override
                                public void onAdClosed() {
                                    showSavedDialog();
                                }
                            });
                        }
                    }
                } : new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        Toast.makeText(TrimActivity.this,
                                getString(R.string.error),
                                Toast.LENGTH_SHORT).show();
                        if (destination.exists()) destination.delete();
                    }
                });
            }
        });
    }


    /**
     * Called by CropImageView once croppedImageAsync has finished writing. The dialog opened in
     * onClick's image branch is dismissed here whatever the outcome.
     */
    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
        progressDialog.dismiss();
        if (result.isSuccessful()) {
            if (AppDelegate.getPurchase().isPurchased()
                    && AppDelegate.getPurchase().getExpiryTime()
                    > System.currentTimeMillis()) {
                showSavedDialog();
            } else {
                if (!interstitialAd.isLoaded()) {
                    showSavedDialog();
                    return;
                }
                interstitialAd.show(new InterstitialAd.AdClosedListener() {
                    @Override
                    public void onAdClosed() {
                        showSavedDialog();
                    }
                });
            }
        } else {
            Toast.makeText(this, getString(R.string.error),
                    Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onCheckedChanged(ChipGroup group, int checkedId) {
        // Each checked chip maps to a fixed width by height ratio for the crop frame. An id that
        // matches no chip leaves the current ratio as it is.
        if (group.getId() == chipGroup.getId()) {
            if (checkedId == R.id.customChip) {
                // The custom chip removes the fixed ratio, so the crop frame can be resized
                // freely.
                cropImageView.clearAspectRatio();
            } else if (checkedId == R.id.squareChip) {
                cropImageView.setAspectRatio(1, 1);
            } else if (checkedId == R.id.threeByFourChip) {
                cropImageView.setAspectRatio(3, 4);
            } else if (checkedId == R.id.fourByThreeChip) {
                cropImageView.setAspectRatio(4, 3);
            } else if (checkedId == R.id.nineBySixteenChip) {
                cropImageView.setAspectRatio(9, 16);
            } else if (checkedId == R.id.sixteenByNineChip) {
                cropImageView.setAspectRatio(16, 9);
            }
        }
    }


    @Override
    public void onProgressChanged(RubberRangePicker rangePicker,
                  int start, int end, boolean fromUser) {
        // Only drags by the user are handled. Changes made in code, such as the range set in
        // onPrepared, do not move playback or the label.
        if (rangePicker.getId()
                == videoRangePicker.getId() && fromUser) {
            // Seeking the preview to the start shows where the cut will begin. Moving only the end
            // handle seeks to the start too.
            videoView.seekTo(start);
            videoTimeText.setText(
                    formatTime(start)
                            + " • " +
                            formatTime(end));
        } else if (rangePicker.getId()
                == audioRangePicker.getId() && fromUser) {
            audioPlayer.seekTo(start);
            audioTimeText.setText(
                    formatTime(start)
                            + " • " +
                            formatTime(end));
        }
    }


    @Override
    public void onClick(View v) {
        // The loading dialog must exist before saveFile runs, because onCropImageComplete
        // dismisses progressDialog when the crop is written.
        if (v.getId() == imageSaveButton.getId()) {
            progressDialog =
                    DialogUtils.getInstance()
                            .createLoadingDialog(this,
                                    getString(R.string.processing));
            progressDialog.show();
            String dateTime =
                    new SimpleDateFormat(DialogUtils.getInstance()
                            .getDateFormatPattern(),
                            Locale.US)
                            .format(new Date());
            mediaSaver.saveFile("Shot_"
                            + dateTime
                            + ".png",
                    MediaStorage.StorageDir.SHOT,
                    new MediaStorage.OnFileReadyListener() {
                        @Override
                        public void onFileReady(File destination) {
                            // PNG is lossless, so the quality value of 100 makes no difference to
                            // the output. Writing to the destination Uri triggers
                            // onCropImageComplete.
                            cropImageView
                                    .croppedImageAsync(Bitmap.CompressFormat
                                            .PNG, 100,
                                            cropImageView.getWidth(),
                                            cropImageView
                                                    .getHeight(),
                                            CropImageView.RequestSizeOptions.NONE,
                                            Uri.fromFile(destination));
                        }
                    });
        } else if (v.getId() == videoSaveButton.getId()) {
            // No dialog is shown here, because trimVideo creates and shows its own once the
            // destination is ready.
            String dateTime =
                    new SimpleDateFormat(DialogUtils.getInstance()
                            .getDateFormatPattern(),
                            Locale.US)
                            .format(new Date());
            mediaSaver.saveFile("Rec_"
                            + dateTime
                            + ".mp4",
                    MediaStorage.StorageDir.REC,
                    new MediaStorage.OnFileReadyListener() {
                        @Override
                        public void onFileReady(File destination) {
                            trimVideo(destination);
                        }
                    });
        } else if (v.getId() == grabShotButton.getId()) {
            // Saves the frame at the video picker's start position as a PNG. This path shows only
            // a toast and never the saved dialog or an ad.
            progressDialog =
                    DialogUtils
                            .getInstance()
                            .createLoadingDialog(this, getString(R.string.grab_image_from_video));
            progressDialog.show();
            String dateTime =
                    new SimpleDateFormat(DialogUtils.getInstance()
                            .getDateFormatPattern(), Locale.US)
                            .format(new Date());
            mediaSaver.saveFile("Shot_" + dateTime
                            + ".png",
                    MediaStorage.StorageDir.SHOT,
                    new MediaStorage.OnFileReadyListener() {
                        @Override
                        public void onFileReady(File destination) {
                            // The no-argument Handler posts to the looper of the thread that calls
                            // onFileReady. The frame is therefore read in a later message on that
                            // thread, not inside the callback itself.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        MediaMetadataRetriever retriever
                                                = new MediaMetadataRetriever();
                                        // The source is built again from whichever of fileUri or
                                        // filePath this launch set.
                                        Uri source = isGallery
                                                ? fileUri
                                                : Uri.fromFile(new File(filePath));
                                        retriever.setDataSource(TrimActivity.this,
                                                source);
                                        // getFrameAtTime takes microseconds, so a start of 2500 ms
                                        // becomes 2500000 µs.
                                        Bitmap bitmap = retriever
                                                .getFrameAtTime(videoRangePicker
                                                        .getCurrentStartValue()
                                                        * 1000L);
                                        // The retriever is released before the file is written, so
                                        // it is not held during the write. The bitmap it returned
                                        // stays usable.
                                        retriever.release();
                                        // If getFrameAtTime returns null, the compress call
                                        // throws. The stream is closed still, and the catch below
                                        // then shows the error toast and dismisses the dialog.
                                        try (FileOutputStream outputStream =
                                                new FileOutputStream(destination)) {
                                            bitmap.compress(Bitmap.CompressFormat
                                                    .PNG, 100, outputStream);
                                            outputStream.flush();
                                        }
                                        // The bitmap's memory is freed once the PNG has been
                                        // written, because it is not used after that.
                                        bitmap.recycle();
                                        Toast.makeText(TrimActivity.this,
                                                getString(R.string.saved),
                                                Toast.LENGTH_SHORT).show();
                                        progressDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(TrimActivity.this,
                                                getString(R.string.error),
                                                Toast.LENGTH_SHORT).show();
                                        progressDialog.dismiss();
                                    }
                                }
                            });
                        }
                    });
        } else if (v.getId() == audioSaveButton.getId()) {
            String dateTime =
                    new SimpleDateFormat(DialogUtils.getInstance().getDateFormatPattern(),
                            Locale.US).format(new Date());
            // As with video, trimAudio shows its own dialog, so this branch only names the file
            // and asks for its destination.
            mediaSaver.saveFile("Aud_" + dateTime + ".mp3",
                    MediaStorage.StorageDir.AUDIO,
                    new MediaStorage.OnFileReadyListener() {
                        @Override
                        public void onFileReady(File destination) {
                            trimAudio(destination);
                        }
                    });
        }
    }


    @Override
    public void onStartTrackingTouch(RubberRangePicker rangePicker, boolean fromUser) {
        // Nothing to do
    }


    @Override
    public void onStopTrackingTouch(RubberRangePicker rangePicker, boolean fromUser) {
        // Nothing to do
    }


    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The comparison is by instance. In video mode audioPlayer is null, so the VideoView's
        // player always falls to the else branch.
        if (mediaPlayer == audioPlayer) {
            audioPlayer.seekTo(0);
            audioRangePicker.setMin(0);
            // getDuration is in milliseconds, and that sets the unit for the picker range and for
            // formatTime.
            audioRangePicker.setMax(mediaPlayer.getDuration());
            audioRangePicker.setCurrentStartValue(0);
            audioRangePicker.setCurrentEndValue(mediaPlayer.getDuration());
            audioTimeText.setText(formatTime(0)
                    + " • " +
                    formatTime(mediaPlayer.getDuration()));
        } else {
            // The whole video is selected at first. The picker keeps this range until the user
            // drags it.
            videoView.seekTo(0);
            videoRangePicker.setMin(0);
            videoRangePicker.setMax(mediaPlayer.getDuration());
            videoRangePicker.setCurrentStartValue(0);
            videoRangePicker.setCurrentEndValue(mediaPlayer.getDuration());
            videoTimeText.setText(formatTime(0)
                    + " • " +
                    formatTime(mediaPlayer.getDuration()));
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trim);
        Intent intent = getIntent();
        // Without an intent there is no item to edit, so the screen closes before any view is set
        // up.
        if (intent == null) {
            finish();
            return;
        }
        // Both ad objects are created before any save can finish, because every success path reads
        // interstitialAd.
        bannerAd = new AdLoader(this, "YOUR_BANNER_AD_UNIT_ID");
        interstitialAd = new InterstitialAd(this, "YOUR_INTERSTITIAL_AD_UNIT_ID");
        mediaSaver = new MediaStorage(this);
        imageLayout = findViewById(R.id.imageLayout);
        cropImageView = findViewById(R.id.cropImageView);
        chipGroup = findViewById(R.id.chipGroup);
        imageSaveButton = findViewById(R.id.imageSaveBtn);
        videoLayout = findViewById(R.id.videoLayout);
        videoSaveButton = findViewById(R.id.videoSaveBtn);
        videoView = findViewById(R.id.videoView);
        videoRangePicker = findViewById(R.id.rangeSeekBar);
        videoTimeText = findViewById(R.id.startTimeText);
        grabShotButton = findViewById(R.id.grabShotBtn);
        audioLayout = findViewById(R.id.audioLayout);
        audioRangePicker = findViewById(R.id.audioRangeSeekBar);
        audioSaveButton = findViewById(R.id.audioSaveBtn);
        audioTimeText = findViewById(R.id.audioStartTimeText);
        adContainer = findViewById(R.id.ad_container);
        loadBanner();
        // With no is_gallery extra, the item is treated as a file path.
        isGallery = intent.getBooleanExtra("is_gallery", false);
        if (isGallery) {
            fileUri = (Uri) intent.getExtras().get("file");
        } else {
            filePath = intent.getStringExtra("file");
        }
        // A missing or unknown type matches none of the branches below, so no layout is made
        // visible and no listeners are attached.
        MediaType mediaType =
                (MediaType) intent.getSerializableExtra("type");
        // Gallery items arrive as a Uri in fileUri and others as a path in filePath; only one of
        // the two is ever set.
        Uri mediaUri = isGallery
                ? fileUri
                : Uri.fromFile(new File(filePath));
        // Only the branch for the matching type attaches listeners. onClick can therefore be
        // reached only through that mode's buttons.
        if (mediaType == MediaType.PHOTO) {
            imageLayout.setVisibility(View.VISIBLE);
            cropImageView.setImageUriAsync(mediaUri);
            cropImageView.setOnCropImageCompleteListener(this);
            chipGroup.setOnCheckedChangeListener(this);
            imageSaveButton.setOnClickListener(this);
        } else if (mediaType == MediaType.VIDEO) {
            videoLayout.setVisibility(View.VISIBLE);
            // No media controller is attached, so playback position is changed only through the
            // range picker.
            videoView.setMediaController(null);
            videoView.setVideoURI(mediaUri);
            videoView.setOnPreparedListener(this);
            videoRangePicker.setOnRubberRangePickerChangeListener(this);
            videoSaveButton.setOnClickListener(this);
            grabShotButton.setOnClickListener(this);
        } else if (mediaType == MediaType.AUDIO) {
            audioLayout.setVisibility(View.VISIBLE);
            audioRangePicker.setOnRubberRangePickerChangeListener(this);
            audioSaveButton.setOnClickListener(this);
            // A fresh player is needed here because, unlike VideoView, the audio layout has no
            // built-in player.
            audioPlayer = new MediaPlayer();
            try {
                audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                audioPlayer.setDataSource(this, mediaUri);
                audioPlayer.setOnPreparedListener(this);
                // Preparation is asynchronous. The picker range is set only in onPrepared. A file
                // that cannot be set up shows the error and closes the screen, as no range can be
                // trimmed from it.
                audioPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Releases the audio player after the superclass teardown. In photo and video modes
     * audioPlayer is null and nothing is released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The audio player holds native resources until released.
        if (audioPlayer != null) audioPlayer.release();
    }

}
