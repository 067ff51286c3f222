/*
 * Checks three ad classes against a Robolectric activity, running the main looper after each load
 * or show so that posted work finishes before the assertions. A banner fills its container for an
 * unpaid user and clears it once a purchase is stored. An interstitial reports its close and then
 * holds a new ad. A decision ad answers false before it has loaded and true after its dialog is
 * dismissed.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.quanolin.ProductInfo;
import in.callelin.quanolin.AppDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * JUnit makes a new instance for every test, so each test gets its own activity that setup has
     * already taken through create, start and resume.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void bannerLoadsForUnpaidUserAndGoesOnceSubscribed() {
        FrameLayout container = new FrameLayout(activity);
        BannerAd2 banner = new BannerAd2(activity, "placement");
        banner.load(container);
        // Runs the tasks the load posted to the main looper, so the ad is in place before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, container.getVisibility());
        // The container's single child is a group that holds exactly one view once an ad has
        // loaded.
        assertEquals(1, ((ViewGroup) container.getChildAt(0)).getChildCount());

        // the reload that the "premium_state" broadcast makes, after a purchase
        AppDelegate.setPurchase(activity, new ProductInfo(true, "monthly", System.currentTimeMillis() + 60_000));
        banner.load(container);
        // For a paid user the reload hides the container and also removes its child, so nothing is
        // left behind it.
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void interstitialReportsClosedAndLoadsTheNext() {
        InterstitialAd2 ad = new InterstitialAd2(activity, "unit");
        // Lets the load that the constructor starts finish before show is called.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> events = new ArrayList<>();

        ad.show(new InterstitialAd2.InterstitialClosedListener() {
            @Override
            public void onAdClosed() {
                events.add("closed");
            }
        });
        // Showing uses up the loaded ad, so isLoaded stays false until the next one arrives.
        assertFalse(ad.isLoaded());
        // Dismissing the dialog acts as the user closing the ad, which must fire onAdClosed.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("closed"), events);
        assertTrue(ad.isLoaded());
    }

    @Test
    public void decisionAdSaysNoUntilLoadedAndYesOnceClosed() {
        BannerAd ad = new BannerAd(activity, "placement");
        List<Boolean> decisions = new ArrayList<>();
        // Called before the looper has run, so nothing is loaded yet and the answer is false.
        ad.show(decisions::add);
        shadowOf(Looper.getMainLooper()).idle();
        // The ad has loaded by now, so this call opens a dialog, and its answer only comes once
        // that dialog is dismissed.
        ad.show(decisions::add);
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(false, true), decisions);
    }
}
