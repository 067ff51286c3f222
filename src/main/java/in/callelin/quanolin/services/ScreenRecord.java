/*
 * Records the screen in a foreground service, controlled by a draggable floating button drawn over
 * other apps and by buttons in an ongoing notification. onCreate builds the overlay; a
 * start-foreground intent to onStartCommand posts the notification and then obtains a
 * MediaProjection from the activity result held by AppDelegate. Start, stop, pause and resume run
 * as BackgroundTask subclasses that share the recording, paused and busy flags: busy drops any new
 * request while one runs, and recording decides between start and stop. Rec method 0 records
 * through MediaRecorder, optionally muxed at stop with separately captured internal audio; any
 * other method goes through ScreenEncoder. The static instance lets notification receivers and the
 * shake listener reach the live service.
 */
package in.callelin.quanolin.services;

import android.annotation.SuppressLint;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.capture.home.CaptureMode;
import app.capture.home.ShakeDetector;


import encoder.AudioCapture;
import encoder.CaptureSession;
import encoder.ScreenEncoder;
import encoder.VirtualDisplayEncoder;

import android.util.Log;

import in.callelin.quanolin.AppDelegate;
import in.callelin.quanolin.MainActivity;
import in.callelin.quanolin.PlayActivity;
import in.callelin.quanolin.R;

import androidx.appcompat.content.res.AppCompatResources;

import app.quanolin.ApiClient;
import app.quanolin.AudioRecorder;
import app.quanolin.BackgroundTask;
import app.quanolin.DialogUtils;
import app.quanolin.MediaStorage;
import app.quanolin.VideoMuxer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

public class ScreenRecord extends Service {
    /**
     * Maps each Surface rotation constant to a degree value; it is filled once in the static block
     * below and read by StartAction when it sets the recorder's orientation hint.
     */
    private static final SparseIntArray rotationMap = new SparseIntArray();

    static {
        rotationMap.append(Surface.ROTATION_0, 90);
        rotationMap.append(Surface.ROTATION_90, 0);
        rotationMap.append(Surface.ROTATION_180, 270);
        rotationMap.append(Surface.ROTATION_270, 180);
    }

    /**
     * The foreground notification and every later notify() that changes its buttons share this id,
     * so each update replaces the ongoing notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 745;
    /**
     * onStartCommand compares incoming actions with these two strings; the close-button receiver
     * also sets the stop one on the intent it receives.
     */
    private static final String CUSTOM_START_FOREGROUND = "in.callelin.quanolin.action.startforeground";
    private static final String CUSTOM_STOP_FOREGROUND = "in.callelin.quanolin.action.stopforeground";

    /**
     * Set in onCreate and cleared first thing in onDestroy. Receivers, the shake listener and each
     * action's onPostExecute check it, so they skip work, notification updates in particular, once
     * the service is going away.
     */
    private static ScreenRecord instance;
    /**
     * Main-thread handler; startForegroundNotification posts projectionStarter through it so the
     * projection is requested after startForeground has returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only logError uses this client, to post failure reports.
     */
    private final ApiClient analytics = new ApiClient(null);
    CardView cardView;
    WindowManager.LayoutParams overlayParams;
    /**
     * Side length applied to the card's width and height and used to derive its corner radius.
     */
    int overlaySize;
    NotificationManagerCompat notificationManager;
    MediaRecorder mediaRecorder;
    MediaProjectionManager projectionManager;
    DisplayMetrics displayMetrics;
    int screenWidth;
    int screenHeight;
    int screenDensity;
    /**
     * Set by StartAction and cleared by StopAction, each only when its work succeeds;
     * toggleRecording reads it to choose between starting and stopping.
     */
    boolean recording;
    /**
     * Set by PauseAction and cleared by ResumeAction; togglePause and the notification pause
     * button read it to choose between the two.
     */
    boolean paused;
    /**
     * Raised in each action's onPreExecute and lowered in its onPostExecute; every entry point
     * ignores requests while it is true, so at most one action runs at a time through them.
     */
    boolean busy = false;
    private ProgressBar progressBar;
    private AppCompatImageView sourceIcon;
    private ImageView pauseButton;
    private Bitmap startIconBitmap;
    private Bitmap logoBitmap;
    private PendingIntent contentIntent;
    private RemoteViews notificationView;
    private VirtualDisplay virtualDisplay;
    private MediaProjection mediaProjection;
    private WindowManager windowManager;
    private View overlayView;
    private MediaStorage storage;
    private File audioFile;
    private File videoFile;
    private AudioRecorder audioRecorder;
    /**
     * Created by StartAction for every rec method other than 0 and set back to null after a
     * successful stop.
     */
    private static ScreenEncoder liveRecorder;
    /**
     * Both callbacks are empty; this listener is only handed to VirtualDisplayEncoder and
     * AudioCapture.
     */
    private static final CaptureSession.SessionListener sessionListener = new CaptureSession.SessionListener() {
        @Override
        public void onStarted(CaptureSession session) {

        }

        @Override
        public void onStopped(CaptureSession session) {

        }
    };

