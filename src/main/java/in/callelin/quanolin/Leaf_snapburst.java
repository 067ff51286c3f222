/*
 * Runs a foreground service that takes bursts of full-screen screenshots through a MediaProjection
 * and saves each one as a PNG. The start action posts an ongoing notification, then mirrors the
 * screen through a virtual display into an ImageReader, while a draggable overlay bubble waits for
 * a tap. A tap hides the bubble, sets isRecording and schedules a runnable that reposts itself. On
 * each run it starts a CaptureTask, which copies the newest frame to a file and increments
 * shotCount. The notification's stop button and a shake both end the burst through stopCapture,
 * and the close button stops the whole service, but only while no burst is running.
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
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.capture.home.CaptureMode;
import app.capture.home.ShakeDetector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Implements ShakeListener so ShakeDetector can call onShake while a burst is running.
 */
public class Leaf_snapburst extends Service implements ShakeDetector.ShakeListener {

    private WindowManager windowManager;
    CardView floatingView;
    WindowManager.LayoutParams layoutParams;
    /**
     * Set in onCreate and cleared in onDestroy and by the close-button receiver; isRunning only
     * tests it for null.
     */
    private static Leaf_snapburst sInstance;
    MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    DisplayMetrics displayMetrics;
    /**
     * screenWidth and screenHeight come from getRealSize, so they include the system bars; they
     * size both the ImageReader and the virtual display.
     */
    int screenDensity, screenWidth, screenHeight;
    /**
     * delayMillis is Leaf_main.time in seconds times 1000, so 3 gives 3000 ms between captures.
     * shotCount is reset to 0 when each burst starts and counts only files written without an
     * exception.
     */
    int bubbleSize, delayMillis, shotCount = 0;
    ArrayList<Bitmap> bitmaps;
    ArrayList<String> paths;
    Handler handler;
    /**
     * Stays null until the capture runnable first runs and stores itself here.
     */
    Runnable captureRunnable;
    StopReceiver receiver;
    /**
     * Holds only the most recently started task, so onDestroy can cancel just that one.
     */
    CaptureTask captureTask;
    /**
     * Static so the static close-button receiver can read it; it is true from a tap on the bubble
     * until stopCapture runs.
     */
    public static boolean isRecording;

