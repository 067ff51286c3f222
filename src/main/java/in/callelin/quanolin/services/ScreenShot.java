/*
 * Runs a screenshot service that shows a draggable floating bubble over other apps. onCreate
 * measures the screen and adds the bubble and the optional shake trigger. A start-foreground
 * command posts the ongoing notification and then turns the stored projection grant into a virtual
 * display that mirrors the screen into an ImageReader. A tap or a shake hides the bubble, waits
 * 200 ms and runs a CaptureTask, which saves the latest frame as a PNG, may post a notification
 * and then shows the bubble again. The static instance field backs isRunning, and start and stop
 * broadcasts tell receivers the service state.
 */
package in.callelin.quanolin.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;
import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import in.callelin.quanolin.AppDelegate;
import in.callelin.quanolin.MainActivity;
import in.callelin.quanolin.R;

import app.capture.home.CaptureMode;
import app.capture.home.ShakeDetector;
import app.quanolin.DialogUtils;
import app.quanolin.MediaStorage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * onBind returns null, so the service is driven only by start commands and stopService.
 */
public class ScreenShot extends Service {

    MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    /**
     * Passed to the virtual display as its density.
     */
    int screenDensity;
    private ImageReader imageReader;
    private WindowManager windowManager;
    /**
     * capture sizes its bitmap from widthPixels and heightPixels, while the reader and the display
     * use screenWidth and screenHeight from getRealSize.
     */
    DisplayMetrics metrics;
    /**
     * bubbleSize is used as the overlay window's width and height in pixels and for its corner
     * radius.
     */
    int screenWidth, screenHeight, bubbleSize;
    /**
     * Written by capture on the worker thread, then read and reset by onFinish on the main thread.
     * It holds the result of one shot.
     */
    boolean saved = false;
    CardView floatView;
    WindowManager.LayoutParams layoutParams;
    /**
     * Kept so onDestroy can cancel the most recent shot.
     */
    CaptureTask captureTask;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Lets isRunning report true for as long as this service exists.
        instance = this;

        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

        // Read once at creation; later changes of the setting apply only after the service is
        // recreated.
        bubbleSize = AppDelegate.getIconSize();

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        Display mDisplay = windowManager.getDefaultDisplay();
        mDisplay.getRealMetrics(metrics);
        Point size = new Point();
        // The real size includes the system bars, so the virtual display and captures cover the
        // whole screen.
        mDisplay.getRealSize(size);
        screenDensity = metrics.densityDpi;
        screenWidth = size.x;
        screenHeight = size.y;

        // Inflated without a parent because it becomes the root of its own overlay window. Its
        // size comes from layoutParams, not from the layout file.
        floatView = (CardView) LayoutInflater.from(this).inflate(R.layout.leaf_float_screenshot, null, false);

        // A square bubble gets a 10% corner radius, and any other shape gets half its size, which
        // makes a circle. For bubbleSize 150 these are 15 and 75.
        if (AppDelegate.isSquare()) {
            floatView.setRadius(bubbleSize * 0.1f);
        } else {
            floatView.setRadius(bubbleSize / 2.0f);
        }

        // Overlays must use TYPE_APPLICATION_OVERLAY from Android O on; older versions use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }

        // TOP | START makes x and y offsets from the top-left corner, which the drag arithmetic
        // relies on.
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        // The bubble is a bubbleSize square that starts 20 px from the left and 100 px from the
        // top.
        layoutParams.width = bubbleSize;
        layoutParams.height = bubbleSize;
        layoutParams.x = 20;
        layoutParams.y = 100;

        // Adding a window over other apps needs the draw-over-other-apps permission.
        windowManager.addView(floatView, layoutParams);

