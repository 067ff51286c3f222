/*
 * Runs a foreground service that floats a draggable two-button overlay above other apps, for
 * taking screenshots and recording the screen. The screenshot button mirrors the display into an
 * ImageReader, copies one frame into a bitmap on an AsyncTask and writes it as a PNG. The record
 * button alternates start and stop; Leaf_main.method picks MediaRecorder (0) or ScreenEncoder (1).
 * A MediaProjection is built lazily from the consent result held by AppDelegate, and onDestroy
 * releases it with the overlay, display and receiver. The static recording flag and instance link
 * the service to its two broadcast receivers, which the foreground notification's buttons trigger.
 */
package in.callelin.quanolin;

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
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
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
import encoder.ScreenEncoder;
import encoder.VirtualDisplayEncoder;
import encoder.CaptureSession;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * One live service is tracked through the static instance. Overlay state, projection objects and
 * recorders are all fields that the click handlers, receivers and onDestroy share on the main
 * thread; only captureFrame runs elsewhere.
 */
public class Leaf_finalshotrecord extends Service {

    /**
     * Static so both receivers can read it. startRecording sets it; stopRecording, or a failed
     * method-1 start, clears it.
     */
    public static boolean recording;
    /**
     * Set in onCreate and cleared in onDestroy and by NotificationCloseButtonHandler, so isRunning
     * reports false once either has run.
     */
    private static Leaf_finalshotrecord instance;
    /**
     * Keyed by the Surface rotation constants 0 to 3, holding the orientation hint in degrees that
     * the static block assigns to each.
     */
    private static final SparseIntArray rotationMap = new SparseIntArray();
    /**
     * Non-null only between a successful startScreenRecorder and stopScreenRecorder; it is read
     * and written under recorderLock.
     */
    private static ScreenEncoder screenRecorder;
    private static final Object recorderLock;
    /**
     * Passed to each encoder that ScreenEncoder drives; both callbacks are empty, so start and
     * stop events from the encoders change nothing here.
     */
    private static final CaptureSession.SessionListener recorderListener = new CaptureSession.SessionListener() {
        @Override
        public void onStarted(CaptureSession task) {
        }
        @Override
        public void onStopped(CaptureSession task) {
        }
    };