    /**
     * Registered in startForegroundNotification for the "great" action, which the notification's
     * stop button sends.
     */
    public class StopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopCapture();
        }
    }

    /**
     * Each call builds a new task. AsyncTask.execute runs tasks one after another on its default
     * serial executor, so a slow save delays the next capture rather than overlapping it.
     */
    private void startCapture() {
        captureTask = new CaptureTask(new CaptureCallback() {
            // onStart and onFinish run on the main thread around each capture and do nothing here.
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void captureImage() {
                try {
                    // acquireLatestImage skips older buffered frames and returns the newest one,
                    // or null if none is ready. A null leads to an exception inside this try,
                    // which is caught and printed, so that run saves nothing and shotCount stays
                    // the same.
                    Image image = imageReader.acquireLatestImage();
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Extra bytes per row beyond the visible width
                    int rowPadding = rowStride - pixelStride * displayMetrics.widthPixels;

                    // The buffer rows can be wider than the screen, so the bitmap is made wide
                    // enough to take whole rows. For example, with width 1080, pixelStride 4 and
                    // rowStride 4352, rowPadding is 4352 - 4320 = 32 bytes, and the bitmap is 1080
                    // + 32/4 = 1088 pixels wide.
                    Bitmap bitmap = Bitmap.createBitmap(displayMetrics.widthPixels + rowPadding / pixelStride, displayMetrics.heightPixels, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(buffer);

                    // Cleanup
                    image.close();

                    // Crops the padded bitmap back to the real screen width, for example 1088 back
                    // to 1080, and then frees the padded copy.
                    Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, displayMetrics.widthPixels, bitmap.getHeight());
                    bitmap.recycle();
                    String mPath, mName, mDate;

                    SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss", Locale.US);

                    // Date
                    mDate = mSimpleDateFormat.format(new Date());
                    mName = "Shot_" + mDate + ".png";
                    // The path is the external storage root, followed by the directory string
                    // resource, then the file name.
                    mPath = Environment.getExternalStorageDirectory().getPath()+ getString(R.string.shot_directory)+ "/" + mName;

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value of 100 has no effect.
                    croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

                    File imageFile = new File(mPath);
                    // mkdirs creates the shot directory if it is absent. If the file already
                    // exists, createNewFile returns false and the stream below overwrites it.
                    imageFile.getParentFile().mkdirs();
                    imageFile.createNewFile();
                    // try-with-resources closes the stream even when the write throws.
                    try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                        fos.write(baos.toByteArray());
                    }
                    // Reached only after the write succeeds.
                    shotCount++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        captureTask.execute();
    }

    public static boolean isRunning() {
        return sInstance != null;
    }

    /**
     * Static, so it holds no hidden reference to the service and reaches it only through the
     * callback.
     */
    private static class CaptureTask extends AsyncTask<Void, Boolean, String> {
        private CaptureCallback callback;

        CaptureTask(CaptureCallback captureCallback) {
            callback = captureCallback;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs on the background thread; the result is always null and nothing reads it.
            callback.captureImage();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            callback.onFinish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            callback.onStart();
        }
    }

    private interface CaptureCallback {
        void onStart();
        void onFinish();
        void captureImage();
    }

    /**
     * A shake ends the burst the same way the notification stop button does.
     */
    @Override
    public void onShake(float force) {
        stopCapture();
    }

    @Override
    public void onAcceleration(float x, float y, float z) {
    }

    /**
     * Static, and named by class in the notification's PendingIntent, so Android can create it
     * without a service instance.
     */
    public static class NotificationCloseButtonHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // While a burst is running, it only shows a toast and leaves the service running.
            if (!isRecording) {
                Intent statusIntent = new Intent();
                statusIntent.putExtra("type", CaptureMode.BURST);
                statusIntent.setAction("stopBroadcast");
                // Sends "stopBroadcast" with CaptureMode.BURST so other components learn that this
                // mode ended.
                context.sendBroadcast(statusIntent);
                sInstance = null;
                intent.setAction("in.callelin.quanolin.action.stopforeground");
                // stopService leads to onDestroy, which removes the overlay and releases the
                // projection.
                context.stopService(new Intent(context, Leaf_snapburst.class));
            }
            else {
                Toast.makeText(context, context.getString(R.string.please_stop_screenrecord), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void stopCapture() {
        // The isRecording guard makes repeat calls do nothing. The calls come from the "great"
        // broadcast and from onShake.
        if (isRecording) {
            isRecording = false;
            // Removing the pending repost stops new tasks from starting. A CaptureTask already
            // started is not cancelled here and may still finish its save.
            handler.removeCallbacks(captureRunnable);
            floatingView.setVisibility(View.VISIBLE);
            Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
            // The saved-count notification appears only when Leaf_main.isEnabled is set; the toast
            // always shows.
            if (Leaf_main.isEnabled) {
                showSavedNotification(shotCount);
            }
        }
    }

    private void showSavedNotification(int count) {
        NotificationCompat.Builder notificationBuilder;
        Long tsLong = new Date().getTime() / 1000;
        // The id is the current time in seconds, so saves in different seconds get separate
        // notifications instead of replacing one another. Any value below Integer.MAX_VALUE passes
        // through the % unchanged.
        int notificationNumber = (int)(tsLong % Integer.MAX_VALUE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            @SuppressLint("StringFormatInvalid") NotificationChannel channel = new NotificationChannel("SnapBurst", getString(R.string.app_is_running), NotificationManager.IMPORTANCE_HIGH);
            @SuppressLint("StringFormatInvalid") String channelDescription = getString(R.string.screenshot);
            channel.setDescription(channelDescription);
            channel.enableLights(true);
            channel.setLightColor(getColor(R.color.colorAccent));
            if (notificationManager != null) {
                // Creating a channel whose id already exists is allowed; the system keeps the
                // existing channel.
                notificationManager.createNotificationChannel(channel);
            }

            notificationBuilder = new NotificationCompat.Builder(this, "SnapBurst");
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSmallIcon(R.drawable.ic_notification_logo);
        }
        else {
            // Before Android O, NotificationCompat ignores the channel id.
            notificationBuilder = new NotificationCompat.Builder(this, "SnapBurst");
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSmallIcon(R.drawable.ic_notification_logo);
        }
        notificationBuilder.setContentTitle(String.valueOf(count)+" "+getString(R.string.screenshot)+" "+getString(R.string.saved));
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(this, Leaf_main.class);
        notificationIntent.setAction(Intent.ACTION_VIEW);
        // FLAG_UPDATE_CURRENT refreshes a matching existing PendingIntent, and FLAG_IMMUTABLE
        // supplies the mutability flag that newer Android requires.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);
        if (notificationManager != null) {
            notificationManager.notify(notificationNumber, notificationBuilder.build());
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        handler = new Handler();
        bitmaps = new ArrayList<>();
        paths = new ArrayList<>();

        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

        // Leaf_main's static size and time are read once here, so a later change takes effect only
        // when the service is created again.
        bubbleSize = Leaf_main.size;
        delayMillis = Leaf_main.time*1000;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // get the real metrics of the screen
        displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);

        Display display = windowManager.getDefaultDisplay();
        display.getRealMetrics(displayMetrics);
        Point size = new Point();
        display.getRealSize(size);
        // densityDpi is later passed to createVirtualDisplay.
        screenDensity = displayMetrics.densityDpi;
        screenWidth = size.x;
        screenHeight = size.y;

        @SuppressLint("InflateParams") View view = LayoutInflater.from(this).inflate(R.layout.leaf_float_snapburst, null, false);
        floatingView = (CardView) view;

        if (Leaf_main.isSquare) {
            // For a bubbleSize of 150, a square bubble gets radius 15 (rounded corners) and a
            // round one gets 75, a full circle.
            floatingView.setRadius(bubbleSize*0.1f);
        }
        else {
            floatingView.setRadius(bubbleSize/2f);
        }

        // TYPE_APPLICATION_OVERLAY is the overlay type from Android O on, with TYPE_SYSTEM_ALERT
        // used before. FLAG_NOT_FOCUSABLE lets key input go to the apps beneath.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
        }
        else {
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
        }
        // With TOP|START gravity, x and y are pixel offsets from the top-left corner, so the
        // bubble starts at 20, 100.
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.width = bubbleSize;
        layoutParams.height = bubbleSize;
        layoutParams.x = 20;
        layoutParams.y = 100;

        // add the view to the window
        windowManager.addView(floatingView, layoutParams);

        // the callback for dragging and tapping the view
        floatingView.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float touchX;
            private float touchY;
            // This refers to the same layoutParams object, so drags move the bubble by changing it
            // in place.
            private WindowManager.LayoutParams params = layoutParams;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Records where the bubble and finger start, for both dragging and the tap
                        // test.
                        initialX = params.x;
                        initialY = params.y;
                        touchX = event.getRawX();
                        touchY = event.getRawY();
                        return false;

                    case MotionEvent.ACTION_UP:
                        int xDiff = (int) (event.getRawX() - touchX);
                        int yDiff = (int) (event.getRawY() - touchY);
                        // A release within 10 px on both axes counts as a tap. For example, dx 6
                        // and dy -4 start a burst, but dx 12 is only a drag.
                        if (Math.abs(xDiff) < 10 && Math.abs(yDiff) < 10) {
                            isRecording = true;
                            floatingView.setVisibility(View.INVISIBLE);
                            // The shake listener is registered only when supported, so onDestroy
                            // checks ShakeDetector.isRegistered() before unregistering it.
                            if (getSystemService(SENSOR_SERVICE) != null) {
                                ShakeDetector.register(Leaf_snapburst.this, Leaf_snapburst.this);
                            }
                            // Clears the previous burst's state before the first capture is
                            // scheduled.
                            bitmaps.clear();
                            paths.clear();
                            shotCount = 0;
                            // The first run comes 200 ms after the tap, after the bubble is
                            // hidden; later runs follow every delayMillis.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // This runnable reposts itself every delayMillis and captures
                                    // on each run. It is kept in captureRunnable so stopCapture and
                                    // onDestroy can remove it. If delayMillis is 0, it reposts
                                    // with no delay on every run.
                                    captureRunnable = this;
                                    handler.postDelayed(captureRunnable, delayMillis);
                                    startCapture();
                                }
                            }, 200);
                        }
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // The drag offset is added to the start position. For example, a start x
                        // of 20 and a finger moved +50 gives x = 70.
                        params.x = initialX + (int) (event.getRawX() - touchX);
                        params.y = initialY + (int) (event.getRawY() - touchY);
                        windowManager.updateViewLayout(floatingView, params);
                        break;

                }
                return false;
            }
        });
        Intent sIntent = new Intent();
        // Announces to other components that the burst service has started.
        sIntent.setAction("snapburstBroadcast");
        sendBroadcast(sIntent);
    }

    @Override
    public void onDestroy() {
        sInstance = null;
        // Teardown order: remove the overlay, release the display, stop the projection, stop the
        // loop and the shake listener, cancel the task, close the reader, then unregister the stop
        // receiver.
        if (floatingView != null) windowManager.removeView(floatingView);
        if (virtualDisplay != null) {
            Log.d("debug", "release VirtualDisplay");
            virtualDisplay.release();
        }
        if (mediaProjection != null) mediaProjection.stop();
        handler.removeCallbacks(captureRunnable);
        if (ShakeDetector.isRegistered()) {
            ShakeDetector.unregister();
        }
        if (captureTask != null) {
            // cancel(true) also interrupts the worker, and onPostExecute does not run for a
            // cancelled task.
            captureTask.cancel(true);
            captureTask = null;
        }
        if (imageReader != null) imageReader.close();
        if (receiver != null) unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts this sticky service, and the service then
        // stops itself instead of resuming.
        if(intent == null) {
            stopForeground(true);
            stopSelf();
        }
        else if (Objects.equals(intent.getAction(), "in.callelin.quanolin.action.startforeground")) {
            startForegroundNotification();
            startProjection();
        }
        else if (Objects.equals(intent.getAction(), "in.callelin.quanolin.action.stopforeground")) {
            stopForeground(true);
            stopSelf();
        }
        // START_STICKY lets the system restart the service, and that restart is handled by the
        // null-intent branch above.
        return START_STICKY;
    }

    private void startProjection() {
        // AppDelegate.getResultLauncher().getData() must be set before the start action arrives,
        // because clone() is called on it. A copy is what gets passed to getMediaProjection.
        mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK, (Intent) AppDelegate.getResultLauncher().getData().clone());
        // From Android 14 a projection needs a callback before it may create a display.
        mediaProjection.registerCallback(new MediaProjection.Callback() {
        }, null);
        // Called only after the callback is registered, which the display creation depends on.
        createVirtualDisplay();
    }

    private void createVirtualDisplay() {
        // The reader holds up to two frames, which lets acquireLatestImage drop an old frame while
        // a new one is written.
        imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);
        // AUTO_MIRROR makes the virtual display show the main screen's content, which lands on the
        // reader's surface.
        virtualDisplay = mediaProjection.createVirtualDisplay("ShotCapture",
                screenWidth, screenHeight, screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader.getSurface(), null, null);
    }

    @SuppressLint("LaunchActivityFromNotification")
    private void startForegroundNotification() {
        Intent notificationIntent = new Intent(this, Leaf_main.class);
        notificationIntent.setAction("in.callelin.quanolin.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The request code 0 is also used by the other PendingIntents below, but their different
        // targets and actions keep them separate.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        RemoteViews notificationLayout = new RemoteViews(getPackageName(), R.layout.leaf_notification);
        notificationLayout.setImageViewResource(R.id.img, R.drawable.g_start);
        notificationLayout.setTextViewText(R.id.textView18, getString(R.string.app_is_running));
        Intent closeIntent = new Intent(this, Leaf_snapburst.NotificationCloseButtonHandler.class);
        closeIntent.putExtra("action", "close");
        PendingIntent closePendingIntent = PendingIntent.getBroadcast(this, 0, closeIntent, PendingIntent.FLAG_IMMUTABLE);
        notificationLayout.setOnClickPendingIntent(R.id.imageButton3, closePendingIntent);
        // Drops the receiver from an earlier start action, so only one StopReceiver is ever
        // registered.
        if (receiver != null) unregisterReceiver(receiver);
        receiver = new StopReceiver();
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, which includes the
        // notification's stop PendingIntent.
        ContextCompat.registerReceiver(this, receiver, new IntentFilter("great"), ContextCompat.RECEIVER_NOT_EXPORTED);
        Intent stopIntent = new Intent("great");
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE);
        notificationLayout.setOnClickPendingIntent(R.id.button, stopPendingIntent);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_logo);
        NotificationCompat.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            @SuppressLint("StringFormatInvalid") NotificationChannel channel = new NotificationChannel("BurstNotification", getString(R.string.app_is_running), NotificationManager.IMPORTANCE_HIGH);
            @SuppressLint("StringFormatInvalid") String channelDescription = getString(R.string.screenrecord);
            channel.setDescription(channelDescription);
            channel.enableLights(true);
            channel.setLightColor(getColor(R.color.colorAccent));
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }

            notificationBuilder = new NotificationCompat.Builder(this, "BurstNotification");
            notificationBuilder.setContentTitle(getString(R.string.app_is_running));
            notificationBuilder.setTicker(getString(R.string.app_is_running));
            notificationBuilder.setContentText(getString(R.string.app_name));
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setSmallIcon(R.drawable.ic_notification_logo);
            notificationBuilder.setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false));
            notificationBuilder.setCustomContentView(notificationLayout);
        }
        else {
            notificationBuilder = new NotificationCompat.Builder(this, "BurstNotification");
            notificationBuilder.setContentTitle(getString(R.string.app_is_running));
            notificationBuilder.setTicker(getString(R.string.app_is_running));
            notificationBuilder.setContentText(getString(R.string.app_name));
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setSmallIcon(R.drawable.ic_notification_logo);
            notificationBuilder.setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false));
            notificationBuilder.setCustomContentView(notificationLayout);
            // Only the pre-O branch also sets the custom layout as the expanded view.
            notificationBuilder.setCustomBigContentView(notificationLayout);
        }
        notificationBuilder.setOngoing(true);
        Notification notification = notificationBuilder.build();
        // The fixed id 745 means a repeated start action replaces the same ongoing notification.
        startForeground(745, notification);
    }
}
