/*
 * Robolectric tests for three floating-bubble capture services: Leaf_screenrecord, Leaf_snapburst
 * and Leaf_finalshotrecord. The @Before supplies what a real device and the user would: a granted
 * projection result in AppDelegate, a back camera with a high-quality profile, and fixed values in
 * Leaf_main's static settings. Each test starts its service with the startforeground action, finds
 * the bubble views through the shadow window manager, drives them with synthetic touch pairs, and
 * then checks the recorder state, the PNG shots written under external storage and the toasts.
 * CaptureServicesTest.ShadowFrameReader is registered as a shadow for every test here.
 */
package in.callelin.quanolin;

import static app.quanolin.LocalServerRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.media.CamcorderProfile;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.activity.result.ActivityResult;

import app.capture.home.CaptureMode;

import in.callelin.quanolin.services.CaptureServicesTest;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaptureServicesTest.ShadowFrameReader.class)
public class LeafServicesTest {

    /**
     * Runs before every test, so each service finds the projection consent, the camera and the
     * settings already in place.
     */
    @Before
    public void grantedCapture() {
        // What the consent dialog hands back, as HomeFragment stores it.
        AppDelegate.setResultLauncher(new ActivityResult(Activity.RESULT_OK,
                new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder())));
        // A device with a back camera and its high-quality recording profile.
        Camera.CameraInfo back = new Camera.CameraInfo();
        // Camera id 0 is registered as back-facing, and the profile added for QUALITY_HIGH uses
        // the same id.
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11));
        // Leaf_main keeps these settings in static fields, so they are set before every test
        // rather than left to whatever an earlier test stored.
        Leaf_main.size = 150;
        Leaf_main.method = 0;
        Leaf_main.time = 5;
    }

    /**
     * The shadow window manager lists every view added through addView, so a bubble the service
     * has attached shows up here.
     */
    private static List<View> bubbles(Service service) {
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews();
    }

    /** The PNG shots in the old services' folder. */
    private static String[] shots() {
        // list() returns null while the folder does not exist yet; the empty array lets
        // shots().length be polled before the first shot is written.
        String[] names = new File(Environment.getExternalStorageDirectory(), "QuanoLin/SnapPhoto").list();
        return names == null ? new String[0] : names;
    }

    private static void tap(View view) {
        // A 2-pixel move between down and up; the tests treat it as a tap, while slide(view, -200)
        // is a drag.
        slide(view, 2);
    }

    private static void slide(View view, int dx) {
        // Both events share the down time t, with the up 50 ms later at (250 + dx, 51), so for tap
        // it moves 2 px right and 1 px down.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 250 + dx, 51, 0));
        // Work that the touch listener posts runs before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenrecordBubbleRecordsTheScreen() {
        // create() then startCommand with flags 0 and start id 1, which delivers the
        // startforeground intent to onStartCommand.
        ServiceController<Leaf_screenrecord> controller = Robolectric.buildService(Leaf_screenrecord.class,
                new Intent("in.callelin.quanolin.action.startforeground")).create().startCommand(0, 1);
        Leaf_screenrecord service = controller.get();
        assertTrue(bubbles(service).contains(service.floatView));
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // A 200-pixel drag to the left must move the bubble without starting a recording, so
        // mediaRecorder stays null.
        slide(service.floatView, -200);
        assertNull(service.mediaRecorder);
        tap(service.floatView);
        // The tap creates the recorder, whose output file is named Rec_ in the SnapVideo folder.
        ShadowMediaRecorder recorder = shadowOf(service.mediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertTrue(recorder.getOutputPath().contains("/QuanoLin/SnapVideo/Rec_"));
        // A second tap on the same bubble stops the recording and confirms the save with a toast.
        tap(service.floatView);
        assertEquals(service.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        controller.destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void snapburstBubbleStartsABurstThatTheStopButtonEnds() throws Exception {
        ServiceController<Leaf_snapburst> controller = Robolectric.buildService(Leaf_snapburst.class,
                new Intent("in.callelin.quanolin.action.startforeground")).create().startCommand(0, 1);
        Leaf_snapburst service = controller.get();
        assertTrue(bubbles(service).contains(service.floatingView));
        // The notification's logo shows on a light or a dark shade: opaque, and not white.
        Bitmap logo = ((BitmapDrawable) shadowOf(service).getLastForegroundNotification().getLargeIcon()
                .loadDrawable(service)).getBitmap();
        // The centre pixel of the large icon must be fully opaque and not white.
        int centre = logo.getPixel(logo.getWidth() / 2, logo.getHeight() / 2);
        assertTrue(Color.alpha(centre) == 255 && centre != Color.WHITE);

        tap(service.floatingView);
        // Idling 300 ms of looper time runs the delayed tasks that the tap schedules.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(Leaf_snapburst.isRecording);
        // Shots are taken off the main thread, so the test polls until the first one is counted,
        // then checks its file name.
        idleUntil(() -> service.shotCount == 1);
        assertTrue(shots()[0].matches("Shot_.*\\.png"));

        // The "great" broadcast ends the burst; afterwards isRecording is false and the bubble is
        // visible again.
        service.sendBroadcast(new Intent("great"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Leaf_snapburst.isRecording);
        assertEquals(View.VISIBLE, service.floatingView.getVisibility());

        // The close button announces the stop with the mode that HomeFragment reads.
        new Leaf_snapburst.NotificationCloseButtonHandler().onReceive(service, new Intent());
        // The last broadcast the application sent must carry the BURST mode under the "type"
        // extra, and the service must no longer report running.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(CaptureMode.BURST, sent.get(sent.size() - 1).getSerializableExtra("type"));
        assertFalse(Leaf_snapburst.isRunning());
        controller.destroy();
    }

    @Test
    public void finalshotBubblesTakeAShotAndRecord() throws Exception {
        ServiceController<Leaf_finalshotrecord> controller = Robolectric.buildService(Leaf_finalshotrecord.class,
                new Intent("in.callelin.quanolin.action.startforeground")).create().startCommand(0, 1);
        Leaf_finalshotrecord service = controller.get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Only one window view is added, even though the test taps both shotButton and recButton.
        assertEquals(1, bubbles(service).size());

        tap(service.shotButton);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The first shot is written in the background, so the test waits for exactly one file in
        // the shots folder.
        idleUntil(() -> shots().length == 1);
        assertTrue(shots()[0].matches("Shot_.*\\.png"));
        // A second shot takes its frame from the same capture display: the screen and that one.
        tap(service.shotButton);
        // Checked right after the second tap and before the 300 ms idle, while the capture display
        // is still in place.
        assertEquals(2, service.getSystemService(DisplayManager.class).getDisplays().length);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The shot button comes back into view once the second shot is done; no toast means the
        // shot did not fail.
        idleUntil(() -> service.shotButton.isShown());
        assertEquals(0, ShadowToast.shownToastCount());

        // The record button drives its own MediaRecorder: the first tap starts recording and the
        // second saves it.
        tap(service.recButton);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(service.mediaRecorder).getState());
        tap(service.recButton);
        assertEquals(service.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        controller.destroy();
    }
}