    static {
        // ROTATION_0 maps to 90 degrees, ROTATION_90 to 0, ROTATION_180 to 270 and ROTATION_270 to
        // 180.
        rotationMap.append(Surface.ROTATION_0, 90);
        rotationMap.append(Surface.ROTATION_90, 0);
        rotationMap.append(Surface.ROTATION_180, 270);
        rotationMap.append(Surface.ROTATION_270, 180);
        recorderLock = new Object();

    }
    /**
     * Written by captureFrame on the AsyncTask's worker thread and read then reset to false by
     * onCaptureEnd on the main thread, so each shot starts as unsaved.
     */
    boolean shotSaved = false;
    /**
     * Counts record-button clicks: 1 means recording was just started, 2 stops it and returns the
     * count to 0. StopRecordingReceiver and a failed method-1 start also reset it to 0.
     */
    int clickCount;
    /**
     * Width and height in pixels of each overlay button, also used for the corner radius; read
     * once from Leaf_main.size in onCreate.
     */
    int buttonSize;
    ProjectionCallback projectionCallback;
    StopRecordingReceiver stopReceiver;
    /**
     * Set by prepareMediaRecorder for each method-0 recording and checked in stopRecording before
     * the video notification is shown.
     */
    File outputFile;
    private WindowManager windowManager;
    /**
     * Real display size in pixels, including system bars, captured once in onCreate; a later
     * rotation does not update it.
     */
    int screenWidth;
    int screenHeight;
    int screenDensity;
    /**
     * Holds the latest screenshot task so onDestroy can cancel it.
     */
    CaptureTask captureTask;
    ImageView shotButton;
    ImageView recButton;
    private View floatingView;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }

    /**
     * Filled with the real display metrics in onCreate; captureFrame uses its widthPixels and
     * heightPixels to unpack the reader's buffer.
     */
    DisplayMetrics metrics;
    ImageReader imageReader;
    MediaRecorder mediaRecorder;
    MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    VirtualDisplay virtualDisplay;

    /**
     * True from onCreate until onDestroy or the notification's close button clears instance.
     */
    public static boolean isRunning() {
        return instance != null;
    }

    /**
     * Decodes the saved PNG and posts it as a big-picture notification whose tap opens the image
     * in a viewer app.
     */
    private void showShotNotification(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(String.valueOf(file));
        // Seconds since the epoch, reduced modulo Integer.MAX_VALUE so the cast to int cannot
        // overflow; a time of 1000500 ms gives id 1000. Two shots saved within the same second
        // share an id, so the later notification replaces the earlier one.
        int notificationId = (int)((new Date().getTime()/1000L)%Integer.MAX_VALUE);
        NotificationCompat.Builder notificationBuilder;

        // Channels exist only from API 26; calling createNotificationChannel again with the same
        // id does not create a second channel, so repeating it per notification is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence name = getString(R.string.app_is_running);
            String description = getString(R.string.screenshot);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("SnapPlus1",name,importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(getColor(R.color.colorAccent));

            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }

            notificationBuilder =
                    new NotificationCompat.Builder(this,"SnapPlus1");
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSmallIcon(R.drawable.logo_home);
            notificationBuilder.setLargeIcon(bitmap);

            NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle();
            bigStyle.bigPicture(bitmap);
            bigStyle.setSummaryText(getString(R.string.tap_to_open));
            notificationBuilder.setStyle(bigStyle);
            notificationBuilder.setContentTitle(getString(R.string.screenshot)+" "+getString(R.string.saved));

        }else {
            notificationBuilder =
                    new NotificationCompat.Builder(this,"SnapPlus1");
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSmallIcon(R.drawable.logo_home);
            notificationBuilder.setLargeIcon(bitmap);

            NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle();
            bigStyle.bigPicture(bitmap);
            bigStyle.setSummaryText(getString(R.string.tap_to_open));
            notificationBuilder.setStyle(bigStyle);
            notificationBuilder.setContentTitle(getString(R.string.screenshot)+" "+getString(R.string.saved));
        }

        notificationBuilder.setContentText(file.getName());

        Intent myIntent = new Intent();
        myIntent.setAction(Intent.ACTION_VIEW);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri imageUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            imageUri = FileProvider.getUriForFile(this, "in.callelin.quanolin.fileProvider", file);
        } else {
            imageUri = Uri.fromFile(file);
        }

        myIntent.setDataAndType(imageUri,"image/*");

        // A mutability flag is mandatory for PendingIntents on Android 12 and later; the intent is
        // never filled in by the receiver, so it is immutable.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0,myIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    /**
     * Same flow as showShotNotification, but the picture is a MINI_KIND thumbnail taken from the
     * video, and it posts to a separate channel for recordings.
     */
    private void showVideoNotification(File file) {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(String.valueOf(file),MediaStore.Images.Thumbnails.MINI_KIND);
        // Same seconds-based id as for screenshots, so a video and a screenshot saved within the
        // same second replace each other.
        int notificationId = (int)((new Date().getTime()/1000L)%Integer.MAX_VALUE);
        NotificationCompat.Builder notificationBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence name = getString(R.string.app_is_running);
            String description = getString(R.string.screenrecord);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("SnapPlus2",name,importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(getColor(R.color.colorAccent));

            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }

            notificationBuilder =
                    new NotificationCompat.Builder(this,"SnapPlus2");
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSmallIcon(R.drawable.logo_home);
            notificationBuilder.setLargeIcon(bitmap);

            NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle();
            bigStyle.bigPicture(bitmap);
            bigStyle.setSummaryText(getString(R.string.tap_to_open));
            notificationBuilder.setStyle(bigStyle);
            // Title is rec_started up to its first space plus saved; "Recording started" would
            // give "Recording saved". The string must contain a space, or substring(0, -1) throws
            // StringIndexOutOfBoundsException.
            notificationBuilder.setContentTitle(getString(R.string.rec_started).substring(0, getString(R.string.rec_started).indexOf(' '))+" "+getString(R.string.saved));

        }else {
            notificationBuilder =
                    new NotificationCompat.Builder(this,"SnapPlus2");
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSmallIcon(R.drawable.logo_home);
            notificationBuilder.setLargeIcon(bitmap);

            NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle();
            bigStyle.bigPicture(bitmap);
            bigStyle.setSummaryText(getString(R.string.tap_to_open));
            notificationBuilder.setStyle(bigStyle);
            notificationBuilder.setContentTitle(getString(R.string.rec_started).substring(0, getString(R.string.rec_started).indexOf(' '))+" "+getString(R.string.saved));
        }

        notificationBuilder.setContentText(file.getName());

        Intent myIntent = new Intent();
        myIntent.setAction(Intent.ACTION_VIEW);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri videoUri;

        // Same content-URI choice as for screenshots, with a video MIME type so that a video
        // player handles the tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            videoUri = FileProvider.getUriForFile(this, "in.callelin.quanolin.fileProvider", file);
        } else {
            videoUri = Uri.fromFile(file);
        }

        myIntent.setDataAndType(videoUri,"video/*");

        PendingIntent pendingIntent = PendingIntent.getActivity(this,0,myIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first so isRunning is true as soon as the service exists, even before the overlay
        // has been added.
        instance = this;

        //Ssl pinning
        CertificatePinner.Builder certificateBuilder = new CertificatePinner.Builder();
        certificateBuilder.add("pinned-host.example",
                "sha256/4nc/8wyAHAWTK3nX57Vn3orb9zLJC9XgNztgFpx89n0=");
        certificateBuilder.add("pinned-host.example",
                "sha256/yRqVpfsVtxM/5b+TeGyhnUtVA3B41VtTZkFDLDlSCBE=");
        certificateBuilder.add("pinned-host.example",
                "sha256/klO23nT2ehFDXCfx3eHTDRESMz3asj1muO+4aIdjiuY=");
        certificateBuilder.add("pinned-host.example",
                "sha256/grX4Ta9HpZx6tSHkmCrvpApTQGo67CYDnvprLg5yRME=");

        CertificatePinner certificateBundle = certificateBuilder.build();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.certificatePinner(certificateBundle);
        builder.connectTimeout(30L, TimeUnit.SECONDS);
        builder.writeTimeout(30L, TimeUnit.SECONDS);
        builder.readTimeout(30L, TimeUnit.SECONDS);
        builder.build();

        // The size is taken once, so a change to Leaf_main.size reaches the overlay only after the
        // service is recreated.
        buttonSize = Leaf_main.size;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);

        Display display = windowManager.getDefaultDisplay();
        display.getRealMetrics(metrics);
        Point size = new Point();
        display.getRealSize(size);
        // These values size the screenshot ImageReader, both virtual displays for method 0 and the
        // MediaRecorder video, so all of them match the full physical display.
        screenDensity = metrics.densityDpi;
        screenWidth = size.x;
        screenHeight = size.y;

        projectionManager = (MediaProjectionManager) getSystemService
                (Context.MEDIA_PROJECTION_SERVICE);

        // Inflated without a parent, so root layout attributes from the XML are dropped; the
        // window's size and position come only from params in addView.
        floatingView = LayoutInflater.from(this).inflate(R.layout.leaf_float_finalshotrecord, null);

        CardView shotCard = floatingView.findViewById(R.id.card1);
        CardView recCard = floatingView.findViewById(R.id.card2);

        shotCard.setRadius(buttonSize/2f);
        recCard.setRadius(buttonSize/2f);
        // The square style uses a tenth of buttonSize, otherwise half; a buttonSize of 100
        // gives 10 or 50. The buttons themselves are buttonSize pixels on each side.
        if (Leaf_main.isSquare) {
            shotCard.setRadius(buttonSize*0.1f);
            recCard.setRadius(buttonSize*0.1f);
        } else {
            shotCard.setRadius(buttonSize/2f);
            recCard.setRadius(buttonSize/2f);
        }

        // From API 26, overlay windows must use TYPE_APPLICATION_OVERLAY.
        // FLAG_NOT_FOCUSABLE leaves key input to the app underneath. The overlay permission must
        // already be granted, or addView fails.
        final WindowManager.LayoutParams params;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }

        // Places the window relative to the top-left corner, 20 px from the left and 100 px from
        // the top; the touch listeners later move it by changing x and y.
        params.gravity = Gravity.START | Gravity.TOP;
        params.x = 20;
        params.y = 100;
        windowManager.addView(floatingView,params);

        shotButton = floatingView.findViewById(R.id.img_shot);
        recButton = floatingView.findViewById(R.id.img_rec);

        // Both buttons are forced to buttonSize square, whatever size the layout XML gives them.
        ViewGroup.LayoutParams shotParams = shotButton.getLayoutParams();
        shotParams.height = shotParams.width = buttonSize;

        ViewGroup.LayoutParams recParams = recButton.getLayoutParams();
        recParams.height = recParams.width = buttonSize;

        // Shot-Button
        shotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The projection is created lazily from the consent result in
                // AppDelegate.getResultLauncher().getData(), which must be set when this runs. A clone
                // of that Intent is passed rather than the stored one.
                if (mediaProjection == null) {
                    mediaProjection = projectionManager.getMediaProjection(
                            Activity.RESULT_OK, (Intent) AppDelegate.getResultLauncher().getData().clone());
                    // From Android 14 a projection needs a callback before it may create a display.
                    projectionCallback = new ProjectionCallback();
                    mediaProjection.registerCallback(projectionCallback, null);
                }
                // The reader and its display are made at the first shot and mirror on for the later
                // ones.
                if (imageReader == null) createImageReader();
                // Hiding the overlay keeps it out of the captured frame, and the 200 ms delay
                // gives the display time to redraw without it before the frame is read;
                // onCaptureEnd shows it again.
                floatingView.setVisibility(View.INVISIBLE);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        takeScreenshot();
                    }
                }, 200);
            }
        });

        // Record-Button
        recButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon and alpha are changed before startRecording, so the recording begins
                // with the overlay already faded to 0.2, or hidden when hideButton is set.
                clickCount+=1;
                if (clickCount == 1) {
                    recButton.setImageResource(R.drawable.b_stop);
                    floatingView.setAlpha(0.2f);
                    startRecording();
                } else if (clickCount == 2) {
                    recButton.setImageResource(R.drawable.b_start);
                    floatingView.setAlpha(1f);
                    stopRecording();
                    clickCount = 0;
                }
            }
        });

        // TouchListener1
        shotButton.setOnTouchListener(new View.OnTouchListener() {
            private WindowManager.LayoutParams touchParams = params;
            private int startX;
            private int startY;
            private float touchX;
            private float touchY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = touchParams.x;
                        startY = touchParams.y;
                        touchX = event.getRawX();
                        touchY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Raw screen coordinates are used because the view moves with the window;
                        // view-relative coordinates would shift with each update and make the drag
                        // jitter.
                        touchParams.x = startX + (int) (event.getRawX() - touchX);
                        touchParams.y = startY + (int) (event.getRawY() - touchY);
                        windowManager.updateViewLayout(floatingView, touchParams);
                        break;
                    case MotionEvent.ACTION_UP:
                        int dx = (int) (event.getRawX() - touchX);
                        int dy = (int) (event.getRawY() - touchY);
                        if (Math.abs(dx) < 10 && Math.abs(dy) < 10) {
                            shotButton.callOnClick();
                        }
                        // Consuming ACTION_UP stops the view's own click handling, so a tap runs
                        // the click listener only once, through callOnClick, and a drag does not
                        // run it at all.
                        return true;
                }
                return false;
            }
        });

        //TouchListener2
        recButton.setOnTouchListener(new View.OnTouchListener() {
            private WindowManager.LayoutParams touchParams = params;
            private int startX;
            private int startY;
            private float touchX;
            private float touchY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = touchParams.x;
                        startY = touchParams.y;
                        touchX = event.getRawX();
                        touchY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        touchParams.x = startX + (int) (event.getRawX() - touchX);
                        touchParams.y = startY + (int) (event.getRawY() - touchY);
                        windowManager.updateViewLayout(floatingView, touchParams);
                        break;
                    case MotionEvent.ACTION_UP:
                        int dx = (int) (event.getRawX() - touchX);
                        int dy = (int) (event.getRawY() - touchY);
                        if (Math.abs(dx) < 10 && Math.abs(dy) < 10) {
                            recButton.callOnClick();
                        }
                        return true;
                }
                return false;
            }
        });

        // Sends an action-only broadcast once the overlay is in place.
        sendBroadcast(new Intent().setAction("finalshotBroadcast"));

    }

    @Override
    public void onDestroy() {
        instance = null;

        // The overlay is removed first so the floating window does not outlive the service.
        if (floatingView != null) windowManager.removeView(floatingView);

        // The virtual display is released before the projection stops, so it never mirrors a dead
        // projection. For method 0, releaseProjection also unregisters the callback.
        if (virtualDisplay != null) virtualDisplay.release();
        if (mediaProjection != null) mediaProjection.stop();

        if (Leaf_main.method == 0) {
            releaseProjection();
        } else {
            if (mediaProjection != null) {
                mediaProjection.stop();
                mediaProjection = null;
            }
        }
        // The receiver is registered only by startForegroundNotification; the null check covers a
        // service that never reached the foreground, where unregistering would throw.
        if (stopReceiver != null) unregisterReceiver(stopReceiver);

        // Cancelling interrupts the worker thread, but a captureFrame already running may still
        // finish writing the file.
        if (captureTask != null) {
            captureTask.cancel(true);
            captureTask = null;
        }
        if (imageReader != null) imageReader.close();

        super.onDestroy();
    }

    /**
     * The start action promotes the service to the foreground, and any other non-null action
     * except stop is ignored. The stop action shows an error toast and then falls through to shut
     * down. A null intent, as in a sticky restart, also ends in stopSelf.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Objects.equals(intent.getAction(), "in.callelin.quanolin.action.startforeground")) {
                startForegroundNotification();
                return START_STICKY;
            } else if (!Objects.equals(intent.getAction(),"in.callelin.quanolin.action.stopforeground")) {
                return START_STICKY;
            }
            Toast.makeText(this,R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
        }

        stopForeground(true);
        stopSelf();
        return START_STICKY;
    }

    /**
     * Holds up to 5 RGBA frames at real screen size. The auto-mirror display copies the default
     * display into the reader's surface continuously, so any later shot just takes the latest
     * frame. mediaProjection must already exist.
     */
    private void createImageReader() {
        imageReader = ImageReader.newInstance(
                screenWidth, screenHeight, PixelFormat.RGBA_8888, 5);

        virtualDisplay = mediaProjection.createVirtualDisplay(
                "ScreenCapture",
                screenWidth,
                screenHeight,
                screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader.getSurface(),
                null,
                null);
    }

    /**
     * The AsyncTask runs captureFrame on a worker thread and then onCaptureEnd on the main thread,
     * which shows the overlay again and reports failure by toast when shotSaved is still false.
     */
    private void takeScreenshot() {
        captureTask = new CaptureTask(new CaptureListener() {
            @Override
            public void onCaptureStart() {

            }

            @Override
            public void onCaptureEnd() {
                if (!shotSaved) Toast.makeText(Leaf_finalshotrecord.this,
                        getString(R.string.error), Toast.LENGTH_SHORT).show();
                floatingView.setVisibility(View.VISIBLE);
                shotSaved = false;
            }

            @Override
            public void captureFrame() {
                try {
                    // Returns the newest queued frame and drops older ones. If no frame has
                    // arrived yet it returns null, the next line throws, and the catch leaves
                    // shotSaved false.
                    Image image = imageReader.acquireLatestImage();
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();

                    // Rows in the buffer may be padded. With width 1080, pixelStride 4 and
                    // rowStride 4352, the padding is 32 bytes, or 8 pixels, so the temporary
                    // bitmap is 1088 wide to match the buffer's layout for copyPixelsFromBuffer;
                    // the crop below trims it back to 1080.
                    int rowPadding = rowStride - pixelStride * metrics.widthPixels;
                    // create fullscreen bitmap
                    final Bitmap bitmap =
                            Bitmap.createBitmap(
                                    metrics.widthPixels + rowPadding / pixelStride,
                                    metrics.heightPixels,
                                    Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(buffer);
                    // Closing frees the image's slot in the reader, which holds at most 5 at once.
                    image.close();
                    // crop it to mobile screen size
                    final Bitmap finalBitmap =
                            Bitmap.createBitmap(
                                    bitmap,
                                    0,0,
                                    metrics.widthPixels,
                                    bitmap.getHeight());
                    bitmap.recycle();
                    // save it
                    String time = new SimpleDateFormat
                            ("dd-MM-yyyy_HH-mm-ss", Locale.US).format(new Date());
                    // caching and compressing
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value of 100 has no effect.
                    finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                    // creating file
                    final File file = new File(Environment.getExternalStorageDirectory().getPath()
                            + getString(R.string.shot_directory)
                            + "/Shot_" + time + ".png");
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                    try (FileOutputStream fo = new FileOutputStream(file)) {
                        // write media
                        fo.write(bytes.toByteArray());
                    }
                    // Set only after the bytes are written, so any exception on the way leaves the
                    // shot counted as failed.
                    shotSaved = true;

                    if (Leaf_main.isEnabled) {
                        showShotNotification(file);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    shotSaved = false;
                }
            }
        });
        captureTask.execute();
    }

    /**
     * Leaf_main.method picks the recording path. Method 0 records with MediaRecorder into
     * outputFile. Method 1 uses ScreenEncoder, which writes to ScreenEncoder.outputPath.
     * Any other value only sets the flag.
     */
    private void startRecording() {
        // Set before either path starts, so the receivers treat the service as recording even
        // while startup is still in progress.
        recording = true;

        if (Leaf_main.hideButton) floatingView.setVisibility(View.INVISIBLE);

        // The directory is created here for both methods; prepareMediaRecorder and
        // startScreenRecorder only build file paths inside it.
        File dir = new File(Environment.getExternalStorageDirectory().getPath()
                + getString(R.string.rec_directory));
        if (!dir.exists()) dir.mkdirs();

        if (Leaf_main.method == 0) {
            try {
                // A new callback is made on each start and registered on the projection, whether
                // it already existed or was just created.
                projectionCallback = new ProjectionCallback();

                if (mediaProjection == null) {
                    mediaProjection = projectionManager.getMediaProjection(
                            Activity.RESULT_OK, (Intent) AppDelegate.getResultLauncher().getData().clone());
                }

                mediaProjection.registerCallback(projectionCallback, null);
                // The order is required: prepare must succeed before getSurface can feed the
                // virtual display, and the display must exist before start. If prepare failed,
                // getSurface throws IllegalStateException, which the catch below reports.
                mediaRecorder = new MediaRecorder();
                prepareMediaRecorder();
                virtualDisplay = createRecordDisplay();
                mediaRecorder.start();
                showToast(this, getString(R.string.rec_started), 600);
            } catch (Exception e) {
                e.printStackTrace();
                showToast(this, getString(R.string.error)+" "+e.getMessage(), 2000);
            }
        } else if (Leaf_main.method == 1) {
            // The toast is shown before the encoder starts, so it also appears when
            // startScreenRecorder then fails and resets the button.
            showToast(this, getString(R.string.rec_started), 600);
            startScreenRecorder();
        }


    }

    private void stopRecording() {
        recording = false;
        if (Leaf_main.method == 0) {
            if (mediaRecorder != null) {
                try {
                    // MediaRecorder.stop throws a RuntimeException when no valid data was
                    // recorded, for example when stop follows start almost at once; the catch
                    // still releases the display.
                    mediaRecorder.stop();
                    mediaRecorder.release();
                    releaseVirtualDisplay();

                    showToast(this, getString(R.string.saved), 600);

                    // The notification is skipped when notifications are off or no file was
                    // written.
                    if (Leaf_main.isEnabled && outputFile != null && outputFile.exists()) {
                        showVideoNotification(outputFile);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    releaseVirtualDisplay();
                    showToast(this, getString(R.string.error)+" "+e.getMessage(), 2000);
                }
            }
        } else if (Leaf_main.method == 1) {
            stopScreenRecorder();
            showToast(this, getString(R.string.saved), 600);

            if (Leaf_main.isEnabled) {
                // ScreenEncoder.outputPath holds the file that ScreenEncoder writes to; the
                // notification appears only if that file exists after stopping.
                File file = new File(ScreenEncoder.outputPath);
                if (file.exists()) showVideoNotification(file);
            }
        }

    }

    /**
     * Builds the ongoing notification that keeps the service in the foreground. It has a custom
     * layout with a stop button, a close button and a tap target that reopens Leaf_main in a fresh
     * task.
     */
    private void startForegroundNotification() {
        Intent notificationIntent = new Intent(this, Leaf_main.class);
        notificationIntent.setAction("in.callelin.quanolin.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        RemoteViews notificationLayout = new RemoteViews(getPackageName(),
                R.layout.leaf_notification);
        notificationLayout.setImageViewResource(R.id.img,R.drawable.b_start);
        notificationLayout.setTextViewText(R.id.textView18,getString(R.string.app_is_running));
        // The notification's stop button is shown only when Leaf_main.hideButton is set, which also
        // hides the overlay while recording.
        if (!Leaf_main.hideButton) notificationLayout.setViewVisibility(R.id.button,View.GONE);

        Intent closeIntent = new Intent(this, NotificationCloseButtonHandler.class);
        closeIntent.putExtra("action", "close");
        PendingIntent closePendingIntent = PendingIntent.getBroadcast(this, 0, closeIntent, PendingIntent.FLAG_IMMUTABLE);

        // The notification button broadcasts "great", and this receiver turns that broadcast into
        // a stop. It stays registered until onDestroy, or until a repeated start action replaces it.
        if (stopReceiver != null) unregisterReceiver(stopReceiver);
        stopReceiver = new StopRecordingReceiver();
        // A PendingIntent fires as this app, so the button's "great" broadcast reaches this
        // non-exported receiver, while the same action sent by other apps does not.
        ContextCompat.registerReceiver(this, stopReceiver, new IntentFilter("great"), ContextCompat.RECEIVER_NOT_EXPORTED);
        final Intent actionIntent = new Intent("great");
        // Both broadcast PendingIntents use request code 0, but one targets a component and the
        // other an action, so they stay distinct and neither replaces the other.
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this,0,actionIntent, PendingIntent.FLAG_IMMUTABLE);
        notificationLayout.setOnClickPendingIntent(R.id.button,stopPendingIntent);

        notificationLayout.setOnClickPendingIntent(R.id.imageButton3, closePendingIntent);

        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.logo_home);

        NotificationCompat.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence name = getString(R.string.app_is_running);
            String description = getString(R.string.screenrecord);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("SnapPlusNotification",name,importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(getColor(R.color.colorAccent));

            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }

            notificationBuilder =
                    new NotificationCompat.Builder(this,"SnapPlusNotification");
            notificationBuilder.setContentTitle(getString(R.string.app_is_running));
            notificationBuilder.setTicker(getString(R.string.app_is_running));
            notificationBuilder.setContentText(getString(R.string.app_name));
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setSmallIcon(R.drawable.logo_home);
            // The logo is scaled to 128x128 pixels without filtering before it is used as the
            // large icon.
            notificationBuilder.setLargeIcon(Bitmap.createScaledBitmap(icon,128,128,false));
            notificationBuilder.setCustomContentView(notificationLayout);

        }else {
            notificationBuilder =
                    new NotificationCompat.Builder(this,"SnapPlusNotification");
            notificationBuilder.setContentTitle(getString(R.string.app_is_running));
            notificationBuilder.setTicker(getString(R.string.app_is_running));
            notificationBuilder.setContentText(getString(R.string.app_name));
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setSmallIcon(R.drawable.logo_home);
            notificationBuilder.setLargeIcon(Bitmap.createScaledBitmap(icon,128,128,false));
            notificationBuilder.setCustomContentView(notificationLayout);
            // Only the pre-API 26 branch also sets the expanded view, so there the custom layout
            // fills both the collapsed and the expanded notification.
            notificationBuilder.setCustomBigContentView(notificationLayout);
        }

        notificationBuilder.setOngoing(true);
        Notification notification = notificationBuilder.build();
        // The id must be non-zero. Repeating the start action rebuilds the notification under the
        // same id and updates it in place.
        startForeground(745,notification);
    }

    /**
     * Inner class, so it can reach the overlay and counter. It repeats the record button's second
     * click: the overlay is shown again, because hideButton may have hidden it, and stopRecording
     * runs. It does nothing when not recording.
     */
    public class StopRecordingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (recording) {
                floatingView.setVisibility(View.VISIBLE);
                clickCount = 0;
                recButton.setImageResource(R.drawable.b_start);
                floatingView.setAlpha(1f);
                stopRecording();
            }
        }
    }

    /**
     * Static and registered elsewhere, so it can only see the static fields. It refuses to close
     * while recording; otherwise it broadcasts stopBroadcast with the capture mode and stops the
     * service, whose onDestroy removes the overlay and releases capture resources.
     */
    public static class NotificationCloseButtonHandler extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (recording) {
                Toast.makeText(context, R.string.please_stop_screenrecord, Toast.LENGTH_SHORT).show();
            } else {
                Intent statusIntent = new Intent();
                statusIntent.putExtra("type", CaptureMode.SNAP_PLUS);
                statusIntent.setAction("stopBroadcast");
                context.sendBroadcast(statusIntent);

                instance = null;
                intent.setAction("in.callelin.quanolin.action.stopforeground");
                Intent stopIntent = new Intent(context, Leaf_finalshotrecord.class);
                context.stopService(stopIntent);
                recording = false;
            }
        }
    }

    /**
     * Shows a short toast at the top and cancels it after durationMs, so 600 ms cuts it well short
     * of LENGTH_SHORT. Handler() binds to the calling thread's looper, so this must be called on
     * the main thread.
     */
    public void showToast(final Service service, final String msg, final int durationMs) {
        final Toast toast = Toast.makeText(service, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
            public void run(){
                toast.cancel();
            }
        }, durationMs);
    }

    /**
     * Mirrors the default display into the MediaRecorder's input surface at real screen size; it
     * can only be called after prepareMediaRecorder has succeeded.
     */
    public VirtualDisplay createRecordDisplay() {
        return mediaProjection.createVirtualDisplay(Leaf_main.class.getSimpleName(),
                screenWidth, screenHeight,
                screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mediaRecorder.getSurface(), null /*Callbacks*/, null
                /*Handler*/);
    }

    /**
     * Runs when the projection stops, whether through mediaProjection.stop or through the system
     * or user ending capture, and releases the display and unregisters itself.
     */
    private class ProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            releaseVirtualDisplay();
            if (mediaProjection != null)
                mediaProjection.unregisterCallback(projectionCallback);
        }
    }

    public void releaseVirtualDisplay() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
    }

    /**
     * Unregisters the callback before stopping, so the stop does not trigger ProjectionCallback,
     * and clears the field so the next shot or recording builds a new projection.
     */
    public void releaseProjection() {
        if (mediaProjection != null) {
            if (projectionCallback != null)
                mediaProjection.unregisterCallback(projectionCallback);
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    /**
     * Configures the recorder for one file, taking bit rate, frame rate and codecs from the
     * high-quality camcorder profile. MediaRecorder requires sources before the output format, the
     * format before encoders and size, and all of them before prepare.
     */
    public void prepareMediaRecorder() {
        String time = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss", Locale.US).format(new Date());
        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        int videoBitrate = profile.videoBitRate;
        int videoFrameRate = profile.videoFrameRate;
        int codec = profile.videoCodec;
        int audioCodec = profile.audioCodec;
        int sampleRate = profile.audioSampleRate;
        int bitRate = profile.audioBitRate;
        int channel = profile.audioChannels;

        // rec_directory must begin and end with a separator for "Rec_" to land inside the
        // directory created in startRecording; names have one-second resolution.
        outputFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+
                getString(R.string.rec_directory) + "Rec_" + time + ".mp4" );

        // When muted, no audio source is set, so the file has a video track only and the profile's
        // audio values are unused.
        if (Leaf_main.isMuted) {
            try {
                mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setVideoSize(screenWidth, screenHeight);
                mediaRecorder.setVideoEncoder(codec);
                mediaRecorder.setVideoEncodingBitRate(videoBitrate);
                mediaRecorder.setVideoFrameRate(videoFrameRate);
                mediaRecorder.setOutputFile(String.valueOf(outputFile));

                int rotation = windowManager.getDefaultDisplay().getRotation();
                int orientation = rotationMap.get(rotation + 90);
                mediaRecorder.setOrientationHint(orientation);

                // Only IOException is caught here; IllegalStateException or
                // IllegalArgumentException from the setters propagates to the catch in
                // startRecording.
                mediaRecorder.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setVideoSize(screenWidth, screenHeight);
                mediaRecorder.setAudioEncoder(audioCodec);
                mediaRecorder.setVideoEncoder(codec);
                mediaRecorder.setAudioChannels(channel);
                mediaRecorder.setAudioSamplingRate(sampleRate);
                mediaRecorder.setAudioEncodingBitRate(bitRate);
                mediaRecorder.setVideoEncodingBitRate(videoBitrate);
                mediaRecorder.setVideoFrameRate(videoFrameRate);
                mediaRecorder.setOutputFile(String.valueOf(outputFile));

                int rotation = windowManager.getDefaultDisplay().getRotation();
                int orientation = rotationMap.get(rotation + 90);
                mediaRecorder.setOrientationHint(orientation);
                mediaRecorder.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static, so it holds only the listener. The listener is an anonymous class that still refers
     * to the service until the task ends.
     */
    private static class CaptureTask extends AsyncTask<Void, Boolean, String> {
        private CaptureListener listener;
        CaptureTask(CaptureListener listener) {
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... params) {
            listener.captureFrame();
            return null;
        }

        /**
         * Runs on the main thread after captureFrame returns, whether or not the save succeeded,
         * and also after a cancel arrives too late to stop doInBackground.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            listener.onCaptureEnd();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listener.onCaptureStart();
        }
    }

    private interface CaptureListener {
        void onCaptureStart();
        void onCaptureEnd();
        void captureFrame();
    }

    private void startScreenRecorder() {
        // The lock and the recorder are both static, so at most one ScreenEncoder exists at a
        // time. A start call while one exists does nothing.
        synchronized (recorderLock) {
            if (screenRecorder == null) {
                if (mediaProjection == null) {
                    mediaProjection = projectionManager.getMediaProjection(
                            Activity.RESULT_OK, (Intent) AppDelegate.getResultLauncher().getData().clone());
                }
                if (mediaProjection != null) {
                    // Unlike method 0, the size comes from the resource display metrics, not the
                    // real display size, so the two methods can record different frame sizes.
                    final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    final int densityDpi = displayMetrics.densityDpi;
                    try {
                        // Same directory and one-second naming as prepareMediaRecorder, so two
                        // recordings started within one second would share a path.
                        screenRecorder = new ScreenEncoder(Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.rec_directory) + "Rec_" + new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss", Locale.US).format(new Date()) + ".mp4");
                        // the encoders attach themselves to screenRecorder
                        new VirtualDisplayEncoder(screenRecorder, recorderListener,
                                mediaProjection, displayMetrics.widthPixels, displayMetrics.heightPixels, densityDpi);
                        if (!Leaf_main.isMuted) {
                            new AudioCapture(screenRecorder, recorderListener);
                        }
                        // prepare must succeed before startRecording; an IOException from either
                        // step, or from building the encoders, takes the reset path below.
                        screenRecorder.prepare();
                        screenRecorder.startRecording();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The broken recorder is dropped and the button set back, so the next
                        // click starts afresh.
                        screenRecorder = null;
                        recording = false;
                        clickCount = 0;
                        recButton.setImageResource(R.drawable.b_start);
                        floatingView.setAlpha(1f);
                        floatingView.setVisibility(View.VISIBLE);
                        showToast(this, getString(R.string.error)+" "+e.getMessage(), 2000);
                    }
                }
            }
        }
    }

    /**
     * Clearing the field under the lock lets the next startScreenRecorder build a new recorder,
     * and makes a second stop call do nothing.
     */
    private void stopScreenRecorder() {
        synchronized (recorderLock) {
            if (screenRecorder != null) {
                screenRecorder.stopRecording();
                screenRecorder = null;
            }
        }
    }
}
