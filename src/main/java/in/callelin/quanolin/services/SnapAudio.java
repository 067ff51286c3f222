/*
 * Keeps a foreground service running with a draggable floating button drawn over other apps, and a
 * tap on that button starts or stops an audio recording saved to the app's audio directory. The
 * start action puts up an ongoing notification and then, on the main thread, turns a stored
 * activity result into a media projection, shutting the service down if none can be made. Taps go
 * through toggleRecording to MicRecorder, which starts either a projection-based AudioRecorder or
 * a microphone MediaRecorder, or to ProjectionRecorder, which stops whichever one was started.
 * Both tasks share the busy and recording flags, the recorder fields and outputFile. A static
 * instance lets the notification buttons' receivers and the shake listener reach the live service,
 * and onDestroy clears it before finishing any recording still running.
 */
package in.callelin.quanolin.services;

import static android.app.NotificationManager.IMPORTANCE_DEFAULT;
import static android.app.NotificationManager.IMPORTANCE_HIGH;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
import static android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
import static android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

import android.app.Notification;
import android.app.NotificationChannel;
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
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import in.callelin.quanolin.R;

import app.capture.home.CaptureMode;
import app.capture.home.ShakeDetector;
import app.quanolin.AudioRecorder;
import app.quanolin.BackgroundTask;
import app.quanolin.DialogUtils;
import app.quanolin.MediaStorage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

public class SnapAudio extends Service {
    View floatingView;
    WindowManager.LayoutParams layoutParams;
    AppCompatImageView sourceIcon;
    ProgressBar progressBar;
    /**
     * Bound to the main looper, so projectionSetupTask posted here runs on the UI thread.
     */
    final private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * iconSize sets both the card's width and height and its corner radius.
     */
    int iconSize, screenWidth, screenHeight, densityDpi;
    DisplayMetrics displayMetrics;

    /**
     * busy is true from a task's onPreExecute until its onPostExecute, so overlapping start and
     * stop tasks are refused. recording becomes true only once a recorder has actually started.
     */
    private boolean busy = false, recording = false;
    /**
     * Only one of projectionWriter and mediaRecorder is used per recording, picked by the API
     * level and the internal-audio setting.
     */
    private AudioRecorder projectionWriter;
    private MediaStorage fileStorage;
    /**
     * Set by newOutputFile when a recording starts and read after the stop to name the saved file.
     */
    private File outputFile;
    private Bitmap logoBitmap, iconBitmap;
    NotificationManagerCompat notificationHelper;
    private RemoteViews notificationView;
    private PendingIntent contentIntent;

    /**
     * Set in onCreate and cleared first thing in onDestroy; the static receivers, the shake
     * listener and isRunning all treat null as "service gone".
     */
    private static SnapAudio instance;
    private MediaRecorder mediaRecorder;
    private MediaProjection mediaProjection;
    MediaProjectionManager projectionManager;
    private WindowManager windowManager;

    public static boolean isRunning() {
        return instance != null;
    }

    /**
     * One task object of each kind is kept; the recording flag decides which one a tap runs.
     */
    final private MicRecorder micRecorder = new MicRecorder();
    final private ProjectionRecorder projectionRecorder = new ProjectionRecorder();

