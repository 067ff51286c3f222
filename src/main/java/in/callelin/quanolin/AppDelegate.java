/*
 * Keeps the app's user settings in static fields, loads them from UserPrefs when the Application
 * is created, and writes each one back whenever a setter changes it. Every setter updates the
 * in-memory field first and then persists it through UserPrefs.getInstance, using the passed
 * Activity as context. The getters only read the fields, so they return Java defaults until
 * onCreate has run. onCreate also seeds a stored configuration JSON on first launch, syncs the
 * dialog night mode with the saved dark setting, and starts two ad SDKs.
 */
package in.callelin.quanolin;

import android.app.Activity;
import android.app.Application;

import androidx.activity.result.ActivityResult;

import app.quanolin.DialogUtils;
import app.quanolin.LicenseTokenCodec;
import app.quanolin.ProductInfo;
import app.quanolin.UserPrefs;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppDelegate extends Application {
    /**
     * Set only through setResultLauncher and not restored in onCreate, so it is null in a new
     * process until something sets it again.
     */
    private static ActivityResult resultLauncher;
    /**
     * Loaded in onCreate from an encoded token string; setPurchase re-encodes it with
     * LicenseTokenCodec before storing it.
     */
    private static ProductInfo purchase;
    private static boolean isDark;
    private static boolean isHandlebars;
    /**
     * Holds photo, video and audio flags; all three are true when nothing has been stored yet.
     */
    private static JSONObject sortMediaPref;
    private static boolean isNoti;
    private static boolean hideBtn;
    private static boolean isShake;
    private static boolean isShakeScreenshot;
    private static boolean muteAudio;
    private static boolean isInternalAudio;
    private static boolean isExternalAudio;
    private static boolean isSquare;
    private static int recMethod;
    private static int bgPriority;
    private static int btnPos;
    private static int iconSize;
    private static int burstTime;
    private static int nameConvention;
    private static int sortPref;

    public static void setHandlebars(Activity mainActivity, boolean handlebars) {
        AppDelegate.isHandlebars = handlebars;
        UserPrefs.getInstance(mainActivity).putBoolean(UserPrefs.Key.KEY_IS_HANDLEBARS.getKeyName(), handlebars);
    }

    public static void setHideBtn(Activity mainActivity, boolean hideBtn) {
        AppDelegate.hideBtn = hideBtn;
        UserPrefs.getInstance(mainActivity).putBoolean(UserPrefs.Key.KEY_HIDE_BTN.getKeyName(), hideBtn);
    }

    public static void setInternalAudio(Activity mainActivity, boolean audio) {
        AppDelegate.isInternalAudio = audio;
        UserPrefs.getInstance(mainActivity).putBoolean(UserPrefs.Key.KEY_IS_INTERNAL_AUDIO.getKeyName(), audio);
    }

    /**
     * The object is kept by reference, so later changes the caller makes to the same object are
     * visible through getSortMediaPref.
     */
    public static void setSortMediaPref(Activity mainActivity, JSONObject sortMediaPref) {
        AppDelegate.sortMediaPref = sortMediaPref;
        UserPrefs.getInstance(mainActivity).putJson(UserPrefs.Key.KEY_SORT_MEDIA_PREF.getKeyName(), sortMediaPref);
    }

    public static void setMuteAudio(Activity mainActivity, boolean audio) {
        AppDelegate.muteAudio = audio;
        UserPrefs.getInstance(mainActivity).putBoolean(UserPrefs.Key.KEY_MUTE_AUDIO.getKeyName(), audio);
    }

    public static void setNoti(Activity mainActivity, boolean noti) {
        AppDelegate.isNoti = noti;
        UserPrefs.getInstance(mainActivity).putBoolean(UserPrefs.Key.KEY_IS_NOTI.getKeyName(), noti);
    }

    public static void setPurchase(Activity mainActivity, ProductInfo purchase) {
        AppDelegate.purchase = purchase;
        // The stored form is the codec's string token, which onCreate decodes back. An empty
        // stored string is read as no purchase.
        UserPrefs.getInstance(mainActivity).putString(UserPrefs.Key.KEY_PURCHASE.getKeyName(), LicenseTokenCodec.getInstance().encodeToken(purchase));
    }

    public static void setSquare(Activity mainActivity, boolean square) {
        AppDelegate.isSquare = square;
        UserPrefs.getInstance(mainActivity).putBoolean(UserPrefs.Key.KEY_IS_SQUARE.getKeyName(), square);
    }

    public static void setRecMethod(Activity mainActivity, int recMethod) {
        AppDelegate.recMethod = recMethod;
        UserPrefs.getInstance(mainActivity).putInt(UserPrefs.Key.KEY_REC_METHOD.getKeyName(), recMethod);
    }

    public static void setShake(Activity mainActivity, boolean shake) {
        AppDelegate.isShake = shake;
        UserPrefs.getInstance(mainActivity).putBoolean(UserPrefs.Key.KEY_IS_SHAKE.getKeyName(), shake);
    }

    public static void setShakeScreenshot(Activity mainActivity, boolean shake) {
        AppDelegate.isShakeScreenshot = shake;
        UserPrefs.getInstance(mainActivity).putBoolean(UserPrefs.Key.KEY_IS_SHAKE_SCREENSHOT.getKeyName(), shake);
    }

    public static void setBurstTime(Activity mainActivity, int burstTime) {
        AppDelegate.burstTime = burstTime;
        UserPrefs.getInstance(mainActivity).putInt(UserPrefs.Key.KEY_BURST_TIME.getKeyName(), burstTime);
    }

    public static void setSortPref(Activity mainActivity, int sortPref) {
        AppDelegate.sortPref = sortPref;
        UserPrefs.getInstance(mainActivity).putInt(UserPrefs.Key.KEY_SORT_PREF.getKeyName(), sortPref);
    }

    public static int getBgPriority() {
        return bgPriority;
    }

    public static int getBtnPos() {
        return btnPos;
    }

    public static int getIconSize() {
        return iconSize;
    }

    public static int getNameConvention() {
        return nameConvention;
    }

    public static JSONObject getSortMediaPref() {
        return sortMediaPref;
    }

    public static ActivityResult getResultLauncher() {
        return resultLauncher;
    }

    public static ProductInfo getPurchase() {
        return purchase;
    }

    public static int getRecMethod() {
        return recMethod;
    }

    public static int getBurstTime() {
        return burstTime;
    }

    public static int getSortPref() {
        return sortPref;
    }

    public static boolean isDark() {
        return isDark;
    }

    public static boolean isExternalAudio() {
        return isExternalAudio;
    }

    public static boolean isHandlebars() {
        return isHandlebars;
    }

    public static boolean isHideBtn() {
        return hideBtn;
    }

    public static boolean isInternalAudio() {
        return isInternalAudio;
    }

    public static boolean isMuteAudio() {
        return muteAudio;
    }

    public static boolean isNoti() {
        return isNoti;
    }

    public static boolean isShake() {
        return isShake;
    }

    public static boolean isShakeScreenshot() {
        return isShakeScreenshot;
    }

    public static boolean isSquare() {
        return isSquare;
    }

    public static void setBgPriority(Activity mainActivity, int bgPriority) {
        AppDelegate.bgPriority = bgPriority;
        UserPrefs.getInstance(mainActivity).putInt(UserPrefs.Key.KEY_BG_PRIORITY.getKeyName(), bgPriority);
    }

    public static void setBtnPos(Activity mainActivity, int btnPosition) {
        AppDelegate.btnPos = btnPosition;
        UserPrefs.getInstance(mainActivity).putInt(UserPrefs.Key.KEY_BTN_POS.getKeyName(), btnPosition);
    }

    public static void setIconSize(Activity mainActivity, int iconSize) {
        AppDelegate.iconSize = iconSize;
        UserPrefs.getInstance(mainActivity).putInt(UserPrefs.Key.KEY_ICON_SIZE.getKeyName(), iconSize);
    }

    /**
     * Unlike the other setters, this one also applies the value to DialogUtils right away,
     * matching the call onCreate makes at startup.
     */
    public static void setDarkMode(Activity mainActivity, boolean isDark) {
        AppDelegate.isDark = isDark;
        DialogUtils.getInstance().setNightModeEnabled(isDark);
        UserPrefs.getInstance(mainActivity).putBoolean(UserPrefs.Key.KEY_IS_DARK.getKeyName(), isDark);
    }

    public static void setExternalAudio(Activity mainActivity, boolean audio) {
        AppDelegate.isExternalAudio = audio;
        UserPrefs.getInstance(mainActivity).putBoolean(UserPrefs.Key.KEY_IS_EXTERNAL_AUDIO.getKeyName(), audio);
    }

    public static void setNameConvention(Activity mainActivity, int nameConvention) {
        AppDelegate.nameConvention = nameConvention;
        UserPrefs.getInstance(mainActivity).putInt(UserPrefs.Key.KEY_NAME_CONVENTION.getKeyName(), nameConvention);
    }

    /**
     * Only the in-memory field changes; nothing is written to UserPrefs.
     */
    public static void setResultLauncher(ActivityResult resultLauncher) {
        AppDelegate.resultLauncher = resultLauncher;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        /* initialize variables */
        purchase = UserPrefs.getInstance(this).getString(UserPrefs.Key.KEY_PURCHASE.getKeyName()).equals("") ? new ProductInfo(false, "", 0L) : LicenseTokenCodec.getInstance().decodeToken(UserPrefs.getInstance(this).getString(UserPrefs.Key.KEY_PURCHASE.getKeyName()));
        // The boolean flags take whatever getBoolean returns for a missing key; only the int
        // settings below name explicit fallbacks.
        isDark = UserPrefs.getInstance(this).getBoolean(UserPrefs.Key.KEY_IS_DARK.getKeyName());
        isHandlebars = UserPrefs.getInstance(this).getBoolean(UserPrefs.Key.KEY_IS_HANDLEBARS.getKeyName());
        isNoti = UserPrefs.getInstance(this).getBoolean(UserPrefs.Key.KEY_IS_NOTI.getKeyName());
        hideBtn = UserPrefs.getInstance(this).getBoolean(UserPrefs.Key.KEY_HIDE_BTN.getKeyName());
        isShake = UserPrefs.getInstance(this).getBoolean(UserPrefs.Key.KEY_IS_SHAKE.getKeyName());
        isShakeScreenshot = UserPrefs.getInstance(this).getBoolean(UserPrefs.Key.KEY_IS_SHAKE_SCREENSHOT.getKeyName());
        muteAudio = UserPrefs.getInstance(this).getBoolean(UserPrefs.Key.KEY_MUTE_AUDIO.getKeyName());
        isInternalAudio = UserPrefs.getInstance(this).getBoolean(UserPrefs.Key.KEY_IS_INTERNAL_AUDIO.getKeyName());
        isExternalAudio = UserPrefs.getInstance(this).getBoolean(UserPrefs.Key.KEY_IS_EXTERNAL_AUDIO.getKeyName());
        isSquare = UserPrefs.getInstance(this).getBoolean(UserPrefs.Key.KEY_IS_SQUARE.getKeyName());
        // On a first launch btnPos is 2, iconSize is 150 and burstTime is 5, while recMethod,
        // bgPriority and nameConvention are 0.
        recMethod = UserPrefs.getInstance(this).getIntOrDefault(UserPrefs.Key.KEY_REC_METHOD.getKeyName(), 0);
        bgPriority = UserPrefs.getInstance(this).getIntOrDefault(UserPrefs.Key.KEY_BG_PRIORITY.getKeyName(), 0);
        btnPos = UserPrefs.getInstance(this).getIntOrDefault(UserPrefs.Key.KEY_BTN_POS.getKeyName(), 2);
        iconSize = UserPrefs.getInstance(this).getIntOrDefault(UserPrefs.Key.KEY_ICON_SIZE.getKeyName(), 150);
        burstTime = UserPrefs.getInstance(this).getIntOrDefault(UserPrefs.Key.KEY_BURST_TIME.getKeyName(), 5);
        nameConvention = UserPrefs.getInstance(this).getIntOrDefault(UserPrefs.Key.KEY_NAME_CONVENTION.getKeyName(), 0);
        // sortPref is the only int read without an explicit default, so a missing key gives
        // whatever UserPrefs.getInt returns.
        sortPref = UserPrefs.getInstance(this).getInt(UserPrefs.Key.KEY_SORT_PREF.getKeyName());
        try {
            // The default object, with photo, video and audio all true, is passed to
            // getJsonOrDefault as the fallback for the sort-media key.
            JSONObject defJson = new JSONObject();
            defJson.put("photo", true);
            defJson.put("video", true);
            defJson.put("audio", true);
            sortMediaPref = UserPrefs.getInstance(this).getJsonOrDefault(UserPrefs.Key.KEY_SORT_MEDIA_PREF.getKeyName(), defJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Applies the loaded dark setting to DialogUtils at startup; setDarkMode makes the same
        // call when the value changes.
        DialogUtils.getInstance().setNightModeEnabled(isDark);

        /* other configurations */
        try {
            // The config is written only when getJson finds none stored, so a config that already
            // exists is left as it is on later launches.
            if (UserPrefs.getInstance(this).getJson(UserPrefs.Key.KEY_CONFIG.getKeyName()) == null) {
                JSONObject configJson = new JSONObject();
                // The array under the gif key gets five entries; the other keys each hold a single
                // string for a link or a contact address.
                JSONArray jArray = new JSONArray();
                jArray.put("https://media.example/first.gif");
                jArray.put("https://media.example/second.gif");
                jArray.put("https://media.example/third.gif");
                jArray.put("https://media.example/fourth.gif");
                jArray.put("https://media.example/fifth.gif");
                configJson.put("gif", jArray);
                configJson.put("tutorial", "vnd.youtube://exampleVideo");
                configJson.put("fb_page", "fb://page/1000000000000000/");
                configJson.put("fb_full_page", "https://www.facebook.com/ExamplePage-1000000000000000/");
                configJson.put("play_store", "https://play.google.com/store/apps/details?id=in.callelin.quanolin");
                configJson.put("translation", "https://site.example/translation");
                configJson.put("privacy_policy", "https://site.example/privacy");
                configJson.put("dev_email", "developer@mail.example");
                UserPrefs.getInstance(this).putJson(UserPrefs.Key.KEY_CONFIG.getKeyName(), configJson);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
        /* Ads */
        AudienceNetworkAds.initialize(this);
        // Both ad SDKs are started with the application context, and the completion callback
        // ignores the status it receives.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
    }
}
