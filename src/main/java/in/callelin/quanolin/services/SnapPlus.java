/*
 * Runs a foreground service that floats two draggable bubbles over other apps, one to start and
 * stop screen recording and one to save a screenshot, with a notification offering stop, pause and
 * close. Both use one MediaProjection set up after the startforeground command. A mirrored display
 * feeding an ImageReader serves every screenshot, while each recording uses MediaRecorder
 * (optionally muxed with separately captured audio) or the ScreenEncoder pipeline, chosen by
 * AppDelegate.getRecMethod(). The recording tasks share the recording, paused and busy flags, and
 * busy blocks new recording actions while one runs. The static instance lets receivers and the
 * shake listener reach the live service.
 */
package in.callelin.quanolin.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import in.callelin.quanolin.AppDelegate;
import in.callelin.quanolin.MainActivity;
import in.callelin.quanolin.PlayActivity;
import in.callelin.quanolin.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;


import app.capture.home.CaptureMode;
import app.capture.home.ShakeDetector;

import encoder.AudioCapture;
import encoder.CaptureSession;
import encoder.ScreenEncoder;
import encoder.VirtualDisplayEncoder;

import app.quanolin.AudioRecorder;
import app.quanolin.BackgroundTask;
import app.quanolin.DialogUtils;
import app.quanolin.MediaStorage;
import app.quanolin.VideoMuxer;

/**
 * The service object holds all shared state: the projection, recorders, overlay views and flags
 * that the nested action classes read and write directly.
 */
public class SnapPlus extends Service{

   /**
    * Starts a recording, bracketed by onPreExecute and onPostExecute. busy stays true from pre to
    * post, so every trigger ignores taps meanwhile.
    */
   private class StartAction extends BackgroundTask {

        /**
         * Set by doInBackground and read by onPostExecute to choose between updating the controls
         * and showing the failure toast.
         */
        boolean succeeded = false;

        int videoFrameRate, videoBitRate, videoCodec, audioCodec, audioSampleRate, audioChannels, audioBitRate;

        /**
         * Read once, when the service object is built, because startAction is a field initializer.
         * Its rates and bitrates feed MediaRecorder, while the video size comes from the real
         * display size instead.
         */
        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);

        private StartAction() {
            videoFrameRate = profile.videoFrameRate;
            videoBitRate = profile.videoBitRate;
            videoCodec = profile.videoCodec;
            audioCodec = profile.audioCodec;
            audioSampleRate = profile.audioSampleRate;
            audioBitRate = profile.audioBitRate;
            audioChannels = profile.audioChannels;
        }

        @Override
        public void doInBackground() {
            try {
                // engine 0 records with MediaRecorder, any other engine with the encoder pipeline
                if (AppDelegate.getRecMethod() == 0) {


                    // MediaRecorder is strict about call order: sources before setOutputFormat,
                    // sizes and encoders after it, and prepare before getSurface. Both branches
                    // below keep that order.
                    mediaRecorder = new MediaRecorder();

                    // Mute or internal audio means no microphone source here. Internal audio is
                    // recorded to its own file by AudioRecorder and muxed with the video in
                    // StopAction.
                    if (AppDelegate.isMuteAudio() || AppDelegate.isInternalAudio()) {
                        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        mediaRecorder.setVideoSize(realWidth, realHeight);
                        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                    } else {
                        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        mediaRecorder.setVideoSize(realWidth, realHeight);
                        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                        mediaRecorder.setAudioChannels(audioChannels);
                        mediaRecorder.setAudioSamplingRate(audioSampleRate);
                        mediaRecorder.setAudioEncodingBitRate(audioBitRate);
                    }

                    mediaRecorder.setVideoEncodingBitRate(videoBitRate);
                    mediaRecorder.setVideoFrameRate(videoFrameRate);
                    // createVideoFile also stores the file in videoFile, which StopAction reads
                    // later. With internal audio on this engine, it is a temporary file in the
                    // external cache.
                    mediaRecorder.setOutputFile(String.valueOf(createVideoFile()));
                    int rotation = windowManager.getDefaultDisplay().getRotation();
                    int orientation = rotationOrientation.get(rotation + 90);
                    mediaRecorder.setOrientationHint(orientation);
                    mediaRecorder.prepare();
                    // The recorder's surface is available only after prepare, so the auto-mirrored
                    // virtual display is created here and drawn straight into the encoder.
                    // StopAction releases it.
                    recordDisplay = mediaProjection.createVirtualDisplay(
                            "SnapPlusRecord",
                            realWidth, realHeight, densityDpi,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                            mediaRecorder.getSurface(), null, null
                    );


                    // The separate audio recorder starts before the video recorder. StopAction
                    // stops it and combines both files.
                    if (AppDelegate.isInternalAudio() && !AppDelegate.isMuteAudio()) {
                        audioRecorder = new AudioRecorder(String.valueOf(createAudioFile()), mediaProjection, AppDelegate.isExternalAudio());
                        audioRecorder.start();
                    }

                    mediaRecorder.start();

                } else {
                    // The encoder pipeline writes straight to the final Rec_ file. The display and
                    // audio sources are built around screenEncoder and are not kept in fields
                    // here, and audio capture is left out when muted.
                    screenEncoder = new ScreenEncoder(String.valueOf(createVideoFile()));
                    new VirtualDisplayEncoder(screenEncoder, sessionListener, mediaProjection, displayMetrics.widthPixels, displayMetrics.heightPixels, densityDpi);
                    if (!AppDelegate.isMuteAudio()) new AudioCapture(screenEncoder, sessionListener);
                    screenEncoder.prepare();
                    screenEncoder.startRecording();
                }

                // Any exception above skips this line, so recording stays false and the catch
                // reports failure.
                recording = true;
                Thread.sleep(500);
                succeeded = true;
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                succeeded = false;
            }
        }

