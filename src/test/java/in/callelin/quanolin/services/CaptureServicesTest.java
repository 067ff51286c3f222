/*
 * Runs each capture service the way the app starts it, then checks what it leaves behind:
 * broadcasts, the floating bubble, saved files and notifications. start() stores a granted
 * projection result in AppDelegate, builds the service with the start action and runs the main
 * looper. The tests then reach the bubble through overlay(), the one view in the window manager,
 * send it made-up taps and drags, and wait on the service's busy flag or on files before
 * asserting. Two shadows replace framework calls: ShadowFrameReader returns a white frame the size
 * of the display, and ShadowRotationRecorder keeps the last MediaRecorder parameter. Every helper
 * relies on a running service adding exactly one overlay view.
 */
package in.callelin.quanolin.services;

import static app.quanolin.LocalServerRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationCompat;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import app.capture.home.CaptureMode;
import app.quanolin.MediaStorage;
import encoder.ScreenEncoder;
import in.callelin.quanolin.AppDelegate;
import in.callelin.quanolin.R;

/**
 * Each service started as HomeFragment starts it: the start action, with the granted projection
 * stored in AppDelegate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CaptureServicesTest.ShadowFrameReader.class, CaptureServicesTest.ShadowRotationRecorder.class})
public class CaptureServicesTest {

    // Opaque white in ARGB. ShadowFrameReader fills every RGBA byte with 0xFF, so a saved pixel
    // decodes to alpha, red, green and blue all 255.
    private static final int FRAME_COLOR = 0xFFFFFFFF;

    private final Application app = RuntimeEnvironment.getApplication();
    // Built but never created; it serves only as the Context that AppDelegate's setting setters
    // take.
    private final Activity settings = Robolectric.buildActivity(Activity.class).get();
    // Gives the directory paths that the services save into, so each test can check where its file
    // went.
    private final MediaStorage storage = new MediaStorage(app);

    @Test
    public void screenShotSavesTheFrameOfATap() throws Exception {
        ServiceController<ScreenShot> controller = start(ScreenShot.class);
        assertEquals(CaptureMode.SHOT, lastType("startBroadcast"));

        // A drag must move the bubble without taking a shot. A shot hides the bubble, so it is
        // still VISIBLE here, and assertFrameSaved later finds exactly one file.
        drag(overlay());
        assertEquals(View.VISIBLE, overlay().getVisibility());
        tap(overlay());
        assertFrameSaved();

        // Destroying must send the stop broadcast and remove the bubble from the window manager.
        controller.destroy();
        assertEquals(CaptureMode.SHOT, lastType("stopBroadcast"));
        assertTrue(views().isEmpty());
    }

    @Test
    public void screenShotShakeTakesAShotWhenTheSettingIsOn() throws Exception {
        AppDelegate.setShakeScreenshot(settings, true);
        android.hardware.SensorManager sensors = app.getSystemService(android.hardware.SensorManager.class);
        android.hardware.Sensor accelerometer = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
        // Registered before start, so the service finds an accelerometer to listen to.
        shadowOf(sensors).addSensor(accelerometer);
        ServiceController<ScreenShot> controller = start(ScreenShot.class);
        try {
            // A still reading, then a shake: swings well past the threshold, one every 20 ms.
            float[][] swings = {{0, 0, 9.8f}, {20, 20, 9.8f}};
            // A one-element array lets the lambda advance the count, because a captured local int
            // would have to be effectively final.
            int[] readings = {0};
            Runnable swing = () -> {
                // readings[0]++ % 2 alternates the readings: calls 1, 3 and 5 send the still
                // reading, and calls 2, 4 and 6 send the shake, where x and y each jump by 20
                // while z stays at 9.8.
                shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder
                        .newBuilder(accelerometer, swings[readings[0]++ % 2]).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
                SystemClock.sleep(20);
            };
            swing.run();
            SystemClock.sleep(300);
            swing.run();
            // One still reading, a 300 ms pause and one shake reading are enough to hide the
            // bubble, which shows that a shot has begun.
            assertEquals(View.INVISIBLE, overlay().getVisibility());
            // The shake goes on until the shot is saved and the bubble is back, and five swings
            // more: one shake takes one shot.
            idleUntil(() -> {
                if (overlay().getVisibility() == View.VISIBLE) return true;
                swing.run();
                return false;
            });
            // These swings come after the bubble is back. assertFrameSaved requires exactly one
            // file, so they must not start a second shot.
            for (int i = 0; i < 5; i++) swing.run();
            assertEquals(View.VISIBLE, overlay().getVisibility());
            assertFrameSaved();
        } finally {
            // Destroyed, and the setting turned off again, even when an assertion fails.
            controller.destroy();
            AppDelegate.setShakeScreenshot(settings, false);
        }
    }

    @Test
    public void screenRecordRecordsPausesResumesAndSaves() throws Exception {
        addCamcorderProfile();
        // With method 1 the test reads the file path from ScreenEncoder.outputPath. Notifications
        // are turned on so that savedNotificationText can find the "Saved" one.
        AppDelegate.setRecMethod(settings, 1);
        AppDelegate.setMuteAudio(settings, true);
        AppDelegate.setNoti(settings, true);
        ServiceController<ScreenRecord> controller = start(ScreenRecord.class);
        ScreenRecord service = controller.get();
        assertEquals(CaptureMode.RECORD, lastType("startBroadcast"));

        drag(overlay().findViewById(R.id.cardView));
        // The drag on the card must not start anything, so busy is still false.
        assertFalse(service.busy);
        tap(overlay().findViewById(R.id.cardView));
        // Every click is followed by a wait for busy to drop before recording or paused is
        // checked.
        idleUntil(() -> !service.busy);
        assertTrue(service.recording);
        // Taken while recording. The file must sit directly in the REC directory.
        File video = new File(ScreenEncoder.outputPath);
        assertEquals(storage.getDirectoryPath(MediaStorage.StorageDir.REC), video.getParent());
        // The pause button toggles: the first click pauses and the second resumes.
        overlay().findViewById(R.id.pauseBtn).performClick();
        idleUntil(() -> !service.busy);
        assertTrue(service.paused);
        overlay().findViewById(R.id.pauseBtn).performClick();
        idleUntil(() -> !service.busy);
        assertFalse(service.paused);
        tap(overlay().findViewById(R.id.cardView));
        idleUntil(() -> !service.busy);

        assertFalse(service.recording);
        assertTrue(video.exists());
        // After the second tap the file exists, and the "Saved" notification's text is its name.
        assertEquals(video.getName(), savedNotificationText());
        controller.destroy();
        assertEquals(CaptureMode.RECORD, lastType("stopBroadcast"));
    }

    @Test
    public void snapPlusShootsAndFinishesItsRecordingOnDestroy() throws Exception {
        addCamcorderProfile();
        AppDelegate.setNoti(settings, true);
        ServiceController<SnapPlus> controller = start(SnapPlus.class);
        SnapPlus service = controller.get();
        assertEquals(CaptureMode.SNAP_PLUS, lastType("startBroadcast"));

        // In this overlay cardView2 takes the shot and cardView starts the recording.
        tap(overlay().findViewById(R.id.cardView2));
        assertFrameSaved();
        savedNotificationText(); // the shot's, posted once the file is written
        tap(overlay().findViewById(R.id.cardView));
        idleUntil(() -> !service.busy);
        MediaRecorder recorder = service.mediaRecorder;
        // The recorder comes from the service's field, and its shadow gives the output path that
        // was set on it.
        File video = new File(shadowOf(recorder).getOutputPath());
        assertEquals(storage.getDirectoryPath(MediaStorage.StorageDir.REC), video.getParent());
        // Frames are captured at the display's current size, so the recording plays upright.
        assertEquals("video-param-rotation-angle-degrees=0", ShadowRotationRecorder.parameter);

        // Notification ids are seconds: the video's "Saved" comes a second after the shot's.
        Thread.sleep(1000);
        // Stopped, not merely released: the file is finished before the projection ends.
        assertFalse(recordingAfterDestroy(controller));
        assertEquals(CaptureMode.SNAP_PLUS, lastType("stopBroadcast"));
        // Each "Saved" notification opens its own file.
        List<android.app.Notification> saved = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()
                .stream().filter(n -> app.getString(R.string.saved).equals(String.valueOf(n.extras.getCharSequence(NotificationCompat.EXTRA_TITLE))))
                .collect(java.util.stream.Collectors.toList());
        // Both survive only because their ids differ. With the same id the second post would
        // replace the first, and the count would be 1.
        assertEquals(2, saved.size());
        for (android.app.Notification notification : saved) {
            // The text must equal the name of the file in the "path" extra of the Intent that the
            // notification's PendingIntent wraps.
            assertEquals(String.valueOf(notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT)),
                    new File(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("path")).getName());
        }
    }

    @Test
    public void screenRecordAndSnapAudioFinishTheRecordingRunningAtDestroy() throws Exception {
        addCamcorderProfile();
        // Method 0 here, against method 1 in screenRecordRecordsPausesResumesAndSaves, so the stop
        // on destroy is checked for both settings.
        AppDelegate.setRecMethod(settings, 0);
        ServiceController<ScreenRecord> record = start(ScreenRecord.class);
        tap(overlay().findViewById(R.id.cardView));
        idleUntil(() -> !record.get().busy);
        assertTrue(record.get().recording);
        // Stopped before the recorder is released and the projection ends.
        assertFalse(recordingAfterDestroy(record));

        // overlay() asserts a single view, so this also proves that the ScreenRecord bubble was
        // removed on destroy.
        ServiceController<SnapAudio> audio = start(SnapAudio.class);
        tap(overlay().findViewById(R.id.cardView));
        // SnapAudio's flags are read by reflection, by field name, so renaming them breaks this
        // test only at run time.
        idleUntil(() -> !(boolean) ReflectionHelpers.getField(audio.get(), "busy"));
        assertTrue(ReflectionHelpers.getField(audio.get(), "recording"));
        assertFalse(recordingAfterDestroy(audio));
    }

    @Test
    public void snapBurstShootsUntilStoppedAndCountsTheShots() throws Exception {
        AppDelegate.setNoti(settings, true);
        ServiceController<SnapBurst> controller = start(SnapBurst.class);
        assertEquals(CaptureMode.BURST, lastType("startBroadcast"));

        tap(overlay().findViewById(R.id.cardView));
        assertFrameSaved();

        controller.destroy();
        // Posted on destroy with the number of shots: one tap saved one frame, so the title reads
        // "1 ", the screenshot string, a space and the saved string.
        notificationTitled("1 " + app.getString(R.string.screenshot) + " " + app.getString(R.string.saved));
        assertEquals(CaptureMode.BURST, lastType("stopBroadcast"));
    }

    @Test
    public void snapAudioRecordsTheMicrophoneIntoSnapAudio() throws Exception {
        AppDelegate.setNoti(settings, true);
        ServiceController<SnapAudio> controller = start(SnapAudio.class);
        SnapAudio service = controller.get();
        assertEquals(CaptureMode.AUDIO, lastType("startBroadcast"));

        View card = overlay().findViewById(R.id.cardView);
        tap(card);
        // The first tap starts the microphone recording, and the output path is read once busy
        // drops.
        idleUntil(() -> !(boolean) ReflectionHelpers.getField(service, "busy"));
        MediaRecorder recorder = ReflectionHelpers.getField(service, "mediaRecorder");
        File audio = new File(shadowOf(recorder).getOutputPath());
        assertEquals(storage.getDirectoryPath(MediaStorage.StorageDir.AUDIO), audio.getParent());
        // A second tap on the same card stops the recording.
        tap(card);
        idleUntil(() -> !(boolean) ReflectionHelpers.getField(service, "busy"));

        assertEquals(audio.getName(), savedNotificationText());
        controller.destroy();
        assertEquals(CaptureMode.AUDIO, lastType("stopBroadcast"));
    }

    // Returns the controller after create, one start command (flags 0, start id 1) and a run of
    // the main looper, so the bubble already exists when a test calls overlay().
    private <T extends Service> ServiceController<T> start(Class<T> service) {
        // A granted projection: its token answers every call with success.
        Binder token = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // A one-way call has no reply parcel. Otherwise the reply holds the no-exception
                // header and then 1, which a caller reads as true or as 1.
                if (reply != null) {
                    reply.writeNoException();
                    reply.writeInt(1);
                }
                return true;
            }
        };
        // MediaProjectionManager takes the projection binder from the EXTRA_MEDIA_PROJECTION extra
        // of this RESULT_OK intent.
        AppDelegate.setResultLauncher(new ActivityResult(Activity.RESULT_OK,
                new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token)));
        Intent intent = new Intent(app, service).setAction("in.callelin.quanolin.action.startforeground");
        ServiceController<T> controller = Robolectric.buildService(service, intent).create().startCommand(0, 1);
        // Runs what create and onStartCommand posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The service builds its recording settings from the back camera's profile. */
    private static void addCamcorderProfile() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // Camera 0 is back-facing. Its QUALITY_HIGH profile is MPEG-4 with H.264 at 4,000,000
        // bit/s, 30 fps and 1280x720, and AAC at 128,000 bit/s, 44,100 Hz and one channel.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                4000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 128000, 44100, 1));
    }

    private static List<View> views() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(WindowManager.class));
        // Robolectric's window manager shadow lists each view that was added and not yet removed,
        // so the bubble is found without any reference from the service.
        return windowManager.getViews();
    }

    /** The floating bubble the service added. */
    private static View overlay() {
        List<View> views = views();
        // A second bubble, or one left over from an earlier service, fails here.
        assertEquals(1, views.size());
        return views.get(0);
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up come at the same point and time, so the view gets a press with no movement.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 20, 20, 0));
    }

    /**
     * Destroys the service while the shared background worker is still busy with an earlier task,
     * and tells whether its recording still runs when onDestroy returns.
     */
    private static boolean recordingAfterDestroy(ServiceController<?> controller) {
        // Holds the worker until the finally block. A recording stop queued on that worker would
        // therefore not have run yet when recording is read.
        java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
        // Queued before destroy, so it occupies the shared worker first.
        new app.quanolin.BackgroundTask() {
            @Override
            public void doInBackground() {
                try {
                    held.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }.execute();
        try {
            controller.destroy();
            // True means onDestroy left the recording running, for example by handing the stop to
            // the blocked worker.
            return ReflectionHelpers.getField(controller.get(), "recording");
        } finally {
            // Released even if destroy throws, so the worker is not left blocked for later tests.
            held.countDown();
        }
    }

    /** Pressed, moved 60 px up and to the left, and released there. */
    private static void drag(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 40, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 40, 40, 0));
    }

    private CaptureMode lastType(String action) {
        CaptureMode type = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Every broadcast sent so far is scanned and the last one with this action wins. The
            // result is null when none was sent, which makes the assertEquals fail.
            if (action.equals(intent.getAction())) type = (CaptureMode) intent.getSerializableExtra("type");
        }
        return type;
    }

    /** The bubble hides for 200 ms, then the frame goes into a PNG in QuanoLin/SnapPhoto. */
    private void assertFrameSaved() throws InterruptedException {
        // Advancing the main looper by those 200 ms runs the work posted with that delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        File dir = new File(storage.getDirectoryPath(MediaStorage.StorageDir.SHOT));
        // The worker may still be writing: the PNG is whole once it ends with its IEND chunk.
        byte[] end = {0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xAE, 0x42, 0x60, (byte) 0x82};
        idleUntil(() -> {
            File[] files = dir.listFiles();
            try {
                // Only the first listed file is read, and an empty directory counts as not yet
                // written.
                byte[] bytes = files.length == 0 ? new byte[0] : java.nio.file.Files.readAllBytes(files[0].toPath());
                return bytes.length > end.length
                        && java.util.Arrays.equals(end, java.util.Arrays.copyOfRange(bytes, bytes.length - end.length, bytes.length));
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        File[] shots = dir.listFiles();
        // Exactly one file is allowed, so a drag or an extra shake that also captured a frame
        // fails here.
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().startsWith("Shot_") && shots[0].getName().endsWith(".png"));
        Bitmap saved = BitmapFactory.decodeFile(shots[0].getPath());
        // ShadowFrameReader sizes its frames from frameMetrics, so a cropped or scaled save fails
        // this width check.
        assertEquals(frameMetrics().widthPixels, saved.getWidth());
        assertEquals(FRAME_COLOR, saved.getPixel(1, 1));
    }

    /** The posted notification with this title, waited for (ids of saved notifications are times, so no order). */
    private android.app.Notification notificationTitled(String title) throws InterruptedException {
        java.util.function.Supplier<java.util.Optional<android.app.Notification>> find = () ->
                shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                        .filter(n -> title.equals(String.valueOf(n.extras.getCharSequence(NotificationCompat.EXTRA_TITLE))))
                        .findFirst();
        // Searched again on each poll, because the notification list changes while the services
        // work. If several share the title, the first match is returned.
        idleUntil(() -> find.get().isPresent());
        return find.get().orElseThrow();
    }

    /** The text of the "Saved" notification: the file name. */
    private String savedNotificationText() throws InterruptedException {
        // A null text becomes the string "null", which never equals a file name.
        return String.valueOf(notificationTitled(app.getString(R.string.saved)).extras.getCharSequence(NotificationCompat.EXTRA_TEXT));
    }

    private static DisplayMetrics frameMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics gives the full display size. The shadow and assertFrameSaved both use it,
        // so the two sizes agree.
        RuntimeEnvironment.getApplication().getSystemService(WindowManager.class).getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    /** Keeps the parameter that setOrientationHint hands to the native recorder. */
    @Implements(MediaRecorder.class)
    public static class ShadowRotationRecorder extends ShadowMediaRecorder {
        /**
         * Static, and only the last call's pair is kept, so any setParameter after the orientation
         * hint overwrites it.
         */
        static String parameter;

        @Implementation
        protected void setParameter(String nameValuePair) {
            parameter = nameValuePair;
        }
    }

    /**
     * The host's image reader gives no frame of a virtual display, so the test hands the capture
     * code one: the whole screen white.
     */
    @Implements(ImageReader.class)
    public static class ShadowFrameReader {
        @Implementation
        protected Image acquireLatestImage() {
            // For example, a 1080x1920 display gives an 8,294,400-byte buffer with a row stride of
            // 4,320.
            DisplayMetrics metrics = frameMetrics();
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
            while (pixels.hasRemaining()) pixels.put((byte) 0xFF);
            // Every byte is 0xFF, so each pixel is RGBA 255, 255, 255, 255. rewind puts the
            // position back to 0 so the reader sees the whole buffer.
            pixels.rewind();
            // One plane with a pixel stride of 4 and no row padding, which is the layout of
            // RGBA_8888.
            Image.Plane plane = new Image.Plane() {
                @Override
                public int getRowStride() {
                    return width * 4;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return pixels;
                }
            };
            // A new Image on every call. Timestamp, transform and scaling mode are all 0, and
            // close releases nothing.
            return new Image() {
                @Override
                public int getFormat() {
                    return android.graphics.PixelFormat.RGBA_8888;
                }

                @Override
                public int getWidth() {
                    return width;
                }

                @Override
                public int getHeight() {
                    return height;
                }

                @Override
                public long getTimestamp() {
                    return 0;
                }

                @Override
                public int getTransform() {
                    return 0;
                }

                @Override
                public int getScalingMode() {
                    return 0;
                }

                @Override
                public Plane[] getPlanes() {
                    return new Plane[]{plane};
                }

                @Override
                public void close() {
                }
            };
        }
    }
}
