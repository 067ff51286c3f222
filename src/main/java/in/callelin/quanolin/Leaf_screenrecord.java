/*
 * Runs a floating bubble over other apps that starts and stops a screen recording on tap, as a
 * service that can also run in the foreground with a persistent notification. Taps on the bubble
 * advance tapCount: the first starts a capture and the second stops it, choosing by
 * Leaf_main.method between a MediaRecorder fed by a MediaProjection virtual display (0) and the
 * ScreenEncoder pipeline (1). The notification's stop button reaches ScreenRecordStopReceiver,
 * which ends a recording the same way, and its close button reaches
 * NotificationCloseButtonHandler, which stops the service. The static recording flag, instance and
 * recorder are shared with these receivers, and a finished file can raise a notification that
 * opens it.
 */
package in.callelin.quanolin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.capture.home.CaptureMode;

import encoder.AudioCapture;
import encoder.CaptureSession;
import encoder.ScreenEncoder;
import encoder.VirtualDisplayEncoder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class Leaf_screenrecord extends Service {
    private WindowManager windowManager;
    private ImageView sourceIcon;
    /**
     * True from the first tap until the recording ends by a second tap, the stop button, a
     * projection stop, a method-1 start failure or onDestroy. It is static so
     * NotificationCloseButtonHandler can read it without a service instance.
     */
    public static boolean recording;
    CardView floatView;
    /**
     * Maps a Surface rotation constant to an orientation hint in degrees for MediaRecorder, filled
     * once by the static block below.
     */
    private static final SparseIntArray orientationHints = new SparseIntArray();
    /**
     * Holds only 0 or 1 between touches, because reaching 2 stops the recording and resets it to
     * 0; the projection callback, the stop receiver and a failed method-1 start also reset it.
     */
    int tapCount = 0;
    MediaRecorder mediaRecorder;
    MediaProjection mediaProjection;
    MediaProjectionManager projectionManager;
    WindowManager.LayoutParams layoutParams;
    VirtualDisplay virtualDisplay;
    DisplayMetrics displayMetrics;
    ProjectionStateCallback projectionCallback;
    int screenDensity;
    int screenWidth;
    int screenHeight;
    /**
     * Side length in pixels of the square bubble window, read from Leaf_main.size when the service
     * is created.
     */
    int floatSize;
    String timestamp;
    ScreenRecordStopReceiver stopReceiver;
    /**
     * Target file of the method-0 MediaRecorder, set by configureRecorder; the saved notification
     * is raised only if this file exists after stop.
     */
    File outputFile;
    /**
     * Set in onCreate and cleared in onDestroy or by NotificationCloseButtonHandler, so isRunning
     * reports whether a service is live.
     */
    private static Leaf_screenrecord instance = null;

    public static boolean isRunning() {
        return instance != null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        floatSize = Leaf_main.size;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // Real metrics and real size include the system bars, so the recording covers the whole
        // panel rather than only the area apps normally draw in.
        windowManager.getDefaultDisplay().getRealMetrics(dm);
        Display display = windowManager.getDefaultDisplay();
        display.getRealMetrics(dm);
        Point realDimensions = new Point();
        display.getRealSize(realDimensions);
        displayMetrics = dm;
        screenDensity = displayMetrics.densityDpi;
        screenWidth = realDimensions.x;
        screenHeight = realDimensions.y;

        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        LayoutInflater inflater = LayoutInflater.from(this);
        floatView = (CardView) inflater.inflate(R.layout.leaf_float_screenrecord, null, false);
        // Android O and later need TYPE_APPLICATION_OVERLAY for a window over other apps, while
        // older versions use TYPE_SYSTEM_ALERT; FLAG_NOT_FOCUSABLE leaves key input with the app
        // beneath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            //noinspection deprecation
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }
        // With TOP and START gravity, x and y are offsets from the top-left corner, so the bubble
        // first appears 20 px from the left and 100 px from the top, and dragging moves it by
        // changing these offsets.
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.width = floatSize;
        layoutParams.height = floatSize;
        layoutParams.x = 20;
        layoutParams.y = 100;

        windowManager.addView(floatView, layoutParams);
        sourceIcon = floatView.findViewById(R.id.source);
        // A square bubble gets corners rounded by 10% of its size; otherwise the radius is half
        // the size, so the card draws as a circle. With a size of 150 px that is 15 px or 75 px.
        if (Leaf_main.isSquare) {
            floatView.setRadius((floatSize * 0.1f));
        } else {
            floatView.setRadius((floatSize / 2f));
        }

        floatView.setOnTouchListener(new View.OnTouchListener() {
            // Refers to the same LayoutParams object as the field, so moving the bubble here also
            // changes layoutParams.
            private WindowManager.LayoutParams params = layoutParams;
            private int startX;
            private int startY;
            private float touchStartX, touchStartY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // The window and finger positions at the press are kept, so each move is
                    // measured from the press rather than added up event by event.
                    case MotionEvent.ACTION_DOWN:
                        startX = params.x;
                        startY = params.y;
                        touchStartX = event.getRawX();
                        touchStartY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The window follows the finger by the raw distance moved: starting at x
                        // 20 with the press at raw x 300, a move to raw x 350 sets x to 70.
                        params.x = startX + (int) (event.getRawX() - touchStartX);
                        params.y = startY + (int) (event.getRawY() - touchStartY);
                        windowManager.updateViewLayout(floatView, params);
                        break;
                    case MotionEvent.ACTION_UP:
                        int xDiff = (int) (event.getRawX() - touchStartX);
                        int yDiff = (int) (event.getRawY() - touchStartY);
                        // A release counts as a tap when the finger moved less than 10 px in
                        // each direction since the press. Other releases end a drag.
                        if (Math.abs(xDiff) < 10 && Math.abs(yDiff) < 10) {
                            // First tap starts recording, second tap stops it.
                            tapCount++;
                            // The bubble takes its recording look first; with Leaf_main.hideButton
                            // it turns invisible and gets no more touches, so the recording can
                            // then only end from the notification button or when the projection
                            // stops.
                            if (tapCount == 1) {
                                sourceIcon.setImageResource(R.drawable.p_start);
                                recording = true;
                                if (Leaf_main.hideButton) floatView.setVisibility(View.INVISIBLE);
                                floatView.setAlpha(0.2f);
                                // The recording folder under external storage is created on
                                // demand; mkdirs also creates any missing parent folders.
                                final File folder = new File(Environment.getExternalStorageDirectory().getPath() + getString(R.string.rec_directory));
                                if (!(folder.exists())) {
                                    folder.mkdirs();
                                }

                                if (Leaf_main.method == 0) {
                                    try {
                                        projectionCallback = new ProjectionStateCallback();
                                        // Both the virtual display and the recorder depend on this
                                        // order. configureRecorder() prepares the recorder first,
                                        // because getSurface() in createVirtualDisplay() only
                                        // works after prepare(). The display then feeds that
                                        // surface, and start() comes last. A copy of the stored
                                        // permission result is passed rather than
                                        // AppDelegate.getResultLauncher().getData() itself.
                                        mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK, (Intent) AppDelegate.getResultLauncher().getData().clone());
                                        // A null handler delivers the projection callbacks on the
                                        // calling thread's looper.
                                        mediaProjection.registerCallback(projectionCallback, null);
                                        mediaRecorder = new MediaRecorder();
                                        configureRecorder();
                                        virtualDisplay = createVirtualDisplay();
                                        mediaRecorder.start();
                                        showToast(Leaf_screenrecord.this, getString(R.string.rec_started), 600);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        showToast(Leaf_screenrecord.this, getString(R.string.error) + " " + e.getMessage(), 2000);
                                    }
                                } else if (Leaf_main.method == 1) {
                                    showToast(Leaf_screenrecord.this, getString(R.string.rec_started), 600);
                                    startScreenCapture();
                                }
                            } else if (tapCount == 2) {
                                sourceIcon.setImageResource(R.drawable.p_stop);
                                floatView.setAlpha(1.0f);
                                tapCount = 0;
                                recording = false;
                                if (Leaf_main.method == 0) {
                                    // mediaRecorder stays null when the start block threw before
                                    // creating it, and then the handler returns with nothing to
                                    // stop.
                                    if (mediaRecorder == null) return false;
                                    try {
                                        // stop() finishes the file before release();
                                        // releaseVirtualDisplay then ends the projection through
                                        // stopProjection, which unregisters the callback first so
                                        // ProjectionStateCallback.onStop does not stop the
                                        // recorder that was just released.
                                        mediaRecorder.stop();
                                        mediaRecorder.release();
                                        releaseVirtualDisplay();
                                        showToast(Leaf_screenrecord.this, getString(R.string.saved), 600);

                                        // The saved-file notification depends on
                                        // Leaf_main.isEnabled and on the file having been written.
                                        if (Leaf_main.isEnabled && (outputFile != null) && (outputFile.exists())) {
                                            showSavedNotification(outputFile);
                                        }
                                    } catch (Exception e) {
                                        // MediaRecorder.stop() throws when no valid data was
                                        // recorded, for example right after start; the virtual
                                        // display and projection are still released so the next
                                        // start can get a new projection.
                                        e.printStackTrace();
                                        releaseVirtualDisplay();
                                        showToast(Leaf_screenrecord.this, getString(R.string.error) + " " + e.getMessage(), 2000);
                                    }
                                } else if (Leaf_main.method == 1) {
                                    stopScreenCapture();
                                    showToast(Leaf_screenrecord.this, getString(R.string.saved), 600);
                                    if (Leaf_main.isEnabled) {
                                        // The method-1 pipeline keeps the path of the last file in
                                        // ScreenEncoder.outputPath.
                                        File recordedFile = new File(ScreenEncoder.outputPath);
                                        if (recordedFile.exists()) {
                                            showSavedNotification(recordedFile);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
                return false;
            }
        });

        // Announces with the action screenrecordBroadcast that the service has put its bubble on
        // screen.
        Intent myIntent = new Intent();
        myIntent.setAction("screenrecordBroadcast");
        sendBroadcast(myIntent);
    }

    @Override
    public void onDestroy() {
        // instance is cleared first, so isRunning is false from the start of teardown.
        instance = null;
        if (floatView != null) windowManager.removeView(floatView);
        // Method 0 goes through stopProjection, which unregisters the callback before stopping, so
        // ProjectionStateCallback.onStop does not run during teardown; method 1 never registers
        // that callback and stops any projection directly.
        if (Leaf_main.method == 0) {
            stopProjection();
        } else {
            if (mediaProjection != null) {
                mediaProjection.stop();
                mediaProjection = null;
            }
        }
        recording = false;
        // The receiver exists only after startForegroundNotification has run, hence the null
        // check.
        if (stopReceiver != null) unregisterReceiver(stopReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which the system passes when restarting a sticky service with no pending
        // start, shows a message and then falls through to the stop steps, as the stop action
        // does. The start action moves the service to the foreground, and any other action leaves
        // it unchanged.
        if (intent == null) {
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
        } else if (Objects.equals(intent.getAction(), "in.callelin.quanolin.action.startforeground")) {
            startForegroundNotification();
            return START_STICKY;
        } else if (!Objects.equals(intent.getAction(), "in.callelin.quanolin.action.stopforeground")) {
            return START_STICKY;
        }
        stopForeground(true);
        stopSelf();
        return START_STICKY;
    }

    /**
     * Needs mediaProjection and a prepared mediaRecorder; the display renders into the recorder
     * surface at the real screen size and density read in onCreate.
     */
    public VirtualDisplay createVirtualDisplay() {
        return mediaProjection.createVirtualDisplay("Leaf_main", screenWidth, screenHeight, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, null);
    }

    /**
     * Shows a short toast at the top and cancels it after delayMs, so a 600 ms delay hides it well
     * before LENGTH_SHORT would. The Handler binds to the calling thread's Looper, so this must
     * run on a thread that has one, such as the main thread.
     */
    public void showToast(Service service, String message, int delayMs) {
        final Toast toast = Toast.makeText(service, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.cancel();
            }
        }, delayMs);
    }

    /**
     * Runs when the projection ends from outside this class, for example when the system revokes
     * it, because every stop made here unregisters the callback first.
     */
    private class ProjectionStateCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            mediaRecorder.stop();
            mediaRecorder.release();
            // mediaProjection is cleared before releaseVirtualDisplay, so the nested
            // stopProjection call does nothing on a projection that has already stopped.
            mediaProjection = null;
            releaseVirtualDisplay();
            // The recording has ended, so the bubble is set back and its next tap starts again.
            tapCount = 0;
            recording = false;
            sourceIcon.setImageResource(R.drawable.p_stop);
            floatView.setAlpha(1.0f);
            floatView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing once mediaProjection is null, so the several stop paths and onDestroy stop the
     * projection only once between them.
     */
    public void stopProjection() {
        if (mediaProjection != null) {
            mediaProjection.unregisterCallback(projectionCallback);
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    public void configureRecorder() {
        // The timestamp, day-month-year and hour-minute-second joined by dashes, names the file;
        // two starts within the same second would produce the same name.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss", Locale.US);
        timestamp = simpleDateFormat.format(new Date());
        // Codecs, bit rates and frame rate come from the camcorder's high-quality profile, while
        // the video size is the real screen size from onCreate.
        CamcorderProfile recorderParams = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        int videoBitRate = recorderParams.videoBitRate;
        int videoFrameRate = recorderParams.videoFrameRate;
        int videoCodec = recorderParams.videoCodec;
        int audioCodec = recorderParams.audioCodec;
        int audioSampleRate = recorderParams.audioSampleRate;
        int audioBitRate = recorderParams.audioBitRate;
        int audioChannels = recorderParams.audioChannels;

        outputFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.rec_directory) + "Rec_" + timestamp + ".mp4");

        // A muted recording sets no audio source, so the file has only a video track.
        // MediaRecorder needs this order: sources, then output format, then encoders and their
        // settings, with prepare() last.
        if (Leaf_main.isMuted) {
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoSize(screenWidth, screenHeight);
            mediaRecorder.setVideoEncoder(videoCodec);
            mediaRecorder.setVideoEncodingBitRate(videoBitRate);
            mediaRecorder.setVideoFrameRate(videoFrameRate);
            mediaRecorder.setOutputFile(String.valueOf(outputFile));
            final int deviceRotation = windowManager.getDefaultDisplay().getRotation();
            int orientation = orientationHints.get(deviceRotation + 90);
            mediaRecorder.setOrientationHint(orientation);
            try {
                mediaRecorder.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // The microphone becomes the audio source, and the audio encoder, channels, sample
            // rate and bit rate all come from the same profile as the video settings.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoSize(screenWidth, screenHeight);
            mediaRecorder.setAudioEncoder(audioCodec);
            mediaRecorder.setVideoEncoder(videoCodec);
            mediaRecorder.setAudioChannels(audioChannels);
            mediaRecorder.setAudioSamplingRate(audioSampleRate);
            mediaRecorder.setAudioEncodingBitRate(audioBitRate);
            mediaRecorder.setVideoEncodingBitRate(videoBitRate);
            mediaRecorder.setVideoFrameRate(videoFrameRate);
            mediaRecorder.setOutputFile(String.valueOf(outputFile));
            final int deviceRotation = windowManager.getDefaultDisplay().getRotation();
            int orientation = orientationHints.get(deviceRotation + 90);
            mediaRecorder.setOrientationHint(orientation);

            try {
                mediaRecorder.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void releaseVirtualDisplay() {
        // Without a virtual display this returns before stopProjection, so the projection is left
        // running.
        if (virtualDisplay == null) {
            return;
        }
        virtualDisplay.release();
        stopProjection();
    }

    public void startForegroundNotification() {
        // Tapping the notification opens Leaf_main in a fresh task; FLAG_IMMUTABLE keeps the
        // receiving side from changing the wrapped intent.
        Intent notificationIntent = new Intent(this, Leaf_main.class);
        notificationIntent.setAction("in.callelin.quanolin.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.leaf_notification);
        contentView.setImageViewResource(R.id.img, R.drawable.p_start);
        contentView.setTextViewText(R.id.textView18, getString(R.string.app_is_running));
        // The stop button is shown only when Leaf_main.hideButton is set, which is the case where
        // the bubble is invisible during a recording and cannot be tapped.
        if (!Leaf_main.hideButton) contentView.setViewVisibility(R.id.button, View.GONE);

        // The close button targets NotificationCloseButtonHandler by its class, so it works
        // without a receiver registered at runtime.
        Intent closeButtonIntent = new Intent(this, NotificationCloseButtonHandler.class);
        closeButtonIntent.putExtra("action", "close");
        PendingIntent closeIntent = PendingIntent.getBroadcast(this, 0, closeButtonIntent, PendingIntent.FLAG_IMMUTABLE);
        contentView.setOnClickPendingIntent(R.id.imageButton3, closeIntent);

        // The notification's stop button broadcasts "great", which reaches this receiver. A repeated
        // start action replaces the earlier one.
        if (stopReceiver != null) unregisterReceiver(stopReceiver);
        stopReceiver = new ScreenRecordStopReceiver();
        ContextCompat.registerReceiver(this, stopReceiver, new IntentFilter("great"), ContextCompat.RECEIVER_NOT_EXPORTED);
        Intent intent = new Intent("great");
        // Request code 0 is also used for the close button, but the two intents differ in action
        // and target, so they stay separate PendingIntents.
        final PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        contentView.setOnClickPendingIntent(R.id.button, stopPendingIntent);

        // The launcher bitmap is scaled to 128 by 128 pixels for the large icon.
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

        Notification notification;
        NotificationManager notificationManager;

        // From Android O a notification must name a channel; creating a channel with an existing
        // id only updates it, so repeated starts keep a single RecNotification channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "RecNotification";
            notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence channelName = getString(R.string.app_is_running);
            String channelDescription = getString(R.string.screenrecord);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            mChannel.setDescription(channelDescription);
            mChannel.enableLights(true);
            mChannel.setLightColor(getColor(R.color.colorAccent));
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
            notification = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle(getString(R.string.app_is_running))
                    .setTicker(getString(R.string.app_is_running))
                    .setContentText(getString(R.string.app_name))
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                    .setCustomContentView(contentView)
                    .setOngoing(true)
                    .build();
        } else {
            // Before O the channel id is ignored, and the custom view also serves as the expanded
            // layout.
            notification = new NotificationCompat.Builder(this, "RecNotification")
                    .setContentTitle(getString(R.string.app_is_running))
                    .setTicker(getString(R.string.app_is_running))
                    .setContentText(getString(R.string.app_name))
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                    .setCustomContentView(contentView)
                    .setCustomBigContentView(contentView)
                    .setOngoing(true)
                    .build();
        }

        // The fixed id 745 means a repeated start replaces the same foreground notification
        // instead of adding one.
        startForeground(745, notification);
    }

    /**
     * Ends a recording from the notification button with the same steps as the second tap, and
     * also makes the bubble visible again, because hideButton may have hidden it.
     */
    public class ScreenRecordStopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no recording running, only a message is shown and nothing is stopped.
            if (recording) {
                floatView.setVisibility(View.VISIBLE);
                floatView.setAlpha(1.0f);
                tapCount = 0;
                sourceIcon.setImageResource(R.drawable.p_stop);

                if (Leaf_main.method == 0) {
                    if (mediaRecorder != null) {
                        try {
                            mediaRecorder.stop();
                            mediaRecorder.release();
                            releaseVirtualDisplay();
                            showToast(Leaf_screenrecord.this, getString(R.string.saved), 600);
                            if (Leaf_main.isEnabled && (outputFile != null) && (outputFile.exists())) {
                                showSavedNotification(outputFile);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            releaseVirtualDisplay();
                            showToast(Leaf_screenrecord.this, getString(R.string.error) + " " + e.getMessage(), 2000);
                        }
                    }
                } else if (Leaf_main.method == 1) {
                    stopScreenCapture();
                    showToast(Leaf_screenrecord.this, getString(R.string.saved), 600);
                    if (Leaf_main.isEnabled) {
                        File recordedFile = new File(ScreenEncoder.outputPath);
                        if (recordedFile.exists()) {
                            showSavedNotification(recordedFile);
                        }
                    }
                }

                recording = false;
            } else {
                showToast(Leaf_screenrecord.this, getString(R.string.start_rec_first), 2000);
            }
        }
    }

    static {
        // Each rotation gets a hint: ROTATION_0 maps to 90 degrees, ROTATION_90 to 0, ROTATION_180
        // to 270 and ROTATION_270 to 180.
        orientationHints.append(Surface.ROTATION_0, 90);
        orientationHints.append(Surface.ROTATION_90, 0);
        orientationHints.append(Surface.ROTATION_180, 270);
        orientationHints.append(Surface.ROTATION_270, 180);
    }

    /**
     * Static, so it is built without a service instance and reaches the service only through the
     * static fields and stopService.
     */
    public static class NotificationCloseButtonHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Closing is refused while recording, so the close button never cuts off a capture.
            if (recording) {
                Toast.makeText(context, R.string.please_stop_screenrecord, Toast.LENGTH_SHORT).show();
            } else {
                // stopBroadcast, tagged with CaptureMode.RECORD, tells other components that the
                // recording service is closing; stopService then runs onDestroy, which removes the
                // bubble and unregisters the stop receiver.
                Intent statusIntent = new Intent();
                statusIntent.putExtra("type", CaptureMode.RECORD);
                statusIntent.setAction("stopBroadcast");
                context.sendBroadcast(statusIntent);
                instance = null;
                intent.setAction("in.callelin.quanolin.action.stopforeground");
                context.stopService(new Intent(context, Leaf_screenrecord.class));
                recording = false;
            }
        }
    }

    /**
     * Starts the method-1 pipeline at most once: a non-null recorder means a capture already
     * exists and the call does nothing. Holding lock keeps a start and a stopScreenCapture call
     * from interleaving.
     */
    private void startScreenCapture() {
        synchronized (lock) {
            if (recorder == null) {
                // A projection kept from an earlier capture is reused; otherwise one is built from
                // a copy of the stored permission result.
                if (mediaProjection == null) {
                    mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK,
                            (Intent) AppDelegate.getResultLauncher().getData().clone());
                }
                if (mediaProjection != null) {
                    try {
                        // The file is named like the method-0 file, Rec_ plus a timestamp, in the
                        // same folder.
                        recorder = new ScreenEncoder(Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.rec_directory) + "Rec_" + new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss", Locale.US).format(new Date()) + ".mp4");
                        // The video source and, unless muted, the microphone source are built
                        // around recorder and the shared listener; no reference to them is kept
                        // here, and prepare() and startRecording() run only after both are
                        // attached.
                        new VirtualDisplayEncoder(
                                recorder, recorderListener, mediaProjection,
                                displayMetrics.widthPixels, displayMetrics.heightPixels, screenDensity);
                        if (!Leaf_main.isMuted) {
                            new AudioCapture(recorder, recorderListener);
                        }
                        recorder.prepare();
                        recorder.startRecording();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The broken recorder is dropped and the bubble set back, so the next tap
                        // starts afresh.
                        recorder = null;
                        recording = false;
                        tapCount = 0;
                        sourceIcon.setImageResource(R.drawable.p_stop);
                        floatView.setAlpha(1.0f);
                        floatView.setVisibility(View.VISIBLE);
                        showToast(Leaf_screenrecord.this, getString(R.string.error) + " " + e.getMessage(), 2000);
                    }
                }
            }
        }
    }

    /**
     * Static, so it outlives any single service instance; it is non-null from a started capture
     * until stopScreenCapture, and both methods touch it only while holding lock.
     */
    private static ScreenEncoder recorder;
    private static final Object lock = new Object();

    /**
     * Both callbacks are empty, so start and stop events from the capture session cause no action
     * here.
     */
    private static final CaptureSession.SessionListener recorderListener = new CaptureSession.SessionListener() {
        @Override
        public void onStarted(CaptureSession task) {
        }

        @Override
        public void onStopped(CaptureSession task) {
        }
    };

    /**
     * Stops and drops the recorder under lock; with no capture running it does nothing, so a stop
     * after a failed start changes nothing.
     */
    private void stopScreenCapture() {
        synchronized (lock) {
            if (recorder != null) {
                recorder.stopRecording();
                recorder = null;
            }
        }
    }

    private void showSavedNotification(File videoFile) {
        // A small thumbnail built from the file path serves as both the large icon and the
        // expanded picture.
        Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(String.valueOf(videoFile), MediaStore.Images.Thumbnails.MINI_KIND);
        NotificationManager notifyManager;
        NotificationCompat.Builder builder;
        // Seconds since the epoch, reduced mod Integer.MAX_VALUE, give a new id each second, so
        // each saved file keeps its own notification: 1,700,000,123,456 ms gives 1,700,000,123,
        // which is below 2,147,483,647 and stays unchanged. Two saves within one second share an
        // id, and the later replaces the earlier.
        int notificationId = (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "ScreenRecord";
            notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence channelName = getString(R.string.app_is_running);
            String channelDescription = getString(R.string.screenrecord);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            mChannel.setDescription(channelDescription);
            mChannel.enableLights(true);
            mChannel.setLightColor(getColor(R.color.colorAccent));
            if (notifyManager != null) notifyManager.createNotificationChannel(mChannel);

            builder = new NotificationCompat.Builder(this, channelId)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setLargeIcon(bmThumbnail)
                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmThumbnail).setSummaryText(getString(R.string.tap_to_open)));
        } else {
            builder = new NotificationCompat.Builder(this, "ScreenRecord")
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setLargeIcon(bmThumbnail)
                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmThumbnail).setSummaryText(getString(R.string.tap_to_open)));
        }
        // The title is the first word of the rec_started string followed by the saved string;
        // rec_started must contain a space, because indexOf returns -1 otherwise and substring
        // then throws.
        builder.setContentTitle(getString(R.string.rec_started).substring(0, getString(R.string.rec_started).indexOf(' ')) + " " + getString(R.string.saved))
                .setContentText(videoFile.getName());

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        // From Android N the file is shared through the FileProvider authority with a read grant,
        // since handing a file URI to another app throws FileUriExposedException there; older
        // versions pass the file URI directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(this, "in.callelin.quanolin.fileProvider", videoFile);
        } else {
            uri = Uri.fromFile(videoFile);
        }
        intent.setDataAndType(uri, "video/*");
        // FLAG_UPDATE_CURRENT refreshes a matching PendingIntent, but intents for different files
        // differ in their data, so each notification opens its own video.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(contentIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(notificationId, builder.build());
        }
    }
}