    // Obtains the media projection from the stored activity result, or shuts the service down
    final private Runnable projectionSetupTask = new Runnable() {
        @Override
        public void run() {
            // The lookup can return null, which leads to the shutdown path below.
            projectionManager = ContextCompat.getSystemService(SnapAudio.this, MediaProjectionManager.class);
            final ActivityResult activityResult = AppDelegate.getResultLauncher();
            // Both the result data and the manager are needed; if either is missing, the code
            // falls through to stopping the service.
            if (activityResult.getData() != null && projectionManager != null) {
                mediaProjection = projectionManager.getMediaProjection(activityResult.getResultCode(), activityResult.getData());
                // Returning here on success means the shutdown lines below run only when no
                // projection could be made.
                if (mediaProjection != null) return;
            }
            // Listeners get a stop broadcast tagged with the audio mode before the service removes
            // its notification and stops itself.
            sendBroadcast(new Intent().putExtra("type", CaptureMode.AUDIO).setAction("stopBroadcast"));
            stopForeground(true);
            stopSelf();
            Toast.makeText(SnapAudio.this, getString(R.string.no_media_projection), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * A tap while a task is running is dropped. Otherwise an active recording is stopped and an
     * idle service starts one.
     */
    private void toggleRecording() {
        if (busy) return;
        (recording ? projectionRecorder : micRecorder).execute();
    }

    /**
     * Runs when the notification's stop button is pressed. It stops only an active recording with
     * no task in progress, but closeSystemDialogs runs in every case where the service exists.
     */
    public static class NotificationStopButtonHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (instance == null) return;
            if (instance.recording && !instance.busy)
                instance.projectionRecorder.execute();
            DialogUtils.getInstance().closeSystemDialogs(context);
        }
    }

    /**
     * Runs when the notification's close button is pressed. stopService leads to onDestroy, which
     * finishes any recording still running, so the close button never discards an active file.
     */
    public static class NotificationCloseButtonHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.sendBroadcast(new Intent().putExtra("type", CaptureMode.AUDIO).setAction("stopBroadcast"));
            if (instance != null) {
                DialogUtils.getInstance().closeSystemDialogs(context);
                intent.setAction("in.callelin.quanolin.action.stopforeground");
            }
            context.stopService(new Intent(context, SnapAudio.class));
        }
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A background priority of 0 picks the normal channel with default importance and high
     * priority; any other value picks the high channel with high importance and max priority.
     */
    private Notification buildNotification() {
        String channelId = (AppDelegate.getBgPriority() == 0 ? "snapaudioChannelNormal" : "snapaudioChannelHigh");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final int importance = AppDelegate.getBgPriority() == 0 ? IMPORTANCE_DEFAULT : IMPORTANCE_HIGH;
            String name = getString(R.string.audio_only) + " " + (AppDelegate.getBgPriority() == 0 ? "(Normal)" : "(High)");
            String description = getString(R.string.capture_audio_only);
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.setLightColor(getColor(R.color.colorAccent));
            // A channel is created only when its id is not yet registered, so one built earlier
            // stays as it was.
            if (notificationHelper.getNotificationChannel(channelId) == null)
                notificationHelper.createNotificationChannel(channel);
        }
        // This priority applies on versions before channels; from O onward the channel importance
        // governs.
        final int priority = AppDelegate.getBgPriority() == 0 ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_MAX;
        // contentIntent and notificationView come from startNotificationForeground, which must run
        // first. Both content views share one RemoteViews, so toggling stopBtn on it changes both.
        Notification notification = new NotificationCompat.Builder(SnapAudio.this, channelId)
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
                .setOngoing(true).build();
        // FLAG_NO_CLEAR is added on top of ongoing so clear-all does not remove the notification.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        return notification;
    }

    /**
     * Starts a recording off the main thread. The busy flag and progress bar it sets are cleared
     * again in onPostExecute.
     */
    private final class MicRecorder extends BackgroundTask {
        boolean success = false;

        @Override
        public void onPreExecute() {
            busy = true;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void doInBackground() {
            try {
                // Projection audio needs API 29 (Q) and the internal-audio setting; anything else
                // records from the microphone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppDelegate.isInternalAudio()) {
                    projectionWriter = new AudioRecorder(String.valueOf(newOutputFile()), mediaProjection, AppDelegate.isExternalAudio());
                    projectionWriter.start();
                } else {
                    // MediaRecorder needs the source set before the format, the format before the
                    // encoder, and prepare before start; a changed order throws an
                    // IllegalStateException.
                    mediaRecorder = new MediaRecorder();
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mediaRecorder.setOutputFile(String.valueOf(newOutputFile()));
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    mediaRecorder.prepare();
                    mediaRecorder.start();
                }
                // Set only after start returns, so a failure above leaves recording false and the
                // catch below may release the recorder.
                recording = true;
                // Keeps the task busy for half a second after starting, so a second tap in that
                // window is ignored by toggleRecording.
                Thread.sleep(500);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
                // The failure is logged and reported to Crashlytics instead of being thrown, and
                // the user sees only the failure toast.
                FirebaseCrashlytics.getInstance().recordException(e);
                success = false;
                // A recorder that failed to start is released, so the next tap does not leak it.
                if (!recording && mediaRecorder != null) {
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
            }
        }

        @Override
        public void onPostExecute() {
            busy = false;
            progressBar.setVisibility(View.INVISIBLE);

            // On success the notification shows its stop button and the floating icon switches to
            // the stop drawable. On failure the icon stays as it was.
            if (success) {
                // A null instance means the service was destroyed meanwhile, so the notification
                // is no longer updated.
                if (instance != null) {
                    notificationView.setViewVisibility(R.id.stopBtn, View.VISIBLE);
                    // Posting under 745, the foreground id, replaces the running notification in
                    // place.
                    notificationHelper.notify(745, buildNotification());
                }
                Glide.with(SnapAudio.this).load(AppCompatResources.getDrawable(SnapAudio.this, R.drawable.ic_microphone_stop)).into(sourceIcon);
                Toast.makeText(SnapAudio.this,
                        getString(R.string.rec_started), Toast.LENGTH_SHORT).show();
                // With the hide setting on, the button vanishes while recording;
                // ProjectionRecorder shows it again when stopping.
                if (AppDelegate.isHideBtn()) floatingView.setVisibility(View.INVISIBLE);
            } else {
                Toast.makeText(SnapAudio.this,
                        getString(R.string.fail_start_service), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Stops the active recording; the same type runs from a tap, the notification's stop button, a
     * shake and onDestroy.
     */
    private final class ProjectionRecorder extends BackgroundTask {

        boolean success = false;

        @Override
        public void onPreExecute() {
            busy = true;
            if (AppDelegate.isHideBtn()) floatingView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void doInBackground() {
            try {
                // Uses the same test as MicRecorder, so it stops the recorder that was started as
                // long as the internal-audio setting has not changed in between.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppDelegate.isInternalAudio())
                    projectionWriter.stop();
                else if (mediaRecorder != null) {
                    mediaRecorder.stop();
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
                // If stopping throws, recording stays true, so the next tap again runs this stop
                // task rather than starting a new recording.
                recording = false;
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                success = false;
            }
        }

        @Override
        public void onPostExecute() {
            busy = false;
            // The microphone icon comes back whether or not the stop succeeded.
            Glide.with(SnapAudio.this).load(AppCompatResources.getDrawable(SnapAudio.this, R.drawable.ic_microphone)).into(sourceIcon);
            progressBar.setVisibility(View.INVISIBLE);
            if (success) {
                if (instance != null) {
                    notificationView.setViewVisibility(R.id.stopBtn, View.GONE);
                    notificationHelper.notify(745, buildNotification());
                }
                // outputFile is the one chosen by the last start, so the notification names the
                // file just finished.
                if (AppDelegate.isNoti()) showSavedNotification(outputFile);
                Toast.makeText(SnapAudio.this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(SnapAudio.this, getString(R.string.fail_stop_service), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Stops a running recording when the device is shaken
    private void startSensorListener() {
        // Nothing is registered unless the shake setting is on, so onDestroy checks isRegistered
        // before unregistering.
        if (!AppDelegate.isShake()) return;
        ShakeDetector.register(this, new ShakeDetector.ShakeListener() {
            @Override
            public void onShake(float force) {
                // A shake only stops recordings: it is ignored when the service is gone, a task is
                // running or nothing is recording.
                if (instance == null || busy || !recording) return;
                projectionRecorder.execute();
            }

            @Override
            public void onAcceleration(float x, float y, float z) {
            }
        });
    }

    private File newOutputFile() {
        // Formatting with Locale.US keeps the date in ASCII digits whatever the device's locale.
        final String date = new SimpleDateFormat(DialogUtils.getInstance().getDateFormatPattern(), Locale.US).format(new Date());
        // Besides returning the file, this stores it in outputFile for the stop task's saved
        // notification.
        outputFile = new File(fileStorage.getDirectoryPath(MediaStorage.StorageDir.AUDIO), "Aud_" + date + ".mp3");
        return outputFile;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so isRunning reports true from the moment the service is created.
        instance = this;
        iconSize = AppDelegate.getIconSize();
        fileStorage = new MediaStorage(this);
        notificationHelper = NotificationManagerCompat.from(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        Display display = windowManager.getDefaultDisplay();
        display.getRealMetrics(displayMetrics);
        Point point = new Point();
        // getRealSize reports the full display size, including areas covered by system bars.
        display.getRealSize(point);
        densityDpi = displayMetrics.densityDpi;
        screenWidth = point.x;
        screenHeight = point.y;
        // Inflated with no parent because WindowManager.addView, not a view group, becomes its
        // container.
        floatingView = LayoutInflater.from(this).inflate(R.layout.service_audio, null, false);
        CardView cardView = floatingView.findViewById(R.id.cardView);
        sourceIcon = floatingView.findViewById(R.id.source);
        progressBar = floatingView.findViewById(R.id.progressBar);
        ImageView dragBtn = floatingView.findViewById(R.id.dragBtn);
        Glide.with(this).load(AppCompatResources.getDrawable(this, R.drawable.ic_microphone)).into(sourceIcon);
        Glide.with(this).load(AppCompatResources.getDrawable(this, R.drawable.drag)).into(dragBtn);
        // Square buttons get a radius of 10% of the size, round ones half of it; for iconSize 120
        // that is 12 or 60, the latter making a circle.
        cardView.setRadius(AppDelegate.isSquare() ? iconSize * 0.1f : iconSize / 2f);
        ViewGroup.LayoutParams lp = cardView.getLayoutParams();
        lp.height = iconSize;
        lp.width = iconSize;
        // TYPE_APPLICATION_OVERLAY is the overlay type from O onward, and TYPE_SYSTEM_ALERT before
        // that. FLAG_NOT_FOCUSABLE keeps keys and focus with the app underneath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams = new WindowManager.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                    TYPE_APPLICATION_OVERLAY, FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        } else {
            layoutParams = new WindowManager.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                    TYPE_SYSTEM_ALERT, FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        }
        layoutParams.gravity = DialogUtils.getInstance().getGravity();
        // x and y are offsets from the corner or edge that the gravity picks, so the button starts
        // right against it.
        layoutParams.x = 0;
        layoutParams.y = 0;
        windowManager.addView(floatingView, layoutParams);
        // Both the card and the handle move the same layoutParams, so dragging either one moves
        // the whole floating window.
        cardView.setOnTouchListener(new View.OnTouchListener() {
            private int startX;
            private int startY;
            private float touchX;
            private float touchY;
            private WindowManager.LayoutParams params = layoutParams;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = params.x;
                        startY = params.y;
                        // Raw coordinates are screen-based, so they stay stable while the window
                        // itself moves under the finger.
                        touchX = event.getRawX();
                        touchY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The window follows the finger's offset since the press: pressed at
                        // (100,200) with the window at (0,0), a move to (130,260) puts it at
                        // (30,60).
                        params.x = startX + (int) (event.getRawX() - touchX);
                        params.y = startY + (int) (event.getRawY() - touchY);
                        windowManager.updateViewLayout(floatingView, params);
                        break;
                    case MotionEvent.ACTION_UP:
                        int deltaX = (int) (event.getRawX() - touchX);
                        int deltaY = (int) (event.getRawY() - touchY);
                        // A release close to the press point counts as a tap
                        if (Math.abs(deltaX) < 10 && Math.abs(deltaY) < 10) toggleRecording();
                        return true;
                }
                return false;
            }
        });
        // The handle, shown only with this setting, can drag the window but never toggles
        // recording.
        if (AppDelegate.isHandlebars()) {
            dragBtn.setVisibility(View.VISIBLE);
            dragBtn.setOnTouchListener(new View.OnTouchListener() {
                private int startX;
                private int startY;
                private float touchX;
                private float touchY;
                private WindowManager.LayoutParams params = layoutParams;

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
                            windowManager.updateViewLayout(floatingView, params);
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
        startSensorListener();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The start action broadcasts startBroadcast and moves the service into the
            // foreground; an action matching neither branch leaves the service as it is.
            if (Objects.equals(intent.getAction(), "in.callelin.quanolin.action.startforeground")) {
                sendBroadcast(new Intent().putExtra("type", CaptureMode.AUDIO).setAction("startBroadcast"));
                startNotificationForeground();
            } else if (Objects.equals(intent.getAction(), "in.callelin.quanolin.action.stopforeground")) {
                sendBroadcast(new Intent().putExtra("type", CaptureMode.AUDIO).setAction("stopBroadcast"));
                stopForeground(true);
                stopSelf();
            }
        } else {
            sendBroadcast(new Intent().putExtra("type", CaptureMode.AUDIO).setAction("stopBroadcast"));
            stopForeground(true);
            stopSelf();
        }
        return START_STICKY;
    }

    private void startNotificationForeground() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("in.callelin.quanolin.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The notification body opens MainActivity in a fresh task, with any existing task
        // cleared.
        contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);

        int layout;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) layout = R.layout.item_notification_48dp;
        else layout = R.layout.item_notification;
        notificationView = new RemoteViews(getPackageName(), layout);
        iconBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
                R.drawable.start_audio), 90, 90, false);
        notificationView.setImageViewBitmap(R.id.img, iconBitmap);
        PendingIntent pendingCloseIntent;
        Intent closeIntent = new Intent(this, NotificationCloseButtonHandler.class);
        // The close and stop intents share request code 0 but target different receivers, so they
        // stay separate PendingIntents.
        pendingCloseIntent = PendingIntent.getBroadcast(this, 0, closeIntent, PendingIntent.FLAG_MUTABLE);
        notificationView.setOnClickPendingIntent(R.id.closeBtn, pendingCloseIntent);

        PendingIntent stopPendingIntent;
        Intent stopIntent = new Intent(this, NotificationStopButtonHandler.class);
        stopPendingIntent = PendingIntent.getBroadcast(this, 0, stopIntent, PendingIntent.FLAG_MUTABLE);

        notificationView.setOnClickPendingIntent(R.id.stopBtn, stopPendingIntent);
        // The stop button is hidden until MicRecorder succeeds, and the pause button is never
        // shown here.
        notificationView.setViewVisibility(R.id.stopBtn, View.GONE);
        notificationView.setViewVisibility(R.id.pauseBtn, View.GONE);
        logoBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.quanolin_logo), 128, 128, false);
        // R and later declare both projection and microphone types; Q declares projection only,
        // and older versions take no type. Types passed here must also be declared for the service
        // in its manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            startForeground(745, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
            startForeground(745, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        else startForeground(745, buildNotification());

        // Posting after startForeground means the projection is requested only once the service
        // runs in the foreground with the projection type, which newer Android versions require.
        handler.post(projectionSetupTask);
    }

    @Override
    public void onDestroy() {
        // Clearing instance first makes the receivers and the shake listener do nothing, and keeps
        // the final stop below from re-posting the notification.
        instance = null;
        CountDownLatch countDownLatch = new CountDownLatch(2);
        if (floatingView != null) windowManager.removeView(floatingView);
        // A task still running is cancelled: a start while idle, or a stop while recording.
        if (busy && !recording) micRecorder.cancel();
        if (busy && recording) projectionRecorder.cancel();
        countDownLatch.countDown();
        // A recording still running is stopped through a fresh task so the file gets finished. It
        // runs here, before the projection and the recorder are released below. Because instance is
        // already null, that task's completion leaves the notification alone.
        if (recording) {
            ProjectionRecorder finalStop = new ProjectionRecorder();
            // Calling doInBackground directly stops the recorder synchronously on the main thread;
            // onPostExecute then shows the saved toast and, if enabled, the saved notification.
            finalStop.doInBackground();
            finalStop.onPostExecute();
        }
        countDownLatch.countDown();
        if (mediaProjection != null) mediaProjection.stop();
        // Removing the pending setup task keeps it from obtaining a projection after the service
        // is gone.
        handler.removeCallbacks(projectionSetupTask);
        // After a successful stop mediaRecorder is already null, so this releases only a recorder
        // that could not be stopped.
        if (mediaRecorder != null) mediaRecorder.release();
        if (ShakeDetector.isRegistered()) ShakeDetector.unregister();
        if (logoBitmap != null && !logoBitmap.isRecycled()) logoBitmap.recycle();
        if (iconBitmap != null && !iconBitmap.isRecycled()) iconBitmap.recycle();
        // Listeners receive a stop broadcast on every destruction, even when an earlier path
        // already sent one.
        sendBroadcast(new Intent().putExtra("type", CaptureMode.AUDIO).setAction("stopBroadcast"));
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.onDestroy();

    }

    private void showSavedNotification(File file) {
        // Saved-file notifications always use the normal channel, whatever the background priority
        // setting.
        String channelId = "snapaudioChannelNormal";
        // Whole seconds since the epoch give each notification its own id, e.g. a clock reading of
        // 12,345 ms gives 12; two saves within the same second reuse an id and the later one
        // replaces the earlier.
        int id = (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = IMPORTANCE_DEFAULT;
            String name = getString(R.string.audio_only) + " " + "(Normal)";
            String description = getString(R.string.capture_audio_only);
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.setLightColor(getColor(R.color.colorAccent));
            if (notificationHelper.getNotificationChannel(channelId) == null)
                notificationHelper.createNotificationChannel(channel);
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle(getString(R.string.saved))
                .setContentText(file.getName());
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);

        PendingIntent pendingIntent;
        // From S onward a PendingIntent must state its mutability, so FLAG_MUTABLE is used there
        // and FLAG_UPDATE_CURRENT before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getActivity(this, 0,
                    intent, PendingIntent.FLAG_MUTABLE);
        else pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);

        notificationHelper.notify(id, builder.build());
    }
}