    /**
     * One object of each action is built with the service and reused for every toggle.
     * StartAction's constructor runs here, during field initialisation and before onCreate, so its
     * profile values are read once per service.
     */
    private final StartAction startAction = new StartAction();
    private final StopAction stopAction = new StopAction();
    private final PauseAction pauseAction = new PauseAction();
    private final ResumeAction resumeAction = new ResumeAction();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressLint({"ForegroundServiceType", "InflateParams"})
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Read once here; later changes to the icon-size setting take effect only after the
        // service is recreated.
        overlaySize = AppDelegate.getIconSize();


        storage = new MediaStorage(this);
        notificationManager = NotificationManagerCompat.from(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        displayMetrics = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        // Real metrics and real size include the system bar areas, so the recording dimensions
        // cover the whole physical display, not just the app-usable area.
        display.getRealMetrics(displayMetrics);
        Point size = new Point();
        display.getRealSize(size);
        // These three values feed MediaRecorder's video size, the virtual display and the error
        // reports.
        screenDensity = displayMetrics.densityDpi;
        screenWidth = size.x;
        screenHeight = size.y;

        LayoutInflater inflater = LayoutInflater.from(this);
        // No parent is given because the view becomes the root of its own window; its window
        // layout comes from overlayParams when it is added below.
        overlayView = inflater.inflate(R.layout.service_record, null, false);

        cardView = overlayView.findViewById(R.id.cardView);
        sourceIcon = overlayView.findViewById(R.id.source);
        pauseButton = overlayView.findViewById(R.id.pauseBtn);
        progressBar = overlayView.findViewById(R.id.progressBar);

        ImageView dragButton = overlayView.findViewById(R.id.dragBtn);


        Glide.with(this).load(AppCompatResources.getDrawable(this, R.drawable.drag)).into(dragButton);
        Glide.with(this).load(AppCompatResources.getDrawable(this, R.drawable.pause)).into(pauseButton);
        Glide.with(this).load(AppCompatResources.getDrawable(this, R.drawable.ic_record)).into(sourceIcon);

        // Square style gives a corner radius of a tenth of the side, e.g. 120 gives 12; otherwise
        // half the side, 60, turns the card into a circle.
        if (AppDelegate.isSquare()) {
            cardView.setRadius(overlaySize * 0.1f);
        } else {
            cardView.setRadius(overlaySize / 2f);
        }

        ViewGroup.LayoutParams params = cardView.getLayoutParams();
        // The existing LayoutParams object of the card is changed in place, so no setLayoutParams
        // call is needed before the view is attached.
        params.width = params.height = overlaySize;

        // TYPE_APPLICATION_OVERLAY is the overlay window type from Android 8.0 on; older versions
        // use TYPE_SYSTEM_ALERT. FLAG_NOT_FOCUSABLE lets keys and input focus stay with the app
        // underneath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            overlayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            overlayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }

        // x and y are offsets from the gravity edge, so starting at 0 puts the button right in
        // that corner.
        overlayParams.gravity = DialogUtils.getInstance().getGravity();
        overlayParams.x = 0;
        overlayParams.y = 0;

        windowManager.addView(overlayView, overlayParams);

        overlayView.findViewById(R.id.cardView).setOnTouchListener(new View.OnTouchListener() {
            // This is the same object as overlayParams, so positions changed by dragging persist
            // and are shared with the drag-handle listener below.
            private WindowManager.LayoutParams layoutParams = ScreenRecord.this.overlayParams;
            private int startX;
            private int startY;
            private float touchX;
            private float touchY;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Window position and raw screen coordinates of the finger are captured on
                        // touch-down. Raw coordinates are needed because the view itself moves
                        // with the finger, so view-relative coordinates would keep shifting.
                        startX = layoutParams.x;
                        startY = layoutParams.y;
                        touchX = event.getRawX();
                        touchY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // New position is the start position plus finger travel: start x 40 with
                        // the finger going from 300 to 350 gives x 90.
                        layoutParams.x = startX + (int) (event.getRawX() - touchX);
                        layoutParams.y = startY + (int) (event.getRawY() - touchY);

                        windowManager.updateViewLayout(overlayView, layoutParams);
                        break;
                    case MotionEvent.ACTION_UP:
                        // The delta is measured from the touch-down point, not the path, so a drag
                        // that ends within 10 px of where it began also counts as a tap: dx 6 and
                        // dy -3 toggle; dx 25 only moves the button.
                        int deltaX = (int) (event.getRawX() - touchX);
                        int deltaY = (int) (event.getRawY() - touchY);

                        // A short tap toggles recording
                        if (Math.abs(deltaX) < 10 && Math.abs(deltaY) < 10) {
                            toggleRecording();
                        }
                        return true;
                }
                return false;
            }
        });

        // togglePause ignores the tap unless a recording is running and no action is in progress.
        pauseButton.setOnClickListener(view -> {
            togglePause();
        });

        // With the handlebars setting a separate handle is shown; it moves the overlay the same
        // way but its release never toggles recording.
        if (AppDelegate.isHandlebars()) {
            dragButton.setVisibility(View.VISIBLE);
            dragButton.setOnTouchListener(new View.OnTouchListener() {
                private WindowManager.LayoutParams layoutParams = ScreenRecord.this.overlayParams;
                private int startX;
                private int startY;
                private float touchX;
                private float touchY;

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startX = layoutParams.x;
                            startY = layoutParams.y;
                            touchX = event.getRawX();
                            touchY = event.getRawY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            layoutParams.x = startX + (int) (event.getRawX() - touchX);
                            layoutParams.y = startY + (int) (event.getRawY() - touchY);

                            windowManager.updateViewLayout(overlayView, layoutParams);
                            break;
                        case MotionEvent.ACTION_UP:
                            event.getRawX();
                            event.getRawY();

                            return true;
                    }
                    return false;
                }
            });

        }

        // Registers only when the shake setting is on; onDestroy unregisters it.
        startShakeDetection();
    }

    @Override
    public void onDestroy() {
        // Cleared before anything else so receivers and the shake listener stop acting on this
        // service, and so onPostExecute calls made during shutdown skip updating the ongoing
        // notification.
        instance = null;
        CountDownLatch latch = new CountDownLatch(2);

        if (overlayView != null) {
            // The overlay is removed before the final stop below, so that stop's onPostExecute
            // changes a view that is no longer on screen.
            windowManager.removeView(overlayView);
        }

        // busy without recording means a start is in progress; busy while recording means a stop
        // or a pause/resume is in progress. The matching action is told to cancel.
        if (busy && !recording) {
            startAction.cancel();
        }

        if (busy && recording) {
            stopAction.cancel();
        }

        latch.countDown();

        // An active recording is finalised with a new StopAction so the file is still saved. It
        // runs here, before the recorder and the projection are released below.
        if (recording) {
            StopAction finalStop = new StopAction();
            // doInBackground and onPostExecute are called directly on this thread rather than
            // through execute, so the file is finished before onDestroy continues; because
            // instance is already null, onPostExecute skips the ongoing-notification update but
            // still shows the saved toast and notification.
            finalStop.doInBackground();
            finalStop.onPostExecute();
        }
        latch.countDown();

        // The virtual display is released before the projection is stopped; after a MediaRecorder
        // stop, mediaRecorder is already null, so the release check after this finds nothing to
        // release.
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }

        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }


        if (mediaRecorder != null) {
            mediaRecorder.release();
        }

        if (ShakeDetector.isRegistered()) {
            ShakeDetector.unregister();
        }

        // Both bitmaps are created in startForegroundNotification, so they stay null if the
        // service never went to the foreground.
        if (logoBitmap != null && !logoBitmap.isRecycled()) {
            logoBitmap.recycle();
        }

        if (startIconBitmap != null && !startIconBitmap.isRecycled()) {
            startIconBitmap.recycle();
        }

        // Every shutdown path sends this stopBroadcast with type RECORD, so listeners learn the
        // record mode has ended.
        sendBroadcast(new Intent().putExtra("type", CaptureMode.RECORD).setAction("stopBroadcast"));

        try {
            // Both countDown calls above have already run on this thread, so this await returns at
            // once.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what the system delivers when it recreates a START_STICKY service; that
        // case shuts down the same way as the explicit stop action.
        if (intent != null) {
            if (Objects.equals(intent.getAction(), CUSTOM_START_FOREGROUND)) {
                sendBroadcast(new Intent().putExtra("type", CaptureMode.RECORD).setAction("startBroadcast"));
                startForegroundNotification();

            } else if (Objects.equals(intent.getAction(), CUSTOM_STOP_FOREGROUND)) {
                sendBroadcast(new Intent().putExtra("type", CaptureMode.RECORD).setAction("stopBroadcast"));
                stopForeground(true);
                stopSelf();
            }
        } else {
            sendBroadcast(new Intent().putExtra("type", CaptureMode.RECORD).setAction("stopBroadcast"));
            stopForeground(true);
            stopSelf();
        }
        // Actions other than the two handled ones do nothing but still get START_STICKY.
        return START_STICKY;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void startForegroundNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("in.callelin.quanolin.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Tapping the notification body opens MainActivity in a fresh task.
        contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
        int notificationLayoutId;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notificationLayoutId = R.layout.item_notification_48dp;
        } else {
            notificationLayoutId = R.layout.item_notification;
        }

        notificationView = new RemoteViews(getPackageName(), notificationLayoutId);

        // Scaled to 90×90 px and kept in a field so onDestroy can recycle it.
        startIconBitmap = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(getResources(), R.drawable.start_rec), 90, 90, false);
        notificationView.setImageViewBitmap(R.id.img, startIconBitmap);
        // The three button PendingIntents share request code 0 but target different receiver
        // classes, so they remain separate PendingIntents rather than replacing each other.
        PendingIntent closeIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, NotificationCloseButtonHandler.class), PendingIntent.FLAG_MUTABLE);
        notificationView.setOnClickPendingIntent(R.id.closeBtn, closeIntent);
        PendingIntent stopIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, NotificationStopButtonHandler.class), PendingIntent.FLAG_MUTABLE);
        notificationView.setOnClickPendingIntent(R.id.stopBtn, stopIntent);
        PendingIntent pauseIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, NotificationPauseButtonHandler.class), PendingIntent.FLAG_MUTABLE);
        notificationView.setOnClickPendingIntent(R.id.pauseBtn, pauseIntent);
        // Stop and pause stay hidden until StartAction succeeds and reveals them; StopAction hides
        // them again.
        notificationView.setViewVisibility(R.id.stopBtn, View.GONE);
        notificationView.setViewVisibility(R.id.pauseBtn, View.GONE);
        logoBitmap = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(getResources(), R.drawable.quanolin_logo), 128, 128, false);

        // Android 11 and later declare both media projection and microphone service types, Android
        // 10 only media projection, and older versions use the overload that has no type argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }

        handler.post(projectionStarter);
    }

    /**
     * Builds the projection from the result AppDelegate holds; missing result data, no
     * MediaProjectionManager or a null projection each stop the service with the same broadcast,
     * teardown and toast.
     */
    private final Runnable projectionStarter = new Runnable() {
        @Override
        public void run() {
            projectionManager = ContextCompat.getSystemService(ScreenRecord.this, MediaProjectionManager.class);
            ActivityResult result = AppDelegate.getResultLauncher();

            if (result.getData() == null || projectionManager == null) {
                sendBroadcast(new Intent().putExtra("type", CaptureMode.RECORD).setAction("stopBroadcast"));
                stopForeground(true);
                stopSelf();
                Toast.makeText(ScreenRecord.this, getString(R.string.no_media_projection), Toast.LENGTH_LONG).show();

                return;
            }

            mediaProjection = projectionManager.getMediaProjection(result.getResultCode(), result.getData());

            if (mediaProjection == null) {
                sendBroadcast(new Intent().putExtra("type", CaptureMode.RECORD).setAction("stopBroadcast"));
                stopForeground(true);
                stopSelf();

                Toast.makeText(ScreenRecord.this, getString(R.string.no_media_projection), Toast.LENGTH_LONG).show();
                return;
            }
            // Android 14 refuses a virtual display of a projection that has no callback.
            mediaProjection.registerCallback(new MediaProjection.Callback() {
            }, null);
            // The overlay pause button stays hidden until a recording starts.
            pauseButton.setVisibility(View.GONE);
        }
    };

    /**
     * Resumes the recorder of whichever rec method is set. MediaRecorder.resume exists only from
     * Android 7.0; on older versions doInBackground returns early without clearing paused.
     */
    private class ResumeAction extends BackgroundTask {
        boolean succeeded = false;

        @Override
        public void doInBackground() {
            try {
                if (AppDelegate.getRecMethod() == 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        mediaRecorder.resume();
                    } else {
                        return;
                    }
                } else {
                    liveRecorder.resumeRecording();
                }

                paused = false;

                // succeeded is set only on this path or in the catch block; onPostExecute shows
                // the fail toast when it is false.
                succeeded = true;
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                succeeded = false;
                logError(Log.getStackTraceString(e), "resume", 0, 0);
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
                Glide.with(ScreenRecord.this).load(AppCompatResources.getDrawable(ScreenRecord.this, R.drawable.pause)).into(pauseButton);
                // Overlay alpha is 0.2 while a recording runs and 1 while paused or idle.
                overlayView.setAlpha(0.2f);
            } else {
                Toast.makeText(ScreenRecord.this, getString(R.string.fail_to_resume), Toast.LENGTH_SHORT).show();
            }
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onPreExecute() {
            // With the hide-button setting the overlay stays out of view while recording runs:
            // PauseAction shows it and this action hides it again.
            busy = true;

            progressBar.setVisibility(View.VISIBLE);
            if (AppDelegate.isHideBtn()) {
                overlayView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Pauses the active recorder. On Android versions before 7.0 the MediaRecorder path returns
     * before setting paused, so paused stays false and togglePause keeps choosing pause.
     */
    private class PauseAction extends BackgroundTask {
        boolean succeeded = false;

        @Override
        public void doInBackground() {
            try {
                if (AppDelegate.getRecMethod() == 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        mediaRecorder.pause();
                    } else {
                        return;
                    }
                } else {
                    liveRecorder.pauseRecording();
                }

                paused = true;
                // The task keeps busy raised for another 500 ms after the pause, so toggles
                // arriving in that window are dropped.
                Thread.sleep(500);
                succeeded = true;
            } catch (Exception e) {
                e.printStackTrace();
                succeeded = false;
                FirebaseCrashlytics.getInstance().recordException(e);
                logError(Log.getStackTraceString(e), "pause", 0, 0);
            }
        }

        @Override
        public void onPostExecute() {
            busy = false;

            progressBar.setVisibility(View.INVISIBLE);

            if (succeeded) {
                if (instance != null) {
                    notificationView.setImageViewResource(R.id.pauseBtn, R.drawable.ic_play);
                    notificationManager.notify(NOTIFICATION_ID, buildNotification());
                }
                Glide.with(ScreenRecord.this).load(AppCompatResources.getDrawable(ScreenRecord.this, R.drawable.play)).into(pauseButton);
                overlayView.setAlpha(1f);
            } else {
                Toast.makeText(ScreenRecord.this, getString(R.string.fail_to_pause), Toast.LENGTH_SHORT).show();
            }
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onPreExecute() {
            busy = true;

            progressBar.setVisibility(View.VISIBLE);
            if (AppDelegate.isHideBtn()) {
                overlayView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Finishes the recording and leaves outputFile pointing at the saved file. MediaRecorder with
     * internal audio stops both recorders, muxes temp.mp4 and temp.mp3 into a new Rec_ file and
     * deletes the temps; the other MediaRecorder case keeps videoFile, and the live path stops
     * ScreenEncoder and keeps videoFile.
     */
    private class StopAction extends BackgroundTask {
        boolean succeeded = false;
        File outputFile;

        @Override
        public void doInBackground() {
            try {

                if (AppDelegate.getRecMethod() == 0) {
                    mediaRecorder.stop();

                    if (AppDelegate.isInternalAudio() && !AppDelegate.isMuteAudio()) {
                        audioRecorder.stop();
                        @SuppressLint("SimpleDateFormat")
                        SimpleDateFormat dateFormat = new SimpleDateFormat(DialogUtils.getInstance().getDateFormatPattern(), Locale.US);
                        File file = new File(storage.getDirectoryPath(MediaStorage.StorageDir.REC), "Rec_" + dateFormat.format(new Date()) + ".mp4");

                        new VideoMuxer(
                                file.getAbsolutePath(),
                                videoFile.getAbsolutePath(),
                                audioFile.getAbsolutePath()
                        ).mux();

                        // The temp files are deleted only after mux returns; an exception in mux
                        // skips the deletion and leaves succeeded false.
                        videoFile.delete();
                        audioFile.delete();

                        outputFile = file;
                    } else {
                        outputFile = videoFile;
                    }

                    mediaRecorder.release();
                    // Nulled so onDestroy's release check does not release the recorder a second
                    // time.
                    mediaRecorder = null;

                    virtualDisplay.release();
                } else {
                    liveRecorder.stopRecording();
                    liveRecorder = null;
                    outputFile = videoFile;
                }

                // recording is cleared only when everything above succeeded; a failed stop leaves
                // it true, so the next tap tries to stop again.
                recording = false;

                succeeded = true;
            } catch (Exception e) {
                e.printStackTrace();
                succeeded = false;
                FirebaseCrashlytics.getInstance().recordException(e);
                logError(Log.getStackTraceString(e), "stop", 0, 0);
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onPostExecute() {
            busy = false;

            progressBar.setVisibility(View.INVISIBLE);

            // The record icon, full alpha and visibility are restored whether or not the stop
            // succeeded.
            Glide.with(ScreenRecord.this).load(AppCompatResources.getDrawable(ScreenRecord.this, R.drawable.ic_record)).into(sourceIcon);

            overlayView.setAlpha(1f);

            if (AppDelegate.isHideBtn()) {
                overlayView.setVisibility(View.VISIBLE);
            }

            if (succeeded) {

                // The saved notification appears only with the notification setting on and an
                // output file set.
                if (AppDelegate.isNoti() && outputFile != null) {
                    showSavedNotification(outputFile);
                }

                pauseButton.setVisibility(View.GONE);


                // Skipped when called from onDestroy, where instance is already null and the
                // ongoing notification is being removed.
                if (instance != null) {
                    notificationView.setViewVisibility(R.id.pauseBtn, View.GONE);
                    notificationView.setViewVisibility(R.id.stopBtn, View.GONE);
                    notificationManager.notify(NOTIFICATION_ID, buildNotification());
                }
                Toast.makeText(ScreenRecord.this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
            } else {

                Toast.makeText(ScreenRecord.this, getString(R.string.fail_stop_service), Toast.LENGTH_SHORT).show();
            }
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onPreExecute() {
            busy = true;
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds the encoder settings from CamcorderProfile QUALITY_HIGH, the high-quality profile of
     * the first back-facing camera; MediaRecorder uses its video bit rate and frame rate and, when
     * it records the mic, its audio settings.
     */
    private class StartAction extends BackgroundTask {
        CamcorderProfile profile;
        int videoBitRate;
        int videoFrameRate;
        int videoCodec;
        int audioCodec;
        int audioSampleRate;
        int audioBitRate;
        int audioChannels;
        boolean succeeded = false;

        private StartAction() {
            profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            videoBitRate = profile.videoBitRate;
            videoFrameRate = profile.videoFrameRate;
            videoCodec = profile.videoCodec;
            audioCodec = profile.audioCodec;
            audioSampleRate = profile.audioSampleRate;
            audioBitRate = profile.audioBitRate;
            audioChannels = profile.audioChannels;
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void doInBackground() {
            try {
                // MediaRecorder needs its sources set before the output format, and the encoders
                // after the format; both branches keep that order.
                if (AppDelegate.getRecMethod() == 0) {
                    mediaRecorder = new MediaRecorder();

                    // MediaRecorder records the mic only when audio is not muted and internal
                    // audio is off; with internal audio, sound goes through AudioRecorder into a
                    // separate file that StopAction muxes in.
                    if (!AppDelegate.isMuteAudio() && !AppDelegate.isInternalAudio()) {
                        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        // The recorded frame size equals the real screen size, e.g. 1080×2400
                        // gives a 1080×2400 video.
                        mediaRecorder.setVideoSize(screenWidth, screenHeight);
                        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                        mediaRecorder.setAudioChannels(audioChannels);
                        mediaRecorder.setAudioSamplingRate(audioSampleRate);
                        mediaRecorder.setAudioEncodingBitRate(audioBitRate);
                    } else {
                        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        mediaRecorder.setVideoSize(screenWidth, screenHeight);
                        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                    }

                    mediaRecorder.setVideoEncodingBitRate(videoBitRate);
                    mediaRecorder.setVideoFrameRate(videoFrameRate);
                    // createVideoFile also stores the file in videoFile, which StopAction reads to
                    // find the recording.
                    mediaRecorder.setOutputFile(String.valueOf(createVideoFile()));
                    final int rotation = windowManager.getDefaultDisplay().getRotation();
                    final int orientation = rotationMap.get(rotation + 90);
                    mediaRecorder.setOrientationHint(orientation);
                    // With VideoSource.SURFACE the recorder's input surface exists only after
                    // prepare, so prepare must come before createVirtualDisplay asks for it.
                    mediaRecorder.prepare();

                    // The virtual display renders the screen at full size and density into the
                    // recorder's input surface; AUTO_MIRROR makes it mirror the default display.
                    virtualDisplay = mediaProjection.createVirtualDisplay("ScreenRecord",
                            screenWidth, screenHeight, screenDensity,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                            mediaRecorder.getSurface(), null, null);


                    if (AppDelegate.isInternalAudio() && !AppDelegate.isMuteAudio()) {
                        // Internal audio is captured from the same projection into temp.mp3 and
                        // starts just before the video recorder.
                        audioRecorder = new AudioRecorder(String.valueOf(createAudioFile()), mediaProjection, AppDelegate.isExternalAudio());
                        audioRecorder.start();
                    }

                    mediaRecorder.start();

                } else {
                    // The live path sizes the capture from displayMetrics, filled by
                    // getRealMetrics, and adds an audio source whenever audio is not muted,
                    // regardless of the internal-audio setting.
                    liveRecorder = new ScreenEncoder(String.valueOf(createVideoFile()));
                    new VirtualDisplayEncoder(liveRecorder, sessionListener, mediaProjection, displayMetrics.widthPixels, displayMetrics.heightPixels, screenDensity);

                    if (!AppDelegate.isMuteAudio()) {
                        new AudioCapture(liveRecorder, sessionListener);
                    }
                    liveRecorder.prepare();
                    liveRecorder.startRecording();
                }

                recording = true;
                // As in PauseAction, busy stays raised for 500 ms after a successful start before
                // taps are accepted again.
                Thread.sleep(500);

                succeeded = true;
            } catch (Exception e) {
                e.printStackTrace();
                succeeded = false;
                FirebaseCrashlytics.getInstance().recordException(e);
                // Start failures send the profile's frame height and width as the camera fields;
                // the other actions send 0 for both.
                logError(Log.getStackTraceString(e), "start", profile.videoFrameHeight, profile.videoFrameWidth);
            }
        }

        @Override
        public void onPostExecute() {
            busy = false;

            progressBar.setVisibility(View.INVISIBLE);

            if (succeeded) {
                Glide.with(ScreenRecord.this).load(AppCompatResources.getDrawable(ScreenRecord.this, R.drawable.pause)).into(pauseButton);
                Glide.with(ScreenRecord.this).load(AppCompatResources.getDrawable(ScreenRecord.this, R.drawable.ic_record_stop)).into(sourceIcon);
                overlayView.setAlpha(0.2f);
                // Pause is offered for rec method 1, or for MediaRecorder on Android 7.0+ without
                // internal audio; pause and resume act on mediaRecorder and liveRecorder only,
                // never on audioRecorder, so with internal audio only stop is shown.
                if (AppDelegate.getRecMethod() == 1 || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !AppDelegate.isInternalAudio())) {
                    pauseButton.setVisibility(View.VISIBLE);
                    if (instance != null) {
                        notificationView.setViewVisibility(R.id.stopBtn, View.VISIBLE);
                        notificationView.setViewVisibility(R.id.pauseBtn, View.VISIBLE);
                        notificationView.setImageViewResource(R.id.pauseBtn, R.drawable.ic_pause);
                        notificationManager.notify(NOTIFICATION_ID, buildNotification());
                    }
                } else if (instance != null) {
                    notificationView.setViewVisibility(R.id.stopBtn, View.VISIBLE);
                    notificationManager.notify(NOTIFICATION_ID, buildNotification());
                }
                if (AppDelegate.isHideBtn()) {
                    overlayView.setVisibility(View.INVISIBLE);
                }
            } else {

                Toast.makeText(ScreenRecord.this, getString(R.string.fail_start_service), Toast.LENGTH_SHORT).show();
            }
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onPreExecute() {
            busy = true;
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Priority setting 0 picks the normal channel with default importance and PRIORITY_HIGH;
     * anything else picks the high channel with IMPORTANCE_HIGH and PRIORITY_MAX. The channel is
     * created only when it does not exist yet; channel importance applies on Android 8.0+, the
     * priority field on older versions.
     */
    private Notification buildNotification() {
        String CHANNEL_ID;
        if (AppDelegate.getBgPriority() == 0) {
            CHANNEL_ID = "screenrecordChannelNormal";
        } else {
            CHANNEL_ID = "screenrecordChannelHigh";
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int notificationImportance = AppDelegate.getBgPriority() == 0
                    ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_HIGH;

            String channelName = getString(R.string.screenrecord) + " " + ((AppDelegate.getBgPriority() == 0) ? "(Normal)" : "(High)");
            String description = getString(R.string.capture_record);

            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channelName, notificationImportance);

            notificationChannel.setDescription(description);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(getColor(R.color.colorAccent));
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        int notificationPriority = AppDelegate.getBgPriority() == 0
                ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_MAX;

        // The same RemoteViews serve as both collapsed and expanded content, so one
        // setViewVisibility call updates both; FOREGROUND_SERVICE_IMMEDIATE shows the notification
        // without the delay Android 12 can add for foreground services.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setPriority(notificationPriority)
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
                .setOngoing(true);

        Notification notification = builder.build();
        // Added to the flags the builder set, such as the ongoing one.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        return notification;
    }

    /**
     * Entry point for the overlay tap; requests made while an action is running are dropped rather
     * than queued.
     */
    private void toggleRecording() {
        if (busy) {
            return;
        }

        // If we are currently recording, stop
        if (recording) {
            stopAction.execute();
        } else {
            startAction.execute();
        }
    }

    /**
     * Does nothing unless a recording is running and no action is in progress.
     */
    private void togglePause() {
        if (!recording || busy) {
            return;
        }

        if (paused) {
            resumeAction.execute();

        } else {
            pauseAction.execute();
        }
    }

    /**
     * Reaches the running service through the static instance; it does nothing when the service is
     * gone, no recording is active or another action is running.
     */
    public static class NotificationPauseButtonHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (instance == null) {
                return;
            }

            if (instance.recording && !instance.busy) {
                if (instance.paused) {
                    instance.resumeAction.execute();
                } else {
                    instance.pauseAction.execute();
                }
                DialogUtils.getInstance().closeSystemDialogs(context);
            }
        }
    }

    /**
     * Stops through the same StopAction object as the overlay, with the same recording and busy
     * guards.
     */
    public static class NotificationStopButtonHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (instance == null) {
                return;
            }

            if (instance.recording && !instance.busy) {
                instance.stopAction.execute();
                DialogUtils.getInstance().closeSystemDialogs(context);
            }
        }
    }

    /**
     * Sends the stop broadcast and stops the service; onDestroy then finalises any active
     * recording and removes the overlay.
     */
    public static class NotificationCloseButtonHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.sendBroadcast(new Intent().putExtra("type", CaptureMode.RECORD).setAction("stopBroadcast"));

            if (instance != null) {
                DialogUtils.getInstance().closeSystemDialogs(context);
                intent.setAction(CUSTOM_STOP_FOREGROUND);
            }
            context.stopService(new Intent(context, ScreenRecord.class));
        }
    }

    /**
     * Builds a flat string map of device maker, model, SDK level, failed action, rec method,
     * camera and screen dimensions, the stack trace and app version, and posts it to the LOG
     * endpoint.
     */
    private void logError(String error, String type, int height, int width) {
        String device = Build.MANUFACTURER;
        String model = Build.MODEL;
        String version = String.valueOf(Build.VERSION.SDK_INT);

        Map<String, String> param = new HashMap<>();
        param.put("device", device);
        param.put("model", model);
        param.put("version", version);
        param.put("type", type);
        param.put("method", String.valueOf(AppDelegate.getRecMethod()));
        param.put("cam_height", String.valueOf(height));
        param.put("cam_width", String.valueOf(width));
        param.put("height", String.valueOf(screenHeight));
        param.put("width", String.valueOf(screenWidth));
        param.put("error", error);
        param.put("app_version", "3.6");

        analytics.post(ApiClient.Endpoint.LOG, param);
    }

    /**
     * MediaRecorder with internal audio writes to temp.mp4 in the external cache, deleting any
     * leftover first, because StopAction muxes it into the final file; every other case writes
     * straight to a Rec_<date>.mp4 in the REC directory. The chosen file is also stored in
     * videoFile.
     */
    private File createVideoFile() {
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat dateFormat = new SimpleDateFormat(DialogUtils.getInstance().getDateFormatPattern(), Locale.US);

        if (AppDelegate.isInternalAudio() && !AppDelegate.isMuteAudio() && AppDelegate.getRecMethod() == 0) {
            File file = new File(getExternalCacheDir(), "temp.mp4");
            if (file.exists()) {
                file.delete();
            }
            videoFile = file;
            return file;
        }

        videoFile = new File(storage.getDirectoryPath(MediaStorage.StorageDir.REC), "Rec_" + dateFormat.format(new Date()) + ".mp4");
        return videoFile;
    }

    /**
     * Same rule as createVideoFile: temp.mp3 in the external cache for MediaRecorder with internal
     * audio, otherwise an Aud_<date>.mp3 in the REC directory; the file is also stored in
     * audioFile.
     */
    private File createAudioFile() {
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat dateFormat = new SimpleDateFormat(DialogUtils.getInstance().getDateFormatPattern(), Locale.US);

        if (AppDelegate.isInternalAudio() && !AppDelegate.isMuteAudio() && AppDelegate.getRecMethod() == 0) {
            File file = new File(getExternalCacheDir(), "temp.mp3");
            if (file.exists()) {
                file.delete();
            }
            audioFile = file;
            return file;
        }

        audioFile = new File(storage.getDirectoryPath(MediaStorage.StorageDir.REC), "Aud_" + dateFormat.format(new Date()) + ".mp3");
        return audioFile;
    }

    private void startShakeDetection() {
        if (!AppDelegate.isShake()) return;

        ShakeDetector.register(this, new ShakeDetector.ShakeListener() {
            @Override
            public void onShake(float intensity) {
                // A shake stops an active recording under the same guards as the notification stop
                // button; onAcceleration is ignored.
                if (instance != null && !busy && recording) {
                    stopAction.execute();
                }
            }

            @Override
            public void onAcceleration(float x, float y, float z) {
            }
        });
    }

    /**
     * True from onCreate until the start of onDestroy.
     */
    public static boolean isRunning() {
        return instance != null;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void showSavedNotification(File file) {
        String CHANNEL_ID = "screenrecordChannelNormal";
        // createVideoThumbnail returns null when no frame can be read, which is why the recycle
        // below checks for null.
        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(String.valueOf(file), MediaStore.Video.Thumbnails.MINI_KIND);
        // Notification id is whole seconds of the current time, reduced modulo Integer.MAX_VALUE:
        // 2,147,483,650 seconds gives 3. Two saves within the same second share an id, so the
        // second notification replaces the first.
        int id = (int) (new Date().getTime() / 1000 % Integer.MAX_VALUE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_NAME;
            String DESC;
            CHANNEL_NAME = getString(R.string.screenrecord) + " (Normal)";
            DESC = getString(R.string.capture_record);

            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(DESC);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(getColor(R.color.colorAccent));
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // Auto-cancel removes the notification when tapped; the thumbnail serves as both the large
        // icon and the expanded picture.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_logo)
                .setLargeIcon(thumb)
                .setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(thumb)
                        .setSummaryText(getString(R.string.tap_to_open)))
                .setContentTitle(getString(R.string.saved))
                .setContentText(file.getName());

        Intent intent = new Intent(this, PlayActivity.class);
        intent.putExtra("path", file.getPath());
        intent.putExtra("is_photo", false);
        // Request code per notification, so older notifications keep opening their own file
        PendingIntent contentIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(contentIntent);
        if (notificationManager != null) {
            notificationManager.notify(id, builder.build());
        }
        if (thumb != null && !thumb.isRecycled()) {
            thumb.recycle();
        }
    }
}