        @Override
        public void onPostExecute() {
            // busy is cleared whatever the outcome, so a failed start can be retried with another
            // tap.
            busy = false;
            progressBar.setVisibility(View.INVISIBLE);

            if (succeeded) {

                Glide.with(SnapPlus.this).load(AppCompatResources.getDrawable(SnapPlus.this, R.drawable.pause)).into(pauseButton);
                Glide.with(SnapPlus.this).load(AppCompatResources.getDrawable(SnapPlus.this, R.drawable.ic_record_stop_plus)).into(sourceView);

                // A faint overlay marks an active recording. StopAction and PauseAction restore
                // full opacity.
                overlayView.setAlpha(0.2f);

                // Pause controls appear when getRecMethod() is 1, or from Android N when internal
                // audio is off. In every other case, only the stop button is shown.
                if (AppDelegate.getRecMethod() == 1 || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !AppDelegate.isInternalAudio())) {
                    pauseButton.setVisibility(View.VISIBLE);
                    // instance is null once onDestroy has begun, so notification updates are
                    // skipped while the service is going away.
                    if (instance != null) {
                        notificationView.setViewVisibility(R.id.stopBtn, View.VISIBLE);
                        notificationView.setViewVisibility(R.id.pauseBtn, View.VISIBLE);
                        notificationView.setImageViewResource(R.id.pauseBtn, R.drawable.ic_pause);
                        // RemoteViews edits reach the shade only when a notification is posted
                        // again, so each change is followed by notify with a freshly built
                        // notification.
                        notificationManager.notify(NOTIFICATION_ID, buildNotification());
                    }
                } else {
                    if (instance != null) {
                        notificationView.setViewVisibility(R.id.stopBtn, View.VISIBLE);
                        notificationManager.notify(NOTIFICATION_ID, buildNotification());
                    }
                }

                // With the hide option, the overlay disappears for the whole recording.
                // PauseAction shows it again so the user can resume.
                if (AppDelegate.isHideBtn()) overlayView.setVisibility(View.INVISIBLE);

            } else {
                Toast.makeText(SnapPlus.this, getString(R.string.fail_start_service), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onPreExecute() {
            busy = true;
            progressBar.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Finalises a recording into savedFile and returns the overlay and notification to their idle
     * state. onDestroy also runs a fresh instance directly, calling doInBackground and then
     * onPostExecute.
     */
    private class StopAction extends BackgroundTask {

        boolean succeeded = false;
        File savedFile;

        private StopAction() {
        }

        @Override
        public void doInBackground() {
            try {
                if (AppDelegate.getRecMethod() == 0) {
                    // stop must come before release. In the internal-audio case, the temporary
                    // video is complete only after this call, which is why muxing follows it.
                    mediaRecorder.stop();

                    if (AppDelegate.isInternalAudio() && !AppDelegate.isMuteAudio()) {

                        audioRecorder.stop();

                        // The muxed output gets the final Rec_ name in the recordings folder. Both
                        // cache temporaries are deleted afterwards, so savedFile points at the
                        // combined file.
                        String timeStamp = new SimpleDateFormat(DialogUtils.getInstance().getDateFormatPattern(), Locale.US).format(new Date());
                        File file = new File(storage.getDirectoryPath(MediaStorage.StorageDir.REC), "Rec_" + timeStamp + ".mp4");

                        new VideoMuxer(file.getAbsolutePath(), videoFile.getAbsolutePath(), audioFile.getAbsolutePath()).mux();

                        videoFile.delete();
                        audioFile.delete();
                        savedFile = file;
                    } else savedFile = videoFile;

                    // Nulling the field makes the release check in onDestroy skip it. The record
                    // display goes too, but shotDisplay stays for later screenshots.
                    mediaRecorder.release();
                    mediaRecorder = null;
                    recordDisplay.release();
                } else {
                    // The encoder engine already wrote to videoFile, so no muxing step is needed.
                    screenEncoder.stopRecording();
                    screenEncoder = null;
                    savedFile = videoFile;
                }

                recording = false;

                succeeded = true;
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                succeeded = false;
            }
        }

        @Override
        public void onPostExecute() {
            // busy, the progress bar, the record icon, full opacity and overlay visibility are
            // restored even when stopping failed.
            busy = false;
            progressBar.setVisibility(View.INVISIBLE);
            Glide.with(SnapPlus.this).load(AppCompatResources.getDrawable(SnapPlus.this, R.drawable.ic_record_plus)).into(sourceView);
            overlayView.setAlpha(1f);
            if (AppDelegate.isHideBtn()) overlayView.setVisibility(View.VISIBLE);

            if (succeeded) {

                // Posted only when the notifications setting is on.
                if (AppDelegate.isNoti() && savedFile != null)
                    showSavedNotification(savedFile, false);

                pauseButton.setVisibility(View.GONE);
                if (instance != null) {
                    notificationView.setViewVisibility(R.id.pauseBtn, View.GONE);
                    notificationView.setViewVisibility(R.id.stopBtn, View.GONE);
                    notificationManager.notify(NOTIFICATION_ID, buildNotification());
                }
                Toast.makeText(SnapPlus.this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(SnapPlus.this, getString(R.string.fail_stop_service), Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public void onPreExecute() {
            busy = true;
            progressBar.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Pauses the active recording and sets paused. togglePauseResume and the notification pause
     * button choose this task or ResumeAction from that flag.
     */
    private class PauseAction extends BackgroundTask {

        boolean succeeded = false;

        @Override
        public void doInBackground() {
            try {
                if (AppDelegate.getRecMethod() == 0) {
                    // MediaRecorder.pause exists only from Android N, so older versions return
                    // here without pausing. Below N, StartAction shows pause controls only when
                    // getRecMethod() is 1.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
                    mediaRecorder.pause();
                } else {
                    screenEncoder.pauseRecording();
                }
                paused = true;
                Thread.sleep(500);
                succeeded = true;
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                succeeded = false;
            }
        }

        @Override
        public void onPostExecute() {
            busy = false;
            progressBar.setVisibility(View.INVISIBLE);

            if (succeeded) {
                if (instance != null) {
                    // While paused, the notification's pause button becomes a play icon and the
                    // overlay regains full opacity.
                    notificationView.setImageViewResource(R.id.pauseBtn, R.drawable.ic_play);
                    notificationManager.notify(NOTIFICATION_ID, buildNotification());
                }

                Glide.with(SnapPlus.this).load(AppCompatResources.getDrawable(SnapPlus.this, R.drawable.play)).into(pauseButton);
                overlayView.setAlpha(1f);
            } else {
                Toast.makeText(SnapPlus.this, getString(R.string.fail_to_pause), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onPreExecute() {
            busy = true;
            progressBar.setVisibility(View.VISIBLE);
            // With the hide option, the overlay is shown again so the paused recording can be
            // resumed from it.
            if (AppDelegate.isHideBtn()) overlayView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Mirror of PauseAction: resumes the recorder, clears paused and switches the icons back to
     * pause.
     */
    private class ResumeAction extends BackgroundTask {

        boolean succeeded = false;

        @Override
        public void doInBackground() {
            try {
                if (AppDelegate.getRecMethod() == 0) {
                    // Same Android N limit as in PauseAction.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
                    mediaRecorder.resume();
                } else {
                    screenEncoder.resumeRecording();
                }
                paused = false;
                succeeded = true;
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                succeeded = false;
            }
        }

        @Override
        public void onPostExecute() {
            busy = false;
            progressBar.setVisibility(View.INVISIBLE);

            if (succeeded) {

                if (instance != null) {
                    notificationView.setImageViewResource(R.id.pauseBtn, R.drawable.ic_pause);
                    notificationManager.notify(NOTIFICATION_ID, buildNotification());
                }

                Glide.with(SnapPlus.this).load(AppCompatResources.getDrawable(SnapPlus.this, R.drawable.pause)).into(pauseButton);
                overlayView.setAlpha(0.2f);
            } else {
                Toast.makeText(SnapPlus.this, getString(R.string.fail_to_resume), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onPreExecute() {
            busy = true;
            progressBar.setVisibility(View.VISIBLE);
            // Hides the overlay again when the hide option is set, matching its state during an
            // unpaused recording.
            if (AppDelegate.isHideBtn()) overlayView.setVisibility(View.GONE);
        }

    }

    /**
     * Copies the newest frame from imageReader into a PNG at outputFile, which takeScreenshot gets
     * from MediaStorage. It never touches busy, so it can run during a recording; the shake
     * listener checks capturing instead.
     */
    private class ShotAction extends BackgroundTask {

        boolean succeeded = false;
        private final File outputFile;

        ShotAction(File file) {
            outputFile = file;
        }

        @Override
        public void doInBackground() {
            try {
                // acquireLatestImage returns null when no frame is ready. The exception that
                // follows lands in the catch, so onPostExecute deletes the file.
                Image image = imageReader.acquireLatestImage();
                Image.Plane[] planes = image.getPlanes();
                ByteBuffer buffer = planes[0].getBuffer();
                int pixelStride = planes[0].getPixelStride();
                int rowStride = planes[0].getRowStride();
                // Rows in the buffer can be wider than the image. Example: screenWidth 1080,
                // pixelStride 4 and rowStride 4352 give rowPadding 4352 - 4320 = 32 bytes, so the
                // bitmap is built 1080 + 8 = 1088 pixels wide to match the buffer layout.
                int rowPadding = rowStride - pixelStride * screenWidth;

                Bitmap bitmap = Bitmap.createBitmap(screenWidth + (int) ((float) rowPadding / (float) pixelStride), screenHeight, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(buffer);
                // Closing right after the copy returns the buffer to the reader, which holds at
                // most two images.
                image.close();

                // Crops the padding columns away: 1088 back to 1080 in the example above.
                Bitmap finalBitmap = Bitmap.createBitmap(bitmap, 0, 0, screenWidth, bitmap.getHeight());

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // PNG is lossless, so compress ignores the quality value 100.
                finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);

                outputFile.createNewFile();
                try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {
                    fileOutputStream.write(bytes.toByteArray());
                    fileOutputStream.flush();
                }
                bytes.flush();
                bytes.close();


                if (!finalBitmap.isRecycled()) finalBitmap.recycle();
                if (!bitmap.isRecycled()) bitmap.recycle();

                succeeded = true;
                if (AppDelegate.isNoti()) showSavedNotification(outputFile, true);

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                succeeded = false;
            }
        }

        @Override
        public void onPostExecute() {
            // On failure, the possibly partial file is deleted. In every case, the overlay hidden
            // for the capture reappears and capturing is cleared.
            if (!succeeded) {
                Toast.makeText(SnapPlus.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                if (outputFile != null && outputFile.exists()) outputFile.delete();
            }
            overlayView.setVisibility(View.VISIBLE);
            capturing = false;
        }

        @Override
        public void onPreExecute() {
        }

    }

    /**
     * The scaled notification bitmaps are kept in fields so onDestroy can recycle them.
     */
    private Bitmap iconBitmap;

    private static final SparseIntArray rotationOrientation = new SparseIntArray();

    /**
     * Set in onCreate and cleared first in onDestroy. The static receivers, the shake listener and
     * isRunning use it to reach or detect the live service.
     */
    private static SnapPlus instance;
    /**
     * Main-thread handler that runs projectionStarter. onDestroy removes the runnable in case it
     * has not run yet.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private RemoteViews notificationView;
    private Bitmap logoBitmap;
    private PendingIntent contentIntent;

    /**
     * Shared by startForeground and every later notify, so updates replace the foreground
     * notification instead of adding new ones.
     */
    private final static int NOTIFICATION_ID = 745;
    NotificationManagerCompat notificationManager;

    private MediaStorage storage;
    private AudioRecorder audioRecorder;

    /**
     * Static, so it is not tied to one service object. StopAction clears it after stopping.
     */
    private static ScreenEncoder screenEncoder;

    /**
     * real* come from getRealSize and screen* from getRealMetrics in onCreate, so both describe
     * the full display.
     */
    int realWidth, realHeight, screenWidth, screenHeight, densityDpi, bubbleSize;
    DisplayMetrics displayMetrics;

    /**
     * Written by createVideoFile and createAudioFile when a recording starts, and read by
     * StopAction when it ends.
     */
    private File videoFile;
    private File audioFile;

    private WindowManager windowManager;
    /**
     * Shared by all three drag listeners, so dragging either bubble or the handle moves the whole
     * overlay window.
     */
    WindowManager.LayoutParams overlayParams;

    private View overlayView;
    private CardView recordCardView, shotCardView;
    private ImageView pauseButton;
    private AppCompatImageView sourceView;
    private ProgressBar progressBar;

    MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    MediaRecorder mediaRecorder;
    /**
     * shotDisplay mirrors the screen into imageReader for the whole session. recordDisplay exists
     * only while engine 0 records.
     */
    private VirtualDisplay shotDisplay, recordDisplay;

    /**
     * busy is true from a recording action's onPreExecute to its onPostExecute. capturing is true
     * from a shot trigger until ShotAction finishes.
     */
    boolean capturing = false, recording, paused, busy;

    private ImageReader imageReader;

    /**
     * One instance of each is kept and executed on every start, stop, pause or resume trigger.
     */
    private final StartAction startAction = new StartAction();
    private final StopAction stopAction = new StopAction();
    private final PauseAction pauseAction = new PauseAction();
    private final ResumeAction resumeAction = new ResumeAction();

    private static final Object lock = new Object();

    /**
     * Turns the consent result stored in AppDelegate into a MediaProjection and sets up the
     * screenshot display. If the result has no data or no projection can be made, the service
     * announces its stop, leaves the foreground and stops itself.
     */
    private final Runnable projectionStarter = new Runnable() {

        @Override
        public void run() {
            projectionManager = ContextCompat.getSystemService(SnapPlus.this, MediaProjectionManager.class);
            ActivityResult result = AppDelegate.getResultLauncher();

            if (result.getData() == null || projectionManager == null) {
                sendBroadcast(new Intent().putExtra("type", CaptureMode.SNAP_PLUS).setAction("stopBroadcast"));
                stopForeground(true);
                stopSelf();
                Toast.makeText(SnapPlus.this, getString(R.string.no_media_projection), Toast.LENGTH_LONG).show();
                return;
            }

            mediaProjection = projectionManager.getMediaProjection(result.getResultCode(), result.getData());
            if (mediaProjection == null) {
                sendBroadcast(new Intent().putExtra("type", CaptureMode.SNAP_PLUS).setAction("stopBroadcast"));
                stopForeground(true);
                stopSelf();
                Toast.makeText(SnapPlus.this, getString(R.string.no_media_projection), Toast.LENGTH_LONG).show();
                return;
            }

            // Pause stays hidden until a recording starts.
            pauseButton.setVisibility(View.GONE);
            // Android 14 refuses a virtual display of a projection that has no callback.
            mediaProjection.registerCallback(new MediaProjection.Callback() {
            }, null);

            // RGBA_8888 frames match the in-memory layout of the ARGB_8888 bitmaps ShotAction
            // copies them into. At most two frames are held at once.
            imageReader = ImageReader.newInstance(realWidth, realHeight, PixelFormat.RGBA_8888, 2);
            // Auto-mirror keeps this display showing the screen the whole time, so a screenshot
            // only has to take the latest frame.
            shotDisplay = mediaProjection.createVirtualDisplay("SnapPlusShot", realWidth, realHeight, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);

        }

    };

    /**
     * Acts only during a recording with no action running; paused decides between resume and
     * pause.
     */
    private void togglePauseResume() {
        if (recording && !busy) {
            (paused ? resumeAction : pauseAction).execute();
        }
    }

    /**
     * A tap during a running action is dropped; otherwise recording decides between stop and
     * start.
     */
    private void toggleRecording() {
        if (busy) return;
        (recording ? stopAction : startAction).execute();
    }

    public static boolean isRunning() {
        return instance != null;
    }

    /**
     * Empty listener handed to the encoder pipeline; start and stop state is tracked by the
     * actions instead.
     */
    private final static CaptureSession.SessionListener sessionListener = new CaptureSession.SessionListener() {

        @Override
        public void onStarted(CaptureSession captureSession) {

        }

        @Override
        public void onStopped(CaptureSession captureSession) {

        }

    };

    /**
     * MediaStorage hands back the target Shot_ file through a callback, and ShotAction is started
     * from there.
     */
    private void takeScreenshot() {
        String timeStamp = new SimpleDateFormat(DialogUtils.getInstance().getDateFormatPattern(), Locale.US).format(new Date());
        storage.saveFile("Shot_" + timeStamp + ".png", MediaStorage.StorageDir.SHOT, new MediaStorage.OnFileReadyListener() {

            @Override
            public void onFileReady(File file) {
                new ShotAction(file).execute();
            }

        });
    }

    /**
     * Builds the custom notification, enters the foreground, and only then posts
     * projectionStarter. Every PendingIntent here uses request code 0, but each targets a
     * different component, so they stay distinct.
     */
    private void startForegroundWithNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("in.callelin.quanolin.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);

        int layoutId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? R.layout.item_notification_48dp : R.layout.item_notification;
        notificationView = new RemoteViews(getPackageName(), layoutId);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.start_plus);
        iconBitmap = Bitmap.createScaledBitmap(icon, 90, 90, false);
        notificationView.setImageViewBitmap(R.id.img, iconBitmap);

        Intent closeIntent = new Intent(this, NotificationCloseButtonHandler.class);
        PendingIntent pendingCloseIntent = PendingIntent.getBroadcast(this, 0, closeIntent, PendingIntent.FLAG_MUTABLE);
        notificationView.setOnClickPendingIntent(R.id.closeBtn, pendingCloseIntent);

        Intent stopIntent = new Intent(this, NotificationStopButtonHandler.class);
        PendingIntent pendingStopIntent = PendingIntent.getBroadcast(this, 0, stopIntent, PendingIntent.FLAG_MUTABLE);
        notificationView.setOnClickPendingIntent(R.id.stopBtn, pendingStopIntent);

        Intent pauseIntent = new Intent(this, NotificationPauseButtonHandler.class);
        PendingIntent pendingPauseIntent = PendingIntent.getBroadcast(this, 0, pauseIntent, PendingIntent.FLAG_MUTABLE);
        notificationView.setOnClickPendingIntent(R.id.pauseBtn, pendingPauseIntent);

        // Stop and pause stay hidden until StartAction succeeds.
        notificationView.setViewVisibility(R.id.stopBtn, View.GONE);
        notificationView.setViewVisibility(R.id.pauseBtn, View.GONE);

        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.quanolin_logo);
        logoBitmap = Bitmap.createScaledBitmap(logo, 128, 128, false);

        // Android R and later also declare the microphone type, Q declares only media projection,
        // and older versions take no type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }

        // Posted rather than run inline, so projection setup happens on the main thread after
        // startForeground has returned.
        handler.post(projectionStarter);
    }

    /**
     * Rebuilt on every update from the shared notificationView. A channel's importance is fixed
     * once created, so normal and high priority use separate channel ids, each created only if
     * missing.
     */
    private Notification buildNotification() {
        String channelId = AppDelegate.getBgPriority() == 0 ? "snapplusChannelNormal" : "snapplusChannelHigh";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = AppDelegate.getBgPriority() == 0 ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_HIGH;
            String channelName = getString(R.string.snapplus) + " " + (AppDelegate.getBgPriority() == 0 ? "(Normal)" : "(High)");
            String channelDescription = getString(R.string.capture_finalshotrec);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDescription);
            channel.enableLights(true);
            channel.setLightColor(getColor(R.color.colorAccent));

            if (notificationManager.getNotificationChannel(channelId) == null)
                notificationManager.createNotificationChannel(channel);
        }

        // Priority matters only before Android O; from O on, the channel importance decides.
        int priority = AppDelegate.getBgPriority() == 0 ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_MAX;
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setPriority(priority)
                .setContentTitle(getString(R.string.app_is_running))
                .setTicker(getString(R.string.app_is_running))
                .setContentText(getString(R.string.app_name))
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_logo)
                .setLargeIcon(logoBitmap)
                .setSilent(true)
                .setCustomContentView(notificationView)
                .setCustomBigContentView(notificationView)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setOngoing(true)
                .build();
        // Added to the flags the builder set, such as the ongoing one.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        return notification;
    }

    /**
     * Posts a one-off notification with a thumbnail that opens the saved file in PlayActivity.
     * Videos get a frame thumbnail, and photos are decoded from the file itself.
     */
    private void showSavedNotification(File file, boolean isPhoto) {
        String path = String.valueOf(file);
        Bitmap savedBitmap;
        if (!isPhoto) {
            savedBitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
        } else savedBitmap = BitmapFactory.decodeFile(path);

        long unix = new Date().getTime() / 1000L;
        // Seconds since the epoch, reduced into int range, give each save its own id, so saved
        // notifications stack. Two saves in the same second share an id, and the later one
        // replaces the earlier.
        int notificationId = (int) (unix % Integer.MAX_VALUE);

        // Creating a channel that already exists only updates its name and description, so
        // repeating this on each save changes nothing else.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.snapplus) + " (Normal)";
            String channelDescription = getString(R.string.capture_finalshotrec);
            NotificationChannel channel = new NotificationChannel("snapplusChannelNormal", channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelDescription);
            channel.enableLights(true);
            channel.setLightColor(getColor(R.color.colorAccent));
            if (notificationManager != null) notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(SnapPlus.this, "snapplusChannelNormal")
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_logo)
                .setLargeIcon(savedBitmap)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(savedBitmap).setSummaryText(getString(R.string.tap_to_open)))
                .setContentTitle(getString(R.string.saved))
                .setContentText(file.getName());

        Intent notificationIntent = new Intent(SnapPlus.this, PlayActivity.class);
        notificationIntent.putExtra("path", file.getPath());
        notificationIntent.putExtra("is_photo", isPhoto);
        // Request code per notification, so older notifications keep opening their own file
        PendingIntent pendingIntent = PendingIntent.getActivity(SnapPlus.this, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        if (notificationManager != null) notificationManager.notify(notificationId, builder.build());

        if (savedBitmap != null && !savedBitmap.isRecycled()) savedBitmap.recycle();
    }

    /**
     * With internal audio on engine 0, the video goes to a fixed temp.mp4 in the external cache,
     * cleared first, because StopAction muxes it into the real Rec_ file. Otherwise it goes
     * directly to Rec_ plus timestamp in the recordings folder. Either way, the file is stored in
     * videoFile as well as returned.
     */
    private File createVideoFile() {
        String timeStamp = new SimpleDateFormat(DialogUtils.getInstance().getDateFormatPattern(), Locale.US).format(new Date());

        if (AppDelegate.isInternalAudio() && !AppDelegate.isMuteAudio() && AppDelegate.getRecMethod() == 0) {
            File file = new File(getExternalCacheDir(), "temp.mp4");
            if (file.exists()) file.delete();
            videoFile = file;
            return file;
        }

        return videoFile = new File(storage.getDirectoryPath(MediaStorage.StorageDir.REC), "Rec_" + timeStamp + ".mp4");
    }

    /**
     * Same rule for audio: temp.mp3 in the cache when it will be muxed, otherwise Aud_ plus
     * timestamp in the recordings folder. The file is stored in audioFile for StopAction.
     */
    private File createAudioFile() {
        String timeStamp = new SimpleDateFormat(DialogUtils.getInstance().getDateFormatPattern(), Locale.US).format(new Date());

        if (AppDelegate.isInternalAudio() && !AppDelegate.isMuteAudio() && AppDelegate.getRecMethod() == 0) {
            File file = new File(getExternalCacheDir(), "temp.mp3");
            if (file.exists()) file.delete();
            audioFile = file;
            return file;
        }

        return audioFile = new File(storage.getDirectoryPath(MediaStorage.StorageDir.REC), "Aud_" + timeStamp + ".mp3");
    }

    /**
     * Measures the display, inflates the two-bubble overlay, adds it as a window and wires its
     * touch handlers. No projection exists yet; that comes with the startforeground command.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        bubbleSize = AppDelegate.getIconSize();
        storage = new MediaStorage(this);
        notificationManager = NotificationManagerCompat.from(SnapPlus.this);

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);

        Display display = windowManager.getDefaultDisplay();
        display.getRealMetrics(displayMetrics);
        Point realSize = new Point();
        display.getRealSize(realSize);

        // These sizes and this density are used for every virtual display and for the ImageReader.
        densityDpi = displayMetrics.densityDpi;
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        realWidth = realSize.x;
        realHeight = realSize.y;

        overlayView = LayoutInflater.from(this).inflate(R.layout.service_plus, null, false);
        recordCardView = overlayView.findViewById(R.id.cardView);
        shotCardView = overlayView.findViewById(R.id.cardView2);
        sourceView = overlayView.findViewById(R.id.source);
        pauseButton = overlayView.findViewById(R.id.pauseBtn);
        ImageView draggingButton = overlayView.findViewById(R.id.dragBtn);
        progressBar = overlayView.findViewById(R.id.progressBar);

        Glide.with(this).load(AppCompatResources.getDrawable(this, R.drawable.ic_record_plus)).into(sourceView);
        Glide.with(this).load(AppCompatResources.getDrawable(this, R.drawable.ic_shot_plus)).into((ImageView) overlayView.findViewById(R.id.source2));
        Glide.with(this).load(AppCompatResources.getDrawable(this, R.drawable.drag)).into(draggingButton);
        Glide.with(this).load(AppCompatResources.getDrawable(this, R.drawable.pause)).into(pauseButton);

        // Example: bubbleSize 150 gives corner radius 15 in square mode and 75 otherwise, which
        // turns the 150 by 150 card into a circle.
        if (AppDelegate.isSquare()) {
            recordCardView.setRadius(bubbleSize * 0.1f);
            shotCardView.setRadius(bubbleSize * 0.1f);
        } else {
            recordCardView.setRadius(bubbleSize / 2f);
            shotCardView.setRadius(bubbleSize / 2f);
        }
        recordCardView.getLayoutParams().height = bubbleSize;
        recordCardView.getLayoutParams().width = bubbleSize;
        shotCardView.getLayoutParams().height = bubbleSize;
        shotCardView.getLayoutParams().width = bubbleSize;

        // TYPE_APPLICATION_OVERLAY is required from Android O, and TYPE_SYSTEM_ALERT is used
        // before it. FLAG_NOT_FOCUSABLE leaves key input to the app underneath.
        overlayParams = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT) : new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        overlayParams.gravity = DialogUtils.getInstance().getGravity();
        // x and y are offsets from the gravity edge, and the drag listeners change them.
        overlayParams.x = 0;
        overlayParams.y = 0;

        windowManager.addView(overlayView, overlayParams);

        // The record bubble both drags and taps. DOWN stores the window and finger positions, MOVE
        // shifts the window by the finger's travel, and UP counts as a tap only if the finger
        // barely moved.
        recordCardView.setOnTouchListener(new View.OnTouchListener() {

            private WindowManager.LayoutParams params = overlayParams;
            private int startX;
            private int startY;
            private float touchX;
            private float touchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = params.x;
                        startY = params.y;
                        touchX = event.getRawX();
                        touchY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        params.x = startX + (int) (event.getRawX() - touchX);
                        params.y = startY + (int) (event.getRawY() - touchY);
                        windowManager.updateViewLayout(overlayView, params);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Example: down at (500, 800) and up at (506, 797) give diffs 6 and -3,
                        // both under 10, so recording toggles. A 30 pixel drag only moves the
                        // overlay.
                        int diffX = (int) (event.getRawX() - touchX);
                        int diffY = (int) (event.getRawY() - touchY);

                        // a release close to the touch point counts as a tap
                        if (Math.abs(diffX) < 10 && Math.abs(diffY) < 10) toggleRecording();
                        return true;
                }
                return false;
            }

        });

        // Same drag logic for the shot bubble. A tap hides the overlay and waits 200 ms before
        // capturing, so the bubbles stay out of the screenshot.
        shotCardView.setOnTouchListener(new View.OnTouchListener() {

            private WindowManager.LayoutParams params = overlayParams;
            private int startX;
            private int startY;
            private float touchX;
            private float touchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = params.x;
                        startY = params.y;
                        touchX = event.getRawX();
                        touchY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        params.x = startX + (int) (event.getRawX() - touchX);
                        params.y = startY + (int) (event.getRawY() - touchY);
                        windowManager.updateViewLayout(overlayView, params);
                        break;
                    case MotionEvent.ACTION_UP:
                        int diffX = (int) (event.getRawX() - touchX);
                        int diffY = (int) (event.getRawY() - touchY);

                        if (Math.abs(diffX) < 10 && Math.abs(diffY) < 10) {
                            capturing = true;
                            overlayView.setVisibility(View.INVISIBLE);
                            new Handler(Looper.getMainLooper()).postDelayed(SnapPlus.this::takeScreenshot, 200);
                        }
                        return true;
                }
                return false;
            }

        });

        pauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                togglePauseResume();
            }

        });

        // The optional handle only drags; its UP case starts no action.
        if (AppDelegate.isHandlebars()) {
            draggingButton.setVisibility(View.VISIBLE);
            draggingButton.setOnTouchListener(new View.OnTouchListener() {

                private WindowManager.LayoutParams params = overlayParams;
                private int startX;
                private int startY;
                private float touchX;
                private float touchY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startX = params.x;
                            startY = params.y;
                            touchX = event.getRawX();
                            touchY = event.getRawY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            params.x = startX + (int) (event.getRawX() - touchX);
                            params.y = startY + (int) (event.getRawY() - touchY);
                            windowManager.updateViewLayout(overlayView, params);
                            break;
                        case MotionEvent.ACTION_UP:
                            int diffX = (int) (event.getRawX() - touchX);
                            int diffY = (int) (event.getRawY() - touchY);
                            return true;
                    }
                    return false;
                }

            });
        }

        registerTriggerListener();
    }

    /**
     * The startforeground action announces the start and enters the foreground. The stopforeground
     * action, or a null intent as on a sticky restart, announces the stop and shuts the service
     * down; any other action changes nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Objects.equals(intent.getAction(), "in.callelin.quanolin.action.startforeground")) {
                sendBroadcast(new Intent().putExtra("type", CaptureMode.SNAP_PLUS).setAction("startBroadcast"));
                startForegroundWithNotification();
                return START_STICKY;
            }

            if (Objects.equals(intent.getAction(), "in.callelin.quanolin.action.stopforeground")) {
                sendBroadcast(new Intent().putExtra("type", CaptureMode.SNAP_PLUS).setAction("stopBroadcast"));
                stopForeground(true);
                stopSelf();
                return START_STICKY;
            }
        } else {
            sendBroadcast(new Intent().putExtra("type", CaptureMode.SNAP_PLUS).setAction("stopBroadcast"));
            stopForeground(true);
            stopSelf();
        }

        return START_STICKY;
    }

    /**
     * Shake handling by setting: screenshot-only captures, stop-only ends a running recording, and
     * both together stop a recording if one runs and otherwise capture.
     */
    private void registerTriggerListener() {
        if (AppDelegate.isShake() || AppDelegate.isShakeScreenshot()) {
            ShakeDetector.register(this, new ShakeDetector.ShakeListener() {

                @Override
                public void onAcceleration(float x, float y, float z) {
                }

                @Override
                public void onShake(float force) {
                    // Ignored once onDestroy has cleared instance.
                    if (instance == null) return;
                    if (AppDelegate.isShakeScreenshot() && !AppDelegate.isShake()) {
                        // Shakes that arrive while a shot is pending are dropped.
                        if (capturing) return;
                        capturing = true;
                        overlayView.setVisibility(View.INVISIBLE);
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(SnapPlus.this::takeScreenshot, 200);
                    } else if (!AppDelegate.isShakeScreenshot() && AppDelegate.isShake()) {
                        if (busy || !recording) return;
                        stopAction.execute();
                    } else if (AppDelegate.isShakeScreenshot() && AppDelegate.isShake()) {
                        if (recording) {
                            if (busy || !recording) return;
                            stopAction.execute();
                        } else {
                            if (capturing) return;
                            capturing = true;
                            overlayView.setVisibility(View.INVISIBLE);
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(SnapPlus.this::takeScreenshot, 200);
                        }
                    }
                }

            });
        }
    }

    /**
     * instance is cleared first, so receivers and the shake listener stop acting and the actions
     * skip notification updates. The overlay window is removed, any action in flight is cancelled,
     * and an open recording is finished before the displays, projection and recorder are released.
     */
    @Override
    public void onDestroy() {
        instance = null;

        CountDownLatch latch = new CountDownLatch(2);

        if (overlayView != null) windowManager.removeView(overlayView);

        // busy without recording means a start is in flight; busy with recording means a stop is.
        if (busy && !recording) startAction.cancel();
        if (busy && recording) stopAction.cancel();
        latch.countDown();

        // A recording that is still running gets a new StopAction, so the file is finalised. It runs
        // here, before the recorder and the projection are released below.
        if (recording) {
            StopAction finalStop = new StopAction();
            finalStop.doInBackground();
            finalStop.onPostExecute();
        }
        latch.countDown();

        if (recordDisplay != null) recordDisplay.release();
        if (shotDisplay != null) shotDisplay.release();
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        if (mediaRecorder != null) mediaRecorder.release();
        if (ShakeDetector.isRegistered()) ShakeDetector.unregister();

        handler.removeCallbacks(projectionStarter);

        if (logoBitmap != null && !logoBitmap.isRecycled()) logoBitmap.recycle();
        if (iconBitmap != null && !iconBitmap.isRecycled()) iconBitmap.recycle();

        // Announces the stop here as well, as the other exit paths do.
        sendBroadcast(new Intent().putExtra("type", CaptureMode.SNAP_PLUS).setAction("stopBroadcast"));

        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Close button: announces the stop and stops the service, which runs onDestroy and its final
     * save.
     */
    public static class NotificationCloseButtonHandler extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            context.sendBroadcast(new Intent().putExtra("type", CaptureMode.SNAP_PLUS).setAction("stopBroadcast"));
            if (instance != null) {
                DialogUtils.getInstance().closeSystemDialogs(context);
                intent.setAction("in.callelin.quanolin.action.stopforeground");
            }
            context.stopService(new Intent(context, SnapPlus.class));
        }

    }

    /**
     * Stop button: same guard as the overlay, acting only during a recording with no action
     * running.
     */
    public static class NotificationStopButtonHandler extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (instance == null)
                return;
            if (instance.recording && !instance.busy) {
                instance.stopAction.execute();
                DialogUtils.getInstance().closeSystemDialogs(context);
            }
        }

    }

    /**
     * Pause button: switches between pause and resume like the overlay's pause button, under the
     * same guard.
     */
    public static class NotificationPauseButtonHandler extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (instance == null)
                return;
            if (instance.recording && !instance.busy) {
                (instance.paused ? instance.resumeAction : instance.pauseAction).execute();
                DialogUtils.getInstance().closeSystemDialogs(context);
            }
        }

    }

    static {
        // Orientation degrees keyed by the Surface rotation constants, filled once when the class
        // loads.
        rotationOrientation.append(Surface.ROTATION_0, 90);
        rotationOrientation.append(Surface.ROTATION_90, 0);
        rotationOrientation.append(Surface.ROTATION_180, 270);
        rotationOrientation.append(Surface.ROTATION_270, 180);
    }

}