        floatView.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            // Raw coordinates are screen positions, so they are not shifted when the bubble itself
            // moves under the finger.
            private float rawX, rawY;
            // This is the same object that was passed to addView, so changing it and calling
            // updateViewLayout moves the bubble.
            private WindowManager.LayoutParams params = layoutParams;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // Records where the bubble and the finger were when the touch began. Every
                        // move is measured from these values.
                        initialX = params.x;
                        initialY = params.y;
                        rawX = event.getRawX();
                        rawY = event.getRawY();

                        break;
                    case MotionEvent.ACTION_UP:

                        // A 6 px move right and 3 px down stays under 10 px on both axes, so it
                        // counts as a tap.
                        int xDiff = (int) (event.getRawX() - rawX);
                        int yDiff = (int) (event.getRawY() - rawY);
                        // A finger travel under 10 px counts as a tap. The bubble is hidden first
                        // and the capture delayed 200 ms so the overlay has time to disappear
                        // before the frame is read.
                        if (Math.abs(xDiff) < 10 && Math.abs(yDiff) < 10) {
                            floatView.setVisibility(View.INVISIBLE);
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    startCapture();
                                }
                            }, 200);
                        }
                        // Consumes the release so the bubble does not also treat it as a click;
                        // other actions return false.
                        return true;

                    case MotionEvent.ACTION_MOVE:

                        // The new position is the start position plus the finger offset. From x
                        // 20, a 50 px drag right gives x 70.
                        params.x = initialX + (int) (event.getRawX() - rawX);
                        params.y = initialY + (int) (event.getRawY() - rawY);

                        // Applies the new x and y to the overlay window at once.
                        windowManager.updateViewLayout(floatView, params);
                        break;
                }
                return false;
            }
        });

        // Shaking takes a screenshot as a tap does.
        if (AppDelegate.isShakeScreenshot()) {
            ShakeDetector.register(this, new ShakeDetector.ShakeListener() {
                @Override
                public void onShake(float force) {
                    // The bubble stays hidden from the tap or shake until onFinish, so this check
                    // also ignores shakes while a capture is running.
                    if (instance == null || floatView.getVisibility() != View.VISIBLE) return;
                    floatView.setVisibility(View.INVISIBLE);
                    new Handler(Looper.getMainLooper()).postDelayed(ScreenShot.this::startCapture, 200);
                }

                @Override
                public void onAcceleration(float x, float y, float z) {
                }
            });
        }

        // Broadcast
        Intent intent = new Intent().putExtra("type", CaptureMode.SHOT).setAction("startBroadcast");
        // Announces that the screenshot service has started to any receiver of
        // "startBroadcast".
        this.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // The foreground notification is posted before the projection is obtained; newer
            // Android versions require a running foreground service for media projection.
            if (Objects.equals(intent.getAction(), "in.callelin.quanolin.action.startforeground")) {
                startForegroundNotification();
                startProjection();
            } else if (Objects.equals(intent.getAction(), "in.callelin.quanolin.action.stopforeground")) {
                // onDestroy sends stopBroadcast as well, so receivers get it twice on this path.
                sendBroadcast(new Intent().putExtra("type", CaptureMode.SHOT).setAction("stopBroadcast"));
                stopForeground(true);
                stopSelf();
            }
        } else {
            // The system passes a null intent when it restarts a START_STICKY service. The service
            // then stops rather than run without a projection.
            sendBroadcast(new Intent().putExtra("type", CaptureMode.SHOT).setAction("stopBroadcast"));
            stopForeground(true);
            stopSelf();
        }

        // START_STICKY asks the system to recreate the service after it is killed. That restart
        // arrives in the null-intent branch above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        // Cleared first, so a shake arriving during teardown finds the service gone.
        instance = null;

        // Teardown removes the overlay, releases the virtual display and closes its reader before
        // stopping the projection it belongs to, then interrupts any running capture.
        if (floatView != null) {
            windowManager.removeView(floatView);
        }

        if (virtualDisplay != null) {
            virtualDisplay.release();
        }

        if (imageReader != null) {
            imageReader.close();
        }

        if (mediaProjection != null) {
            mediaProjection.stop();
        }

        if (captureTask != null) {
            // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so onFinish does
            // not run for that shot.
            captureTask.cancel(true);
            captureTask = null;
        }

        // Unregisters only if the shake listener was registered, which happens only when the shake
        // setting was on at creation.
        if (ShakeDetector.isRegistered()) ShakeDetector.unregister();
        sendBroadcast(new Intent().putExtra("type", CaptureMode.SHOT).setAction("stopBroadcast"));
        super.onDestroy();
    }

    private void startCapture() {

        // capture runs on a worker thread, and onFinish runs on the main thread afterwards, so it
        // can show the toast and restore the bubble. The saved flag is reset for the next shot.
        captureTask = new CaptureTask(new CaptureCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
                // saved is false when any step of capture threw, or when no frame was available.
                if (!saved) {
                    Toast.makeText(ScreenShot.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
                // Shows the bubble again after every attempt, whether it succeeded or failed.
                floatView.setVisibility(View.VISIBLE);
                saved = false;
            }

            @Override
            public void capture() {

                try {
                    // If no frame is ready this yields null, and the resulting exception is caught
                    // below, so saved stays false and the error toast appears.
                    Image image = imageReader.acquireLatestImage();
                    // An RGBA_8888 image has a single plane, so plane 0 holds all of its pixels.
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Bytes per row can exceed width times bytes per pixel. With rowStride 4352,
                    // pixelStride 4 and width 1080, padding is 4352 - 4320 = 32 bytes, which is 8
                    // extra pixels per row.
                    int rowPadding = rowStride - pixelStride * metrics.widthPixels;

                    // create bitmap
                    Bitmap bmp = Bitmap.createBitmap(metrics.widthPixels + (int) ((float) rowPadding / (float) pixelStride), metrics.heightPixels, Bitmap.Config.ARGB_8888);
                    // The bitmap is widened by the padding pixels so its size matches the buffer's
                    // row layout; a narrower bitmap would not match the buffer.
                    bmp.copyPixelsFromBuffer(buffer);
                    // The reader holds at most two images, so each one must be closed to leave
                    // room for new frames.
                    image.close();

                    // crop off the row padding
                    Bitmap croppedBitmap = Bitmap.createBitmap(bmp, 0, 0, metrics.widthPixels, bmp.getHeight());
                    // The padded bitmap is no longer needed once the cropped copy exists.
                    bmp.recycle();

                    // Locale.US keeps the file name in ASCII digits whatever the device locale.
                    String now = new SimpleDateFormat(DialogUtils.getInstance().getDateFormatPattern(), Locale.US).format(new Date());
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 100 is ignored.
                    croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);

                    File file = new File(new MediaStorage(ScreenShot.this).getDirectoryPath(MediaStorage.StorageDir.SHOT), "Shot_" + now + ".png");

                    // If the file already exists, createNewFile returns false and the stream below
                    // truncates and overwrites it.
                    file.createNewFile();
                    // try-with-resources closes the stream even when the write fails, and the
                    // exception then reaches the catch below.
                    try (FileOutputStream fo = new FileOutputStream(file)) {
                        fo.write(bytes.toByteArray());
                    }

                    // Set only after the file has been written and closed; any earlier failure
                    // leaves it false.
                    saved = true;

                    // The saved notification is shown only while the notification setting is on.
                    if (AppDelegate.isNoti()) {
                        showSavedNotification(file);
                    }

                } catch (Exception e) {
                    // Any failure, such as a null image, a storage error or a failed write, is
                    // printed and leaves saved false.
                    e.printStackTrace();
                    saved = false;
                }
            }
        });

        // AsyncTask's default executor runs tasks one at a time, in the order they were started.
        captureTask.execute();

    }

    /**
     * A static nested class, so it reaches the service only through the callback.
     */
    private static class CaptureTask extends AsyncTask<Void, Boolean, String> {

        private CaptureCallback callback;

        CaptureTask(CaptureCallback callback) {
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Void... voids) {

            // Runs the whole capture on the worker thread. The String result is always null and is
            // not used.
            callback.capture();

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Runs on the main thread after capture returns, so it can update the UI.
            callback.onFinish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            callback.onStart();
        }
    }

    /**
     * onStart and onFinish run on the main thread and capture runs on the worker thread.
     */
    private interface CaptureCallback {
        void onStart();

        void onFinish();

        void capture();
    }

    /**
     * Static, so the static close-button receiver and isRunning can reach it without a service
     * reference.
     */
    private static ScreenShot instance = null;

    private void showSavedNotification(File file) {

        // Decodes the saved file again for the notification's large icon and preview.
        Bitmap bitmap = BitmapFactory.decodeFile(String.valueOf(file));
        // An id derived from epoch seconds. Values below Integer.MAX_VALUE pass through the modulo
        // unchanged, and two shots in the same second share one id, so the later notification
        // replaces the earlier.
        int notId = (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE);

        NotificationCompat.Builder mBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String title = getString(R.string.app_is_running);
            String description = getString(R.string.screenshot);
            // Creating a channel whose id already exists only updates its name and description, so
            // calling this for every shot keeps the channel's first importance.
            String NOTIFICATION_CHANNEL_ID = "ScreenCapture";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, title, importance);

            // Configure the notification channel.
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(getColor(R.color.colorAccent));
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
            mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            mBuilder.setAutoCancel(true);
            mBuilder.setSmallIcon(2131165353);
            mBuilder.setLargeIcon(bitmap);

            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.bigPicture(bitmap);
            style.setSummaryText(getString(R.string.tap_to_open));
            mBuilder.setStyle(style);
        } else {
            // Before Android O the channel id is ignored, and no channel is created.
            mBuilder = new NotificationCompat.Builder(this, "ScreenCapture");
            mBuilder.setAutoCancel(true);
            mBuilder.setSmallIcon(2131165353);
            mBuilder.setLargeIcon(bitmap);
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.bigPicture(bitmap);
            style.setSummaryText(getString(R.string.tap_to_open));
            mBuilder.setStyle(style);
        }

        mBuilder.setContentTitle(getString(R.string.screenshot) + " " + getString(R.string.saved));
        mBuilder.setContentText(file.getName());

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String AUTHORITY = "in.callelin.quanolin" + ".fileProvider";
            uri = FileProvider.getUriForFile(this, AUTHORITY, file);

        } else {
            uri = Uri.fromFile(file);
        }

        intent.setDataAndType(uri, "image/*");

        // Opening the notification shows the saved image in any app that views images.
        mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            // Uses the second-based id, so shots in different seconds get separate notifications.
            mNotificationManager.notify(notId, mBuilder.build());
        }

    }

    /**
     * True from onCreate until onDestroy or the close button clears the instance.
     */
    public static boolean isRunning() {
        return instance != null;
    }

    private void startProjection() {
        // The stored result of the granted projection request.
        ActivityResult result = AppDelegate.getResultLauncher();
        mediaProjection = projectionManager.getMediaProjection(result.getResultCode(), result.getData());
        // Android 14 refuses a virtual display of a projection that has no callback.
        mediaProjection.registerCallback(new MediaProjection.Callback() {
        }, null);

        // The display is created right after the projection, so frames reach the reader before the
        // first tap.
        createVirtualDisplay();
    }

    private void createVirtualDisplay() {
        // The reader matches the display size, and RGBA_8888 gives 4 bytes per pixel, matching the
        // ARGB_8888 bitmap. Holding two images lets acquireLatestImage drop an older frame.
        imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);

        // AUTO_MIRROR makes the display copy the default screen, so the reader keeps receiving
        // frames and capture takes the newest one.
        virtualDisplay = mediaProjection.createVirtualDisplay("ScreenCapture", screenWidth, screenHeight, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
    }

    private void startForegroundNotification() {

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("in.callelin.quanolin.action.main");
        // Tapping the notification opens MainActivity in a fresh task and clears the task that was
        // there before.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // PendingIntents must declare mutability on Android 12 and later, and FLAG_IMMUTABLE does
        // so.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.leaf_notification);
        remoteViews.setImageViewResource(R.id.img, R.drawable.r_start);
        remoteViews.setTextViewText(R.id.textView18, getString(R.string.app_is_running));

        // An explicit intent, so the close tap reaches NotificationCloseButtonHandler directly.
        Intent closeIntent = new Intent(this, NotificationCloseButtonHandler.class);
        closeIntent.putExtra("action", "close");

        remoteViews.setOnClickPendingIntent(R.id.imageButton3, PendingIntent.getBroadcast(this, 0, closeIntent, PendingIntent.FLAG_IMMUTABLE));

        // Both broadcasts use request code 0, but their intents differ, so each gets its own
        // PendingIntent.
        remoteViews.setOnClickPendingIntent(R.id.button, PendingIntent.getBroadcast(this, 0, new Intent("great"), PendingIntent.FLAG_IMMUTABLE));
        // The button keeps its click intent but is hidden.
        remoteViews.setViewVisibility(R.id.button, View.GONE);

        NotificationCompat.Builder mBuilder;

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), 2131165353);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String title = getString(R.string.app_is_running);
            String description = getString(R.string.screenshot);
            String NOTIFICATION_CHANNEL_ID = "shotNotification";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, title, importance);

            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(getColor(R.color.colorAccent));
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
            mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

            mBuilder.setContentTitle(getString(R.string.app_is_running));
            mBuilder.setTicker(getString(R.string.app_is_running));
            mBuilder.setContentText(getString(R.string.app_name));

            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setSmallIcon(2131165353);
            // The large icon is scaled to 128 × 128 without filtering.
            mBuilder.setLargeIcon(Bitmap.createScaledBitmap(bitmap, 128, 128, false));
            mBuilder.setCustomContentView(remoteViews);

        } else {
            mBuilder = new NotificationCompat.Builder(this, "shotNotification");

            mBuilder.setContentTitle(getString(R.string.app_is_running));
            mBuilder.setTicker(getString(R.string.app_is_running));
            mBuilder.setContentText(getString(R.string.app_name));

            mBuilder.setContentIntent(pendingIntent);

            mBuilder.setSmallIcon(2131165353);
            mBuilder.setLargeIcon(Bitmap.createScaledBitmap(bitmap, 128, 128, false));

            mBuilder.setCustomContentView(remoteViews);

            // Before Android O, both the collapsed and the expanded notification use the custom
            // layout.
            mBuilder.setCustomBigContentView(remoteViews);
        }

        // An ongoing notification cannot be swiped away while the service runs.
        mBuilder.setOngoing(true);

        Notification notification = mBuilder.build();

        // FLAG_NO_CLEAR keeps clear-all from removing the running notification.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        // A fixed id, so repeated starts replace the same foreground notification.
        startForeground(745, notification);

    }

    /**
     * Handles the notification's close button: it broadcasts stopBroadcast with type SHOT, then stops
     * the service.
     */
    public static class NotificationCloseButtonHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcast
            Intent broadcastIntent = new Intent();
            broadcastIntent.putExtra("type", CaptureMode.SHOT);
            broadcastIntent.setAction("stopBroadcast");
            // Receivers get stopBroadcast whether or not the service is still alive.
            context.sendBroadcast(broadcastIntent);

            if (instance != null) {
                intent.setAction("in.callelin.quanolin.action.stopforeground");
                // Clearing instance makes isRunning return false at once, before onDestroy runs.
                instance = null;
            }

            // Stopping the service runs onDestroy, which tears down the overlay and the projection
            // and sends stopBroadcast again.
            context.stopService(new Intent(context, ScreenShot.class));
        }
    }

}
