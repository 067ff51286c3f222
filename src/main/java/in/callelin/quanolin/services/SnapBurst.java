/*
 * Runs a foreground service that mirrors the screen through a media projection into an ImageReader
 * and saves a PNG of the latest frame at a fixed interval while a burst is running. Tapping the
 * floating bubble starts a burst; a shake, the notification's stop button or destroying the
 * service ends it. The start action must come first: it shows the foreground notification, builds
 * the RemoteViews the burst code updates, and then posts the projection setup. The static instance
 * is shared with the notification receivers, which reach into the running service's fields.
 */
package in.callelin.quanolin.services;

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
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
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
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import in.callelin.quanolin.AppDelegate;
import in.callelin.quanolin.MainActivity;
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
import app.quanolin.BackgroundTask;
import app.quanolin.DialogUtils;
import app.quanolin.MediaStorage;

/**
 * Owns the overlay bubble, the projection pipeline and the ongoing notification with id 745, which
 * every update re-posts so it replaces the earlier one.
 */
public class SnapBurst extends Service {

    /**
     * The screen* sizes come from DisplayMetrics and size the saved bitmap; the real* sizes come
     * from getRealSize and size the ImageReader and virtual display.
     */
    int screenWidth, screenHeight;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler captureHandler = new Handler(Looper.getMainLooper());
    int realWidth, realHeight, densityDpi, bubbleSize;
    /**
     * shotCount counts files saved in the current burst and is reset to zero whenever a burst
     * ends.
     */
    int shotCount = 0, burstIntervalMs;
    private MediaProjection mediaProjection;
    private MediaStorage storage;
    private WindowManager windowManager;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    View bubbleView;
    WindowManager.LayoutParams bubbleParams;
    private boolean burstRunning = false;
    private Bitmap logoBitmap, thumbnailBitmap;
    private RemoteViews remoteViews;
    private PendingIntent contentIntent;
    /**
     * Set in onCreate and cleared first in onDestroy, so isRunning and the notification receivers
     * see the service as gone from the start of teardown.
     */
    private static SnapBurst instance;
    NotificationManagerCompat notificationManager;
    MediaProjectionManager projectionManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        bubbleSize = AppDelegate.getIconSize();
        // The setting is in seconds, so a value of 2 gives a 2000 ms gap between captures.
        burstIntervalMs = AppDelegate.getBurstTime() * 1000;
        storage = new MediaStorage(this);
        notificationManager = NotificationManagerCompat.from(this);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Both real metrics and real size are read, so the sizes include system bars rather than
        // only the app area.
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        Display display = windowManager.getDefaultDisplay();
        display.getRealMetrics(displayMetrics);
        Point realSize = new Point();
        display.getRealSize(realSize);
        densityDpi = displayMetrics.densityDpi;
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        realWidth = realSize.x;
        realHeight = realSize.y;

        LayoutInflater inflater = LayoutInflater.from(this);
        bubbleView = inflater.inflate(R.layout.service_burst, null, false);

        CardView cardView = bubbleView.findViewById(R.id.cardView);
        ImageView dragBtn = bubbleView.findViewById(R.id.dragBtn);
        ImageView thumbBtn = bubbleView.findViewById(R.id.source);
        Glide.with(this).load(AppCompatResources.getDrawable(this, R.drawable.ic_burst)).into(thumbBtn);
        Glide.with(this).load(AppCompatResources.getDrawable(this, R.drawable.drag)).into(dragBtn);
        // With a 120 px bubble, the square style gives a 12 px corner radius and the round style
        // gives 60 px, which makes the card a circle.
        cardView.setRadius(AppDelegate.isSquare() ? bubbleSize * 0.1f : bubbleSize / 2f);
        ViewGroup.LayoutParams params = cardView.getLayoutParams();
        params.width = params.height = bubbleSize;

        // Before Android O overlays use the system alert window type; from O on only the
        // application overlay type is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bubbleParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            bubbleParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }
        // The offsets start at zero, so the bubble first appears at the edge or corner chosen by
        // the configured gravity.
        bubbleParams.gravity = DialogUtils.getInstance().getGravity();
        bubbleParams.x = 0;
        bubbleParams.y = 0;

        // The view is attached before the listeners are set; both listeners move it by updating
        // the same bubbleParams object.
        windowManager.addView(bubbleView, bubbleParams);
        // Dragging moves the bubble by the finger's travel since the press; a release that has
        // moved little instead hides the bubble and starts a burst.
        cardView.setOnTouchListener(new View.OnTouchListener() {
            private WindowManager.LayoutParams paramsF = bubbleParams;
            private int initialX, initialY;
            private float touchX, touchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = paramsF.x;
                        initialY = paramsF.y;
                        touchX = event.getRawX();
                        touchY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        float xDiff = event.getRawX() - touchX;
                        float yDiff = event.getRawY() - touchY;
                        // A release close to the press point counts as a tap
                        if (Math.abs((int) xDiff) < 10 && Math.abs((int) yDiff) < 10) {
                            // The bubble is hidden before capturing begins, so it is off screen
                            // while the burst runs; the ways a burst is stopped, other than
                            // destroying the service, make it visible again.
                            bubbleView.setVisibility(View.INVISIBLE);
                            startBurst();
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Offsets are applied to the values saved at the press, so a finger 30 px
                        // right of the press point puts the bubble 30 px right of where it
                        // started.
                        paramsF.x = initialX + (int) (event.getRawX() - touchX);
                        paramsF.y = initialY + (int) (event.getRawY() - touchY);
                        windowManager.updateViewLayout(bubbleView, paramsF);
                        break;
                }
                // Returning false on down and move leaves the event free for other handling, while
                // up returns true.
                return false;
            }
        });

        // The optional drag handle shares bubbleParams with the card, so it moves the same window,
        // but its release never starts a burst.
        if (AppDelegate.isHandlebars()) {
            dragBtn.setVisibility(View.VISIBLE);
            dragBtn.setOnTouchListener(new View.OnTouchListener() {
                private WindowManager.LayoutParams paramsF = bubbleParams;
                private int initialX, initialY;
                private float touchX, touchY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            initialX = paramsF.x;
                            initialY = paramsF.y;
                            touchX = event.getRawX();
                            touchY = event.getRawY();
                            break;
                        case MotionEvent.ACTION_UP:
                            event.getRawX();
                            event.getRawY();
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            paramsF.x = initialX + (int) (event.getRawX() - touchX);
                            paramsF.y = initialY + (int) (event.getRawY() - touchY);
                            windowManager.updateViewLayout(bubbleView, paramsF);
                            break;
                    }
                    return false;
                }
            });
        }

        // Shake-to-stop is wired only when the shake setting is on; the listener reaches the
        // service through instance.
        registerMotionListener();
    }

    @Override
    public void onDestroy() {
        instance = null;
        CountDownLatch latch = new CountDownLatch(2);

        // A running burst is ended here, so the summary notification and toast still appear when
        // the service is stopped mid-burst.
        if (burstRunning) {
            burstRunning = false;
            captureHandler.removeCallbacks(captureRunnable);
            if (AppDelegate.isNoti() && shotCount != 0)
                showSavedNotification(shotCount);
            shotCount = 0;
            Toast.makeText(SnapBurst.this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
        }
        latch.countDown();
        // Overlay, virtual display, reader and projection are released in that order, and the
        // pending projection setup is cancelled in case the service stops before it runs.
        if (bubbleView != null) windowManager.removeView(bubbleView);

        if (virtualDisplay != null) virtualDisplay.release();
        if (imageReader != null) imageReader.close();
        if (mediaProjection != null) mediaProjection.stop();
        mainHandler.removeCallbacks(setupProjectionRunnable);
        latch.countDown();

        if (ShakeDetector.isRegistered()) ShakeDetector.unregister();
        if (logoBitmap != null && !logoBitmap.isRecycled()) logoBitmap.recycle();
        if (thumbnailBitmap != null && !thumbnailBitmap.isRecycled()) thumbnailBitmap.recycle();

        // Tells other components that burst mode has stopped, the same broadcast sent by each stop
        // path.
        sendBroadcast(new Intent().putExtra("type", CaptureMode.BURST).setAction("stopBroadcast"));
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start action announces burst mode and goes foreground; the stop action announces the
        // stop and ends the service. Any other action falls through and changes nothing.
        if (intent != null) {
            if (Objects.equals(intent.getAction(), "in.callelin.quanolin.action.startforeground")) {
                sendBroadcast(new Intent().putExtra("type", CaptureMode.BURST).setAction("startBroadcast"));
                showForegroundNotification();
                return START_STICKY;
            } else if (Objects.equals(intent.getAction(), "in.callelin.quanolin.action.stopforeground")) {
                sendBroadcast(new Intent().putExtra("type", CaptureMode.BURST).setAction("stopBroadcast"));
                stopForeground(true);
                stopSelf();
                return START_STICKY;
            }
        } else {
            // A null intent reaches here when the system restarts the sticky service; without the
            // user's projection consent the service announces the stop and ends itself.
            sendBroadcast(new Intent().putExtra("type", CaptureMode.BURST).setAction("stopBroadcast"));
            stopForeground(true);
            stopSelf();
            return START_STICKY;
        }
        // Each branch returns START_STICKY, so the system may restart the service, which lands in
        // the null-intent branch above.
        return START_STICKY;
    }

    /**
     * Turns the consent result kept by AppDelegate into a MediaProjection and wires its virtual
     * display to the ImageReader surface; on failure it stops the service and shows a toast.
     */
    private final Runnable setupProjectionRunnable = new Runnable() {
        @Override
        public void run() {

            projectionManager = ContextCompat.getSystemService(SnapBurst.this, MediaProjectionManager.class);
            // Missing consent data and a null projection lead to the same stop sequence.
            ActivityResult result = AppDelegate.getResultLauncher();
            if (result.getData() != null && projectionManager != null) {
                mediaProjection = projectionManager.getMediaProjection(result.getResultCode(), result.getData());
            } else {
                sendBroadcast(new Intent().putExtra("type", CaptureMode.BURST).setAction("stopBroadcast"));
                stopForeground(true);
                stopSelf();
                Toast.makeText(SnapBurst.this, getString(R.string.no_media_projection), Toast.LENGTH_LONG).show();
                return;
            }
            if (mediaProjection == null) {
                sendBroadcast(new Intent().putExtra("type", CaptureMode.BURST).setAction("stopBroadcast"));
                stopForeground(true);
                stopSelf();
                Toast.makeText(SnapBurst.this, getString(R.string.no_media_projection), Toast.LENGTH_LONG).show();
                return;
            }
            // Android 14 refuses a virtual display of a projection that has no callback.
            mediaProjection.registerCallback(new MediaProjection.Callback() {
            }, null);
            // The reader holds at most two frames, and the virtual display auto-mirrors the
            // default screen into its surface at the real size and density.
            imageReader = ImageReader.newInstance(realWidth, realHeight, PixelFormat.RGBA_8888, 2);
            virtualDisplay = mediaProjection.createVirtualDisplay("SnapBurst", realWidth, realHeight, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null
            );
        }
    };

    /**
     * Relies on remoteViews, which exists only after the start action has run
     * showForegroundNotification.
     */
    private void startBurst() {
        burstRunning = true;
        // Shows the stop button and re-posts notification 745 so the button can be pressed during
        // the burst.
        remoteViews.setViewVisibility(R.id.stopBtn, View.VISIBLE);
        notificationManager.notify(745, buildNotification());
        // The first capture runs 200 ms after the tap, after the bubble has been set invisible.
        captureHandler.postDelayed(captureRunnable, 200L);
    }

    /**
     * Repeats on the main thread until a stop path removes it from captureHandler.
     */
    private final Runnable captureRunnable = new Runnable() {
        @Override
        public void run() {
            // The next run is scheduled before this capture starts, so runs are spaced by
            // burstIntervalMs however long saving takes.
            captureHandler.postDelayed(captureRunnable, burstIntervalMs);
            new BurstCaptureTask().execute();
        }
    };

    /**
     * Takes the newest mirrored frame, crops row padding, writes it as a PNG in the shot directory
     * and counts it; a file left by a failed save is deleted afterwards.
     */
    private class BurstCaptureTask extends BackgroundTask {
        private File screenshotFile;
        boolean saved = false;

        @Override
        public void onPreExecute() {
        }

        @Override
        public void doInBackground() {
            try {
                Image image = imageReader.acquireLatestImage();
                // With no new frame since the last acquire, the run ends without saving: saved
                // stays false, screenshotFile stays null and nothing is counted.
                if (image == null) return;
                Image.Plane[] planes = image.getPlanes();
                ByteBuffer buffer = planes[0].getBuffer();
                int pixelStride = planes[0].getPixelStride();
                int rowStride = planes[0].getRowStride();
                // Rows may be longer than the visible width. With screenWidth 1080, pixelStride 4
                // and rowStride 4352, the padding is (4352 - 4320) / 4 = 8 pixels, so the buffer
                // is read into a bitmap 1088 wide.
                Bitmap bitmap = Bitmap.createBitmap(screenWidth + (int) ((rowStride - pixelStride * screenWidth) / (float) pixelStride), screenHeight, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(buffer);
                image.close();

                // Trims the padding columns back to screenWidth, 1080 in that example.
                Bitmap cropped = Bitmap.createBitmap(bitmap, 0, 0, screenWidth, bitmap.getHeight());

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                cropped.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                SimpleDateFormat sdf = new SimpleDateFormat(DialogUtils.getInstance().getDateFormatPattern(), Locale.US);
                String currentDateandTime = sdf.format(new Date());
                // The name is "Shot_" plus the current time in the configured date pattern; the
                // whole PNG is encoded in memory before the file is created.
                screenshotFile = new File(storage.getDirectoryPath(MediaStorage.StorageDir.SHOT), "Shot_" + currentDateandTime + ".png");
                screenshotFile.createNewFile();
                try (FileOutputStream os = new FileOutputStream(screenshotFile)) {
                    os.write(bytes.toByteArray());
                    os.flush();
                }
                bytes.flush();
                bytes.close();
                if (!cropped.isRecycled()) cropped.recycle();
                if (!bitmap.isRecycled()) bitmap.recycle();
                saved = true;
                // The count goes up only after the file is written and both bitmaps are recycled;
                // any exception leaves saved false.
                shotCount++;
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                saved = false;
            }
        }

        @Override
        public void onPostExecute() {
            // Removes a file created before an exception so a failed shot leaves no partial PNG
            // behind.
            if (!saved && screenshotFile != null && screenshotFile.exists())
                screenshotFile.delete();
        }
    }

    /**
     * Posts a dismissible summary with the number of shots, for example "5" followed by the
     * screenshot and saved strings, which opens MainActivity when tapped.
     */
    private void showSavedNotification(int shots) {
        // The id is the current time in whole seconds modulo Integer.MAX_VALUE, so each summary
        // gets its own entry, but two posted within the same second share an id and the later
        // replaces the earlier.
        int id = (int) (new Date().getTime() / 1000L % Integer.MAX_VALUE);

        String channelId;
        // Summaries always use the normal channel, whatever the background priority setting.
        channelId = "snapburstChannelNormal";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.snapburt) + " (Normal)";
            int importance = NotificationManagerCompat.IMPORTANCE_DEFAULT;
            String description = getString(R.string.capture_snapburst);
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(getColor(R.color.colorAccent));
            if (notificationManager.getNotificationChannel(channelId) == null)
                notificationManager.createNotificationChannel(mChannel);
        }

        // Notification Builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle(shots + " " + getString(R.string.screenshot) + " " + getString(R.string.saved));

        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // On Android S and later the PendingIntent gets FLAG_MUTABLE, because that version
        // requires a mutability flag; earlier versions get FLAG_UPDATE_CURRENT.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));
        notificationManager.notify(id, builder.build());
    }

    /**
     * Stops a running burst on a shake, following the same steps as the notification stop button.
     */
    private void registerMotionListener() {
        if (!AppDelegate.isShake()) return;
        ShakeDetector.ShakeListener listener = new ShakeDetector.ShakeListener() {
            @Override
            public void onShake(float acceleration) {
                // A shake while idle or during teardown does nothing.
                if (instance != null && burstRunning) {
                    burstRunning = false;
                    captureHandler.removeCallbacks(captureRunnable);
                    bubbleView.setVisibility(View.VISIBLE);
                    if (AppDelegate.isNoti() && shotCount != 0)
                        showSavedNotification(shotCount);
                    shotCount = 0;
                    remoteViews.setViewVisibility(R.id.stopBtn, View.GONE);
                    notificationManager.notify(745, buildNotification());
                    Toast.makeText(SnapBurst.this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onAcceleration(float accelX, float accelY, float accelZ) {

            }
        };
        ShakeDetector.register(this, listener);
    }

    /**
     * True from onCreate until the start of onDestroy.
     */
    public static boolean isRunning() {
        return instance != null;
    }

    /**
     * Builds the ongoing notification: a 90 px thumbnail, a close button that ends the service and
     * a stop button that ends a burst. It also builds the 128 px large icon, then goes foreground
     * and only then posts the projection setup.
     */
    private void showForegroundNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("in.callelin.quanolin.action.main");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);

        // Android S and later get a layout sized for 48 dp.
        int layoutRes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? R.layout.item_notification_48dp
                : R.layout.item_notification;
        remoteViews = new RemoteViews(getPackageName(), layoutRes);

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.start_burst);
        thumbnailBitmap = Bitmap.createScaledBitmap(bitmap, 90, 90, false);
        remoteViews.setImageViewBitmap(R.id.img, thumbnailBitmap);

        // Both broadcasts use request code 0 but target different receiver classes, so the two
        // PendingIntents stay distinct.
        Intent closeIntent = new Intent(this, SnapBurst.NotificationCloseButtonHandler.class);
        PendingIntent closePendingIntent = PendingIntent.getBroadcast(this, 0, closeIntent, PendingIntent.FLAG_MUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.closeBtn, closePendingIntent);

        Intent stopIntent = new Intent(this, SnapBurst.NotificationStopButtonHandler.class);
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 0, stopIntent, PendingIntent.FLAG_MUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.stopBtn, stopPendingIntent);
        // Stop and pause start hidden; startBurst shows stop and every stop path hides it again.
        remoteViews.setViewVisibility(R.id.stopBtn, View.GONE);
        remoteViews.setViewVisibility(R.id.pauseBtn, View.GONE);

        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.quanolin_logo);
        logoBitmap = Bitmap.createScaledBitmap(bitmap, 128, 128, false);

        // From Android Q the foreground start declares the media projection type. Newer platform
        // versions require such a service to be running before a projection is obtained, which is
        // why the setup is posted afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(745, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        else
            startForeground(745, buildNotification());
        mainHandler.post(setupProjectionRunnable);
    }

    /**
     * Builds notification 745 from the current remoteViews and logoBitmap, so callers change those
     * first and then re-notify.
     */
    private Notification buildNotification() {
        // A background priority of 0 selects the normal channel with default importance; any other
        // value selects the high channel with high importance.
        String channelId = (AppDelegate.getBgPriority() == 0) ? "snapburstChannelNormal" : "snapburstChannelHigh";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.snapburt) + " " + ((AppDelegate.getBgPriority() == 0) ? "(Normal)" : "(High)");
            int importance = (AppDelegate.getBgPriority() == 0)
                    ? NotificationManagerCompat.IMPORTANCE_DEFAULT
                    : NotificationManagerCompat.IMPORTANCE_HIGH;
            String description = getString(R.string.capture_snapburst);
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(getColor(R.color.colorAccent));
            if (notificationManager.getNotificationChannel(channelId) == null)
                notificationManager.createNotificationChannel(mChannel);
        }
        // Pre-O devices read this priority instead of channel importance: HIGH for setting 0 and
        // MAX otherwise.
        int priority = (AppDelegate.getBgPriority() == 0) ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_MAX;

        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setPriority(priority)
                .setContentTitle(getString(R.string.app_is_running))
                .setTicker(getString(R.string.app_is_running))
                .setContentText(getString(R.string.app_name))
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_logo)
                .setLargeIcon(logoBitmap)
                .setSilent(true)
                .setCustomContentView(remoteViews)
                .setCustomBigContentView(remoteViews)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setOngoing(true)
                .build();
        // Added to the flags the builder set, such as the ongoing one.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        return notification;
    }

    /**
     * Handles the close button by announcing the stop and stopping the service, which then runs
     * onDestroy.
     */
    public static class NotificationCloseButtonHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent closeBtnIntent = new Intent();
            context.sendBroadcast(closeBtnIntent.putExtra("type", CaptureMode.BURST).setAction("stopBroadcast"));
            // Dialogs are closed only while the service is still alive.
            if (instance != null) {
                DialogUtils.getInstance().closeSystemDialogs(context);
                intent.setAction("in.callelin.quanolin.action.stopforeground");
            }
            // Stopping a service that is not running has no effect, so repeated presses are
            // harmless.
            context.stopService(new Intent(context, SnapBurst.class));
        }
    }

    /**
     * Handles the stop button by ending the running burst on the live instance: it restores the
     * bubble, posts the summary if enabled and hides the button again.
     */
    public static class NotificationStopButtonHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Presses that arrive after the service is gone are ignored.
            if (instance == null)
                return;

            if (SnapBurst.instance.burstRunning) {
                instance.burstRunning = false;
                instance.captureHandler.removeCallbacks(instance.captureRunnable);
                instance.bubbleView.setVisibility(View.VISIBLE);
                if (AppDelegate.isNoti() && instance.shotCount != 0)
                    instance.showSavedNotification(instance.shotCount);
                instance.shotCount = 0;
                instance.remoteViews.setViewVisibility(R.id.stopBtn, View.GONE);
                instance.notificationManager.notify(745, instance.buildNotification());
                Toast.makeText(instance, instance.getString(R.string.saved), Toast.LENGTH_SHORT).show();
            }

            // This runs for every press while the service exists, even when no burst was running.
            DialogUtils.getInstance().closeSystemDialogs(context);
        }
    }
}
