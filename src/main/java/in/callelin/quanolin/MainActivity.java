/*
 * Runs the main screen: a side drawer of settings rows opened from the toolbar, a two-tab pager, a
 * banner ad slot and a shop button. onCreate builds the helpers and calls setupScreen, which
 * starts billing, the banner and a remote config request, loads link fields and gifs from the
 * cached config, then wires the drawer, row list, pager, tutorial dialog and a local premium_state
 * receiver. The remote config answer overwrites those fields, saves them back to the cache and may
 * raise update or promo dialogs. Drawer rows dispatch on NavAction to dialogs, sheets and pickers
 * that store settings through AppDelegate; onDestroy releases billing, banner and receiver.
 */
package in.callelin.quanolin;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.text.TextUtilsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;

import in.callelin.quanolin.services.ScreenRecord;
import in.callelin.quanolin.services.ScreenShot;
import in.callelin.quanolin.services.SnapAudio;
import in.callelin.quanolin.services.SnapBurst;
import in.callelin.quanolin.services.SnapPlus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.capture.home.HomeFragment;
import app.capture.home.IconSizeSheetFragment;
import app.capture.home.ShopSheet;
import home.TimerSheet;
import home.WebSheet;

import ads.BannerAd2;
import ads.InterstitialAd2;

import app.quanolin.ApiClient;
import app.quanolin.BackgroundTask;
import app.quanolin.BillingManager;
import app.quanolin.DialogUtils;
import app.quanolin.MediaStorage;
import app.quanolin.UpgradeListeners;
import app.quanolin.UserPrefs;

public class MainActivity extends AppCompatActivity {
    private RelativeLayout rootLayout;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private RecyclerView navRecycler;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private AppCompatImageButton goldButton;
    private FrameLayout adContainer;
    private String[] tabTitles = null;
    private ArrayList<NavItem> navItems;
    private NavAdapter navAdapter;
    private BannerAd2 bannerAd;
    private InterstitialAd2 rewardedAd;
    /**
     * Filled twice: from the cached config in setupScreen and from the remote answer in
     * loadRemoteConfig. Both clear it first, so a refill replaces the list rather than growing it.
     * gifUrl reads indexes 0 to 4, so the order of the config's gif array decides which greeting
     * gets which image.
     */
    private ArrayList<String> gifUrls = new ArrayList<>();
    /**
     * This field and the six after it stay null until the cached config or the remote answer
     * supplies them. Every handler that uses them reads the field at click time, so a later remote
     * answer changes where the links go without rebuilding anything.
     */
    private String tutorialUrl;
    private String fbPageUrl;
    private String fbFullPageUrl;
    private String playStoreUrl;
    private String translationUrl;
    private String privacyPolicyUrl;
    private String devEmail;
    private ApiClient remoteConfig;
    private MediaStorage fileManager;
    /**
     * Billing connection. It is started or queried in loadAdConsent during setupScreen and ended
     * in onDestroy.
     */
    private BillingManager adController;

    /**
     * Registered on the LocalBroadcastManager for the premium_state action at the end of
     * setupScreen and unregistered in onDestroy. Each broadcast reruns loadBannerAd against the
     * same adContainer, so a premium change reaches the ad slot without recreating the screen.
     */
    private final BroadcastReceiver premiumReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadBannerAd();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated first, because every findViewById below returns null before
        // setContentView.
        setContentView(R.layout.activity_main);

        rootLayout = findViewById(R.id.rellow);
        toolbar = findViewById(R.id.toolbar);
        navRecycler = findViewById(R.id.recycler);
        drawerLayout = findViewById(R.id.drawer_layout);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.pager);
        adContainer = findViewById(R.id.ad_container);
        goldButton = findViewById(R.id.goldBtn);

        // The helpers are created before setupScreen runs because it uses navItems, navAdapter,
        // bannerAd, remoteConfig and adController straight away. Moving setupScreen above these
        // lines would dereference null fields.
        navItems = new ArrayList<>();
        navAdapter = new NavAdapter(this);
        bannerAd = new BannerAd2(this, "YOUR_FACEBOOK_PLACEMENT_ID");
        rewardedAd = new InterstitialAd2(this, "YOUR_ADMOB_AD_UNIT_ID");
        remoteConfig = new ApiClient(this);
        fileManager = new MediaStorage(this);
        adController = new BillingManager(this);

        setupScreen();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Release order mirrors setup: the billing connection ends first, then the banner is
        // destroyed, and the local receiver registered at the end of setupScreen is removed last.
        if (adController != null) adController.endConnection();
        if (bannerAd != null) bannerAd.destroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(premiumReceiver);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // drawerToggle is built in setupScreen during onCreate. Syncing it here, after any
        // restored state is applied, makes the toolbar indicator match whether the drawer is open
        // or closed.
        if (drawerToggle != null) drawerToggle.syncState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // File pickers started through fileManager.pickFile report back through this method.
        // fileManager sees each result before the superclass, which still receives every result so
        // fragment requests keep working.
        fileManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called once from onCreate. The order matters: config-derived fields must be filled before
     * buildNavItems builds the greeting header, and drawerToggle must exist before onPostCreate
     * syncs it.
     */
    private void setupScreen() {

        // Billing, the banner and the remote request start before the cached config is read.
        // loadRemoteConfig saves to the same KEY_CONFIG entry that is read below, so the block
        // sees either the last saved config or, if the callback has already run, the fresh one.
        loadAdConsent();
        loadBannerAd();
        loadRemoteConfig();

        tabTitles = new String[]{
                getResources().getString(R.string.home),
                getResources().getString(R.string.media)
        };

        // The cache holds a flat object, with the seven link keys at the top level, unlike the
        // server answer, which nests them under url. Any absent entry or missing key throws into
        // the catch. Fields assigned before the failing key keep their values and the rest stay as
        // they were, so on a first launch with nothing saved gifUrls stays empty.
        try {
            gifUrls.clear();
            JSONObject jsonObject = UserPrefs.getInstance(this).getJson(UserPrefs.Key.KEY_CONFIG.getKeyName());
            JSONArray gifs = jsonObject.getJSONArray("gif");
            for (int i = 0; i < gifs.length(); i++) gifUrls.add(gifs.getString(i));
            tutorialUrl = jsonObject.getString("tutorial");
            fbPageUrl = jsonObject.getString("fb_page");
            fbFullPageUrl = jsonObject.getString("fb_full_page");
            playStoreUrl = jsonObject.getString("play_store");
            translationUrl = jsonObject.getString("translation");
            privacyPolicyUrl = jsonObject.getString("privacy_policy");
            devEmail = jsonObject.getString("dev_email");

        } catch (Exception e) {
            e.printStackTrace();
        }

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        Glide.with(this)
                .load(AppCompatResources.getDrawable(this, R.drawable.quanolin_logo))
                .into((ImageView) findViewById(R.id.logoImg));


        // The drawer panel's width depends on the root's measured width, which is only known after
        // the first layout pass. The listener removes itself first so it runs once. For example, a
        // 1080-pixel root gives an 864-pixel panel.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        ViewGroup.LayoutParams layoutParams = findViewById(R.id.navLinear).getLayoutParams();
                        layoutParams.width = (int) (rootLayout.getWidth() * 0.8);
                        findViewById(R.id.navLinear).setLayoutParams(layoutParams);
                    }
                }
        );

        // app_name fills both accessibility strings that describe opening and closing the drawer.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Closing the drawer ends MediaFragment's selection mode through a selectClose
                // broadcast. This goes through sendBroadcast, the system-wide channel, not the
                // LocalBroadcastManager used for premium_state, so the receiver must be registered
                // the same way.
                if (MediaFragment.inSelectionMode) {
                    sendBroadcast(new Intent("selectClose"));
                }
            }
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Skips frames with an undefined offset, which would otherwise set NaN translation
                // and scale on the root.
                if (Float.isNaN(slideOffset)) return;
                // The content is shifted by the part of the drawer that is showing: with an
                // 864-pixel drawer at offset 0.5 it moves 432 pixels. For right-to-left locales
                // the sign flips, so the shift goes the other way.
                int modifier = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault());
                float moveFactor = (drawerView.getWidth() * slideOffset);
                if (modifier == View.LAYOUT_DIRECTION_RTL) {
                    rootLayout.setTranslationX(-moveFactor);
                } else {
                    rootLayout.setTranslationX(moveFactor);
                }
                // The content shrinks by up to one sixth as the drawer opens: offset 0.5 gives a
                // scale of about 0.917, and a fully open drawer gives about 0.833.
                rootLayout.setScaleX(1 - (slideOffset / 6));
                rootLayout.setScaleY(1 - (slideOffset / 6));
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        // A transparent scrim and zero elevation leave the shifted, shrunken content fully visible
        // beside the drawer, with no dimming or shadow.
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        drawerLayout.setDrawerElevation(0f);

        // The rows must exist before the adapter is attached. Items added afterwards would need a
        // notify call, which this class does not make for list growth. setHasFixedSize is safe
        // here because the list keeps its size once built.
        buildNavItems();
        navRecycler.setLayoutManager(new LinearLayoutManager(this));
        navRecycler.setAdapter(navAdapter);
        navRecycler.setHasFixedSize(true);

        // Tab labels come from TabPagerAdapter.getPageTitle once setupWithViewPager links the tabs
        // below. This activity's own tabTitles array is not passed to the pager.
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Any pager movement, including the small scroll events during settling, ends
                // MediaFragment's selection mode through the same broadcast the drawer uses.
                if (MediaFragment.inSelectionMode) {
                    sendBroadcast(new Intent("selectClose"));
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {}

            @Override
            public void onPageSelected(int i) {}
        });
        tabLayout.setupWithViewPager(viewPager);
        goldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShopSheet().show(getSupportFragmentManager(), "shop");
            }
        });

        // false means a user who earlier ticked "don't show" gets no dialog. The menu's tutorial
        // row passes true to show it anyway.
        showTutorialDialog(false);
        LocalBroadcastManager.getInstance(this).registerReceiver(premiumReceiver, new IntentFilter("premium_state"));
    }

    /**
     * Adds rows in display order, so list index equals adapter position. The MUTE_AUDIO and
     * INTERNAL_AUDIO handlers fall back to fixed offsets, which assume INTERNAL_AUDIO and
     * EXTERNAL_AUDIO sit directly after MUTE_AUDIO. Keep that order when adding rows.
     */
    private void buildNavItems() {
        // The greeting depends on gifUrls, so this must run after setupScreen has read the cached
        // config.
        final Map greeting = buildGreetingHeader();

        navItems.add(new NavItem(NavItemType.HEADER, (String) greeting.get("title"), (String) greeting.get("url")));
        navItems.add(new NavItem(NavItemType.DIVIDER, getString(R.string.settings)));
        // The last argument is stored as NavItem.enabled, which NavItemHolder uses to show the pro
        // badge. Only the three add-on rows below pass true.
        navItems.add(new NavItem(NavItemType.ITEM, NavAction.UPGRADE_PRO, getString(R.string.upgrade_to_gold), R.drawable.ic_premium, false));
        navItems.add(new NavItem(NavItemType.ITEM, NavAction.SAVESNAP, "Mediasaver.example", R.drawable.ic_savesnap, false));
        // Toggle rows take their starting state from AppDelegate when the list is built. Later
        // they change only through NavCheckHolder, so a setting changed elsewhere shows up here
        // only after the screen is rebuilt.
        navItems.add(new NavItem(NavItemType.ITEM_CHECK, NavAction.DARK_MODE, getString(R.string.dark_mode), R.drawable.ic_dark_mode, false, AppDelegate.isDark()));
        navItems.add(new NavItem(NavItemType.ITEM, NavAction.RECORDING_METHOD, getString(R.string.recording_method), R.drawable.ic_rec_method, false));
        navItems.add(new NavItem(NavItemType.ITEM, NavAction.BACKGROUND_PRIORITY, getString(R.string.bg_service_priority), R.drawable.ic_background_priority, false));
        navItems.add(new NavItem(NavItemType.ITEM, NavAction.BTN_POSITION, getString(R.string.initial_btn_pos), R.drawable.ic_btn_pos, false));
        navItems.add(new NavItem(NavItemType.ITEM, NavAction.BUTTON_SIZE, getString(R.string.resize), R.drawable.ic_resize, false));
        // RESCAN_GALLERY is added only on API 28 and below. Rows present on some API levels shift
        // every later position, which is why click handlers look items up by position at click
        // time.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            navItems.add(new NavItem(NavItemType.ITEM, NavAction.RESCAN_GALLERY, getString(R.string.rescan_gallery), R.drawable.ic_rescan, false));
        }
        navItems.add(new NavItem(NavItemType.ITEM, NavAction.SET_TIME, getString(R.string.set_time_snap_burst), R.drawable.ic_set_time, false));
        navItems.add(new NavItem(NavItemType.ITEM, NavAction.NAMING_CONVENTION, getString(R.string.file_conv), R.drawable.ic_file_name, false));


        navItems.add(new NavItem(NavItemType.ITEM_CHECK, NavAction.ENABLE_HANDLERBARS, getString(R.string.grip_handle), R.drawable.ic_handlebars, false, AppDelegate.isHandlebars()));
        navItems.add(new NavItem(NavItemType.ITEM_CHECK, NavAction.ENABLE_NOTI, getString(R.string.enable_notification_beta), R.drawable.ic_notification, false, AppDelegate.isNoti()));
        navItems.add(new NavItem(NavItemType.ITEM_CHECK, NavAction.HIDE_BTN, getString(R.string.hide_button_while_recording_beta), R.drawable.ic_hide, false, AppDelegate.isHideBtn()));
        navItems.add(new NavItem(NavItemType.ITEM_CHECK, NavAction.ENABLE_SHAKE, getString(R.string.shake_to_stop), R.drawable.ic_shake, false, AppDelegate.isShake()));
        navItems.add(new NavItem(NavItemType.ITEM_CHECK, NavAction.SHAKE_SCREENSHOT, getString(R.string.shake_to_screenshot), R.drawable.ic_shake_shot, false, AppDelegate.isShakeScreenshot()));

        navItems.add(new NavItem(NavItemType.DIVIDER, getString(R.string.sound_control)));
        navItems.add(new NavItem(NavItemType.ITEM_CHECK, NavAction.MUTE_AUDIO, getString(R.string.mute_audio_beta), R.drawable.ic_mute, false, AppDelegate.isMuteAudio()));
        // The internal and external audio rows exist only on API 29 and up. On older devices the
        // add-ons divider follows MUTE_AUDIO directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            navItems.add(new NavItem(NavItemType.ITEM_CHECK, NavAction.INTERNAL_AUDIO, getString(R.string.rec_internal), R.drawable.ic_audio, false, AppDelegate.isInternalAudio()));
            navItems.add(new NavItem(NavItemType.ITEM_CHECK, NavAction.EXTERNAL_AUDIO, getString(R.string.allow_mic), R.drawable.ic_mic, false, AppDelegate.isExternalAudio()));
        }


        navItems.add(new NavItem(NavItemType.DIVIDER, getString(R.string.addons)));
        navItems.add(new NavItem(NavItemType.ITEM, NavAction.CROP_IMAGE, getString(R.string.crop_photo), R.drawable.ic_crop_image, true));
        navItems.add(new NavItem(NavItemType.ITEM, NavAction.TRIM_VIDEO, getString(R.string.trim_video), R.drawable.ic_trim_video, true));
        navItems.add(new NavItem(NavItemType.ITEM, NavAction.TRIM_AUDIO, getString(R.string.trim_audio), R.drawable.ic_trim_audio, true));

        navItems.add(new NavItem(NavItemType.DIVIDER, getString(R.string.options)));
        navItems.add(new NavItem(NavItemType.ITEM, NavAction.SHARE_APP, getString(R.string.share_this_app), R.drawable.ic_share, false));
        navItems.add(new NavItem(NavItemType.ITEM, NavAction.RATE_APP, getString(R.string.rate_this_app), R.drawable.ic_rate, false));
        navItems.add(new NavItem(NavItemType.ITEM, NavAction.FEEDBACK_APP, getString(R.string.send_feedback), R.drawable.ic_feedback, false));
        navItems.add(new NavItem(NavItemType.ITEM, NavAction.TRANSLATE_APP, getString(R.string.translate), R.drawable.ic_translate, false));
        navItems.add(new NavItem(NavItemType.ITEM, NavAction.TUTORIAL_APP, getString(R.string.tutorial), R.drawable.ic_tutorial, false));
        navItems.add(new NavItem(NavItemType.ITEM, NavAction.PRIVACY_POLICY, getString(R.string.privacy), R.drawable.ic_privacy, false));
        navItems.add(new NavItem(NavItemType.ITEM, NavAction.LIKE_FB, getString(R.string.like_on_facebook), R.drawable.ic_likes, false));

        // The footer's text is bound as its title, and tapping it opens the credits dialog through
        // NavFooterHolder.
        navItems.add(new NavItem(NavItemType.FOOTER, "v3.6"));
    }

    private void shareApp() {
        // These raw strings are the values of Intent.ACTION_SEND, EXTRA_SUBJECT and EXTRA_TEXT.
        // The shared text is sub_message, one space, then the current playStoreUrl.
        Intent share = new Intent("android.intent.action.SEND");
        share.setType("text/plain");
        share.putExtra("android.intent.extra.SUBJECT", getString(R.string.sub_head));
        share.putExtra("android.intent.extra.TEXT", getResources().getString(R.string.sub_message) + " " + playStoreUrl);
        startActivity(Intent.createChooser(share, getResources().getString(R.string.share_via)));
    }

    private void sendFeedbackEmail() {
        // SENDTO with a bare mailto: URI limits the chooser to apps that handle email. The address
        // goes in EXTRA_EMAIL as a one-element array.
        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(Uri.parse("mailto:"));
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{devEmail});
        i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
        startActivity(Intent.createChooser(i, getResources().getString(R.string.send_feedback)));
    }

    /**
     * First targets the package set on the intent. If that app is absent,
     * ActivityNotFoundException sends the same URL to any viewer instead. A failure in the
     * fallback is not caught.
     */
    private void openPlayStore() {
        Uri store = Uri.parse(playStoreUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, store);
        intent.setPackage("com.android.vending");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl)));
        }
    }

    /**
     * Tries fbPageUrl in the app whose package is set on the intent. If that app is absent, it
     * opens a different address, fbFullPageUrl, in any viewer, so both config fields must be
     * filled.
     */
    private void openFacebookPage() {
        Uri fb = Uri.parse(fbPageUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, fb);
        intent.setPackage("com.facebook.katana");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fbFullPageUrl)));
        }
    }

    private void showBackgroundPriorityDialog() {
        // The setting is locked while any of the five capture services runs. The user gets a toast
        // instead of the dialog.
        if (ScreenShot.isRunning() || ScreenRecord.isRunning() || SnapPlus.isRunning() || SnapBurst.isRunning() || SnapAudio.isRunning()) {
            Toast.makeText(this, getString(R.string.please_stop_screenshot), Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertStyle);

            // The title is built by hand so a second line of text can sit under the heading. The
            // setPadding values here are raw pixels, not dp.
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(60, 50, 60, 0);
            TextView title = new TextView(this);
            title.setTextColor(getResources().getColor(R.color.textColor));
            title.setTextSize(18);
            title.setTypeface(null, Typeface.BOLD);
            title.setText(getString(R.string.bg_service_priority));
            TextView message = new TextView(this);
            message.setPadding(0, 10, 0, 0);
            message.setTextColor(getResources().getColor(R.color.textColor));
            message.setTextSize(14);
            message.setText(getString(R.string.bg_service_priority_msg));

            layout.addView(title);
            layout.addView(message);
            builder.setCustomTitle(layout);

            // which holds the pending choice in a one-element array so the anonymous listeners can
            // write to it. Only Save stores it; dismissing the dialog any other way leaves
            // AppDelegate unchanged. Index 0 maps to normal and 1 to high.
            String[] list = {getString(R.string.normal), getString(R.string.high)};
            final int[] which = {AppDelegate.getBgPriority()};
            builder.setSingleChoiceItems(list, AppDelegate.getBgPriority(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    which[0] = i;
                }
            });
            builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    AppDelegate.setBgPriority(MainActivity.this, which[0]);
                    Toast.makeText(MainActivity.this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            });
            builder.create().show();

        }

    }

    /**
     * Stores the list index, 0 to 4 in the order of the list below, through AppDelegate.setBtnPos.
     * Unlike the neighbouring dialogs, it has no running-service check.
     */
    private void showButtonPositionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertStyle);
        builder.setTitle(getString(R.string.initial_btn_pos));

        String[] list = {
                getString(R.string.top_left),
                getString(R.string.top_right),
                getString(R.string.center),
                getString(R.string.bottom_left),
                getString(R.string.bottom_right)
        };

        final int[] which = {AppDelegate.getBtnPos()};
        builder.setSingleChoiceItems(list, AppDelegate.getBtnPos(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                which[0] = i;
            }
        });
        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                AppDelegate.setBtnPos(MainActivity.this, which[0]);
                Toast.makeText(MainActivity.this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void showRecordingMethodDialog() {
        // Only screen recording and SnapPlus block this choice; the other capture services do not.
        if (ScreenRecord.isRunning() || SnapPlus.isRunning()) {
            Toast.makeText(this, getString(R.string.please_stop_screenshot), Toast.LENGTH_SHORT).show();
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertStyle);
            builder.setTitle(getResources().getString(R.string.recording_method));

            // Index 0 or 1 is stored by setRecMethod. The starting index comes from getRecMethod,
            // so the saved value must fall in that range to show a ticked item.
            String[] list = {getString(R.string.method), getString(R.string.method_2)};
            final int[] which = {AppDelegate.getRecMethod()};
            builder.setSingleChoiceItems(list, AppDelegate.getRecMethod(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    which[0] = i;
                }
            });
            builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    AppDelegate.setRecMethod(MainActivity.this, which[0]);
                    Toast.makeText(MainActivity.this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    private void showIconDialog() {
        // Uses the same five-service lock as the background priority dialog, then shows the size
        // sheet.
        if (ScreenShot.isRunning() || ScreenRecord.isRunning() || SnapPlus.isRunning() || SnapBurst.isRunning() || SnapAudio.isRunning()) {
            Toast.makeText(this, getString(R.string.please_stop_screenshot), Toast.LENGTH_SHORT).show();
        } else {
            IconSizeSheetFragment.newInstance().show(getSupportFragmentManager(), "icon");
        }
    }

    private void showTimerDialog() {
        // Only SnapBurst blocks the timer sheet, since its timing setting is the one being edited.
        if (SnapBurst.isRunning()) {
            Toast.makeText(this, getString(R.string.please_stop_screenshot), Toast.LENGTH_SHORT).show();
        } else {
            TimerSheet.newInstance().show(getSupportFragmentManager(), "timer");
        }
    }

    private void showCreditsDialog() {
        // These symbols are built from code points with Character.toChars, which returns a
        // surrogate pair for values above U+FFFF. new String joins that pair into one character.
        final String happy = new String(Character.toChars(0x1F64F));
        final String diamond = new String(Character.toChars(0x1F539));
        final String star = new String(Character.toChars(0x2B50));
        String loving = new String(Character.toChars(0x2764));

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertStyle);
        builder.setTitle(happy + " Credits");
        builder.setMessage(diamond + " Icons:-\n" + star + " Icons made by Freepik from www.flaticon.com \n"
                + star + " Icons made by Roundicons from www.flaticon.com \n"
                + star + " Icons made by Google from www.flaticon.com \n\n"

                + diamond + " Translation:-\n" + star + " French Translation by Alex M\n"
                + star + " Arabic Translation by  Sami Karim and Nadia Farouk\n"
                + star + " Dutch Translation by Pieter Jansen\n\n\n"
                + loving + " App designed and developed by John Doe");
        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Offers three date patterns and stores the chosen index, 0 to 2, through setNameConvention.
     * Each label lists its words in the same order as its pattern. For instance, format_2 passes
     * month, day, then year, matching MM-dd-yyyy.
     */
    private void showFileNamingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertStyle);
        builder.setTitle(getString(R.string.file_conv));

        String format_1 = String.format(
                "dd-MM-yyyy (%1$s, %2$s, %3$s)",
                getString(R.string.day),
                getString(R.string.month),
                getString(R.string.year)
        );

        String format_2 = String.format(
                "MM-dd-yyyy (%1$s, %2$s, %3$s)",
                getString(R.string.month),
                getString(R.string.day),
                getString(R.string.year)
        );

        String format_3 = String.format(
                "yyyy-MM-dd (%1$s, %2$s, %3$s)",
                getString(R.string.year),
                getString(R.string.month),
                getString(R.string.day)
        );

        String[] list = {format_1, format_2, format_3};
        final int[] which = {AppDelegate.getNameConvention()};
        builder.setSingleChoiceItems(list, AppDelegate.getNameConvention(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                which[0] = i;
            }
        });

        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                AppDelegate.setNameConvention(MainActivity.this, which[0]);

                Toast.makeText(MainActivity.this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * The sheet's public fields are set before showNow, which commits the fragment transaction at
     * once. The sheet therefore has url and title as soon as it is added.
     */
    private void showWebDialog(String url, String actionbarTitle) {
        WebSheet dialog = WebSheet.newInstance();
        dialog.url = url;
        dialog.title = actionbarTitle;
        dialog.showNow(getSupportFragmentManager(), "webDialog");
    }

    /**
     * Asks MediaStorage for a PNG or JPEG. A null Uri means no usable file and shows a toast.
     * Otherwise TrimActivity opens with the Uri, the PHOTO type and is_gallery set to true.
     * pickAudio and pickVideo differ only in MIME types and the type extra.
     */
    private void pickImage() {
        fileManager.pickFile(this, "image/*",
                new String[]{"image/png", "image/jpeg"}, new MediaStorage.OnFilePickedListener() {
                    @Override
                    public void onFilePicked(Uri uri) {
                        if (uri == null) {
                            Toast.makeText(MainActivity.this,
                                    getString(R.string.unable_to_pick_file),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(MainActivity.this, TrimActivity.class);
                            intent.putExtra("file", uri);
                            intent.putExtra("type", MediaFragment.MediaType.PHOTO);
                            intent.putExtra("is_gallery", true);
                            startActivity(intent);
                        }
                    }
                });
    }

    /**
     * Same flow as pickImage, limited to audio/mpeg, and it passes the AUDIO type to TrimActivity.
     */
    private void pickAudio() {
        fileManager.pickFile(this, "audio/*",
                new String[]{"audio/mpeg"}, new MediaStorage.OnFilePickedListener() {
                    @Override
                    public void onFilePicked(Uri uri) {
                        if (uri == null) {
                            Toast.makeText(MainActivity.this,
                                    getString(R.string.unable_to_pick_file),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(MainActivity.this, TrimActivity.class);
                            intent.putExtra("file", uri);
                            intent.putExtra("type", MediaFragment.MediaType.AUDIO);
                            intent.putExtra("is_gallery", true);
                            startActivity(intent);
                        }
                    }
                });
    }

    /**
     * Same flow as pickImage, limited to video/mp4, and it passes the VIDEO type to TrimActivity.
     */
    private void pickVideo() {
        fileManager.pickFile(this, "video/*",
                new String[]{"video/mp4"}, new MediaStorage.OnFilePickedListener() {
                    @Override
                    public void onFilePicked(Uri uri) {
                        if (uri == null) {
                            Toast.makeText(MainActivity.this,
                                    getString(R.string.unable_to_pick_file),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(MainActivity.this, TrimActivity.class);
                            intent.putExtra("file", uri);
                            intent.putExtra("type", MediaFragment.MediaType.VIDEO);
                            intent.putExtra("is_gallery", true);
                            startActivity(intent);
                        }
                    }
                });
    }

    /**
     * If billing is already connected, it queries premium status with a listener that ignores both
     * callbacks. Otherwise it connects and passes a boolean result to onAdStateChanged, which
     * queries again with an AdStateListener only when that result is true.
     */
    private void loadAdConsent() {
        if (adController.isReady()) {
            adController.queryPremiumStatus(new BillingManager.BillingStateListener() {
                @Override
                public void onStateChanged(BillingManager.PurchaseState purchase) {}

                @Override
                public void onTokenReceived(String message) {}
            });
        } else {
            adController.startConnection(this::onAdStateChanged);
        }
    }

    /**
     * Called once during setupScreen and again on every premium_state broadcast.
     */
    private void loadBannerAd() {
        bannerAd.load(adContainer);
    }

    /**
     * Expects a top-level gif array, a url object with the seven link keys, an integer version, a
     * boolean forceUpdate, and an app object carrying promo, id, title, logo, url and a
     * description array. A missing key throws JSONException out of onSuccess, leaving every step
     * before it in effect. For example, without version the config is still saved, but no update
     * or promo dialog appears.
     */
    private void loadRemoteConfig() {
        remoteConfig.get(ApiClient.Endpoint.CONFIG, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) throws JSONException {
                JSONObject jsonObject = new JSONObject(response);
                JSONArray gifs = jsonObject.getJSONArray("gif");
                // Refills the list, but the drawer header was built earlier from the old list. New
                // gif URLs reach the header only when buildNavItems runs again.
                gifUrls.clear();
                for (int i = 0; i < gifs.length(); i++) gifUrls.add(gifs.getString(i));
                tutorialUrl = jsonObject.getJSONObject("url").getString("tutorial");
                fbPageUrl = jsonObject.getJSONObject("url").getString("fb_page");
                fbFullPageUrl = jsonObject.getJSONObject("url").getString("fb_full_page");
                playStoreUrl = jsonObject.getJSONObject("url").getString("play_store");
                translationUrl = jsonObject.getJSONObject("url").getString("translation");
                privacyPolicyUrl = jsonObject.getJSONObject("url").getString("privacy_policy");
                devEmail = jsonObject.getJSONObject("url").getString("dev_email");
                // Saves the values in the flat shape that setupScreen reads, with the links at the
                // top level, not under url. The next launch therefore starts with this answer even
                // offline.
                JSONObject config = new JSONObject();
                JSONArray gifList = new JSONArray();
                for (int i = 0; i < gifUrls.size(); i++) {
                    gifList.put(gifUrls.get(i));
                }
                config.put("gif", gifList);
                config.put("tutorial", tutorialUrl);
                config.put("fb_page", fbPageUrl);
                config.put("fb_full_page", fbFullPageUrl);
                config.put("play_store", playStoreUrl);
                config.put("translation", translationUrl);
                config.put("privacy_policy", privacyPolicyUrl);
                config.put("dev_email", devEmail);
                UserPrefs.getInstance(MainActivity.this).putJson(UserPrefs.Key.KEY_CONFIG.getKeyName(), config);
                // A version above 43 raises the update dialog. forceUpdate decides whether its
                // dismiss button is shown.
                if (jsonObject.getInt("version") > 43) {
                    showUpdateDialog(jsonObject.getBoolean("forceUpdate"));
                }

                // Matches the device's system locale language, not the app's resources, against
                // each description's lang. The first match ends the loop, whether or not the
                // dialog is then shown. If nothing matches, no promo appears. The promo's id
                // doubles as a UserPrefs key: once true, the dialog stays hidden.
                if (jsonObject.getJSONObject("app").getBoolean("promo")) {
                    String lang = Resources.getSystem().getConfiguration().locale.getLanguage();
                    String id = jsonObject.getJSONObject("app").getString("id");
                    String title = jsonObject.getJSONObject("app").getString("title");
                    String logo = jsonObject.getJSONObject("app").getString("logo");
                    String url = jsonObject.getJSONObject("app").getString("url");
                    JSONArray descArray = jsonObject.getJSONObject("app").getJSONArray("description");
                    for (int i = 0; i < descArray.length(); i++) {
                        if (descArray.getJSONObject(i).getString("lang").equals(lang)) {
                            String message = descArray.getJSONObject(i).getString("message");
                            if (!UserPrefs.getInstance(MainActivity.this).getBoolean(id)) {
                                showPromoDialog(id, title, message, logo, url);
                            }
                            break;
                        }
                    }
                }

            }

            // Both failure paths are ignored. The cached values loaded in setupScreen stay in use.
            @Override
            public void onErrorBody(String body) {}

            @Override
            public void onError() {}
        });
    }

    /**
     * With forceUpdate the left button is hidden, leaving only the right button, which opens the
     * store page and then dismisses the dialog.
     */
    private void showUpdateDialog(boolean forceUpdate) {
        final Dialog dialog = DialogUtils.getInstance().createDialog(this, false, R.layout.dialog_update);
        ImageView imageView = dialog.findViewById(R.id.imageView);
        Glide.with(this)
                .load(AppCompatResources.getDrawable(this, R.drawable.update_sample))
                .into(imageView);
        Button leftBtn = dialog.findViewById(R.id.leftBtn);
        Button rightBtn = dialog.findViewById(R.id.rightBtn);
        if (forceUpdate) leftBtn.setVisibility(View.GONE);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlayStore();
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * The close icon only dismisses the dialog. The cancel and action buttons also store true
     * under the promo id, so only those two keep the promo from returning on a later config
     * answer.
     */
    private void showPromoDialog(String id, String title, String description, String logo, String url) {
        final Dialog dialog = DialogUtils.getInstance().createDialog(this, false, R.layout.dialog_promo);
        TextView titleView = dialog.findViewById(R.id.titleText);
        TextView descriptionView = dialog.findViewById(R.id.messageText);
        ImageView imageView = dialog.findViewById(R.id.imageView);
        ImageButton closeBtn = dialog.findViewById(R.id.imageButton);
        Button cancelBtn = dialog.findViewById(R.id.leftBtn);
        Button actionBtn = dialog.findViewById(R.id.rightBtn);

        titleView.setText(title);
        descriptionView.setText(description);
        // logo is a remote address from the config, loaded by Glide into the dialog's image.
        Glide.with(this)
                .load(logo)
                .into(imageView);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserPrefs.getInstance(MainActivity.this).putBoolean(id, true);
                dialog.dismiss();
            }
        });
        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserPrefs.getInstance(MainActivity.this).putBoolean(id, true);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * When isForced is true, the checkbox is hidden and the saved "don't show" flag is ignored.
     * Otherwise a set flag makes the method return before show, after the dialog and its listeners
     * have already been built.
     */
    private void showTutorialDialog(boolean isForced) {
        final Dialog dialog = DialogUtils.getInstance().createDialog(this, false, R.layout.dialog_tutorial);
        ImageView imageView = dialog.findViewById(R.id.imageView);
        Glide.with(this)
                .load(AppCompatResources.getDrawable(this, R.drawable.tutorial_sample))
                .into(imageView);
        CheckBox checkBox = dialog.findViewById(R.id.checkBox);
        Button leftBtn = dialog.findViewById(R.id.leftBtn);
        Button rightBtn = dialog.findViewById(R.id.rightBtn);
        // The tick is kept in a one-element array so the button listeners can read it. It is
        // stored only when a button is pressed, not when the box is ticked.
        final boolean[] checked = {false};
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checked[0] = isChecked;
            }
        });
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checked[0])
                    UserPrefs.getInstance(MainActivity.this).putBoolean(UserPrefs.Key.KEY_DONT_SHOW_TUTORIAL.getKeyName(), true);
                dialog.dismiss();
            }
        });
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no app can open tutorialUrl, or the URL is unusable, the exception skips the
                // flag save and the dismiss. The dialog stays open and a toast appears.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tutorialUrl)));
                    if (checked[0])
                        UserPrefs.getInstance(MainActivity.this).putBoolean(UserPrefs.Key.KEY_DONT_SHOW_TUTORIAL.getKeyName(), true);
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, "Please install youtube app", Toast.LENGTH_SHORT).show();
                }

            }
        });
        if (isForced) {
            checkBox.setVisibility(View.GONE);
        } else if (UserPrefs.getInstance(this).getBoolean(UserPrefs.Key.KEY_DONT_SHOW_TUTORIAL.getKeyName()))
            return;
        dialog.show();
    }
    /**
     * Invoked by billing's connection callback set up in loadAdConsent. A false result does
     * nothing.
     */
    private void onAdStateChanged(boolean isPremium) {
        if (isPremium) adController.queryPremiumStatus(new AdStateListener(this));
    }
    /**
     * Runs the three save folders through the media scanner behind a progress dialog. The activity
     * is held through a WeakReference, so a scan that outlives the screen does not keep it in
     * memory.
     */
    private static class MediaScanTask extends BackgroundTask {
        private final WeakReference<MainActivity> activityRef;
        private Dialog progressDialog;

        MediaScanTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onPreExecute() {
            MainActivity activity = activityRef.get();
            progressDialog = DialogUtils.getInstance().createProgressDialog(activity, activity.getString(R.string.processing));
            progressDialog.show();
        }

        @Override
        public void doInBackground() {
            // The steps below use activity.fileManager, so they stop at once if the activity has
            // been collected.
            MainActivity activity = activityRef.get();
            if (activity == null) return;
            // Covers the screenshot, recording and audio folders that MediaStorage reports.
            // Folders that do not exist are skipped.
            File screenShotDir = new File(activity.fileManager.getDirectoryPath(MediaStorage.StorageDir.SHOT));
            File screenRecordDir = new File(activity.fileManager.getDirectoryPath(MediaStorage.StorageDir.REC));
            File screenAudioDir = new File(activity.fileManager.getDirectoryPath(MediaStorage.StorageDir.AUDIO));

            // Sends one scan request per name, including subfolder names, since listFileNames does
            // not filter. MediaScannerConnection.scanFile returns before its scan finishes, so
            // onPostExecute follows the requests, not the scan results.
            if (screenShotDir.exists()) {
                ArrayList<String> fileNames = listFileNames(String.valueOf(screenShotDir));

                if (fileNames.size() != 0) {
                    for (int i = 0; i < fileNames.size(); i++) {
                        MediaScannerConnection.scanFile(
                                activity,
                                new String[]{screenShotDir.getAbsolutePath() + "/" + fileNames.get(i)},
                                null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                    }
                                }
                        );
                    }
                }
            }
            if (screenRecordDir.exists()) {
                ArrayList<String> fileNames = listFileNames(String.valueOf(screenRecordDir));
                if (fileNames.size() != 0) {
                    for (int i = 0; i < fileNames.size(); i++) {
                        MediaScannerConnection.scanFile(
                                activity,
                                new String[]{screenRecordDir.getAbsolutePath() + "/" + fileNames.get(i)},
                                null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                    }
                                }
                        );
                    }
                }
            }
            if (screenAudioDir.exists()) {
                ArrayList<String> fileNames = listFileNames(String.valueOf(screenAudioDir));
                if (fileNames.size() != 0) {
                    for (int i = 0; i < fileNames.size(); i++) {
                        MediaScannerConnection.scanFile(
                                activity,
                                new String[]{screenAudioDir.getAbsolutePath() + "/" + fileNames.get(i)},
                                null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                    }
                                }
                        );
                    }
                }
            }
        }

        @Override
        public void onPostExecute() {
            MainActivity activity = activityRef.get();
            // A screen left or turned during the scan took its window, and the dialog, with it.
            if (activity == null || activity.isDestroyed()) return;
            progressDialog.dismiss();
            Toast.makeText(activity, activity.getString(R.string.scan_completed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each row's view type is the ordinal of its NavItemType. onCreateViewHolder maps it back
     * through values(), so both sides stay in step whatever order the enum lists.
     */
    private class NavAdapter extends RecyclerView.Adapter {
        private Activity activity;

        NavAdapter(Activity ctx) {
            this.activity = ctx;
        }

        @Override
        public int getItemCount() {
            return navItems.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            View view = null;
            // Each NavItemType needs a case here. A type with none would return a null holder.
            switch (NavItemType.values()[viewType]) {
                case HEADER:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nav_header, parent, false);
                    holder = new NavHeaderHolder(view);
                    break;
                case ITEM:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nav, parent, false);
                    holder = new NavItemHolder(view);
                    break;
                case DIVIDER:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nav_divider, parent, false);
                    holder = new NavDividerHolder(view);
                    break;
                case FOOTER:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nav_footer, parent, false);
                    holder = new NavFooterHolder(view);
                    break;
                case ITEM_CHECK:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nav_check, parent, false);
                    holder = new NavCheckHolder(view);
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Chooses the binding by holder class and reads the item at getAdapterPosition, not
            // the position argument, which gives the same row at bind time.
            if (holder instanceof NavHeaderHolder) {
                NavHeaderHolder header = (NavHeaderHolder) holder;
                NavItem item = navItems.get(holder.getAdapterPosition());
                Glide.with(activity)
                        .asGif()
                        .load(item.getUrl())
                        .into(header.iconView);
                header.titleView.setText(item.getTitle());
            } else if (holder instanceof NavItemHolder) {
                NavItemHolder menu = (NavItemHolder) holder;
                NavItem item = navItems.get(holder.getAdapterPosition());
                menu.titleView.setText(item.getTitle());
                Glide.with(activity)
                        .load(AppCompatResources.getDrawable(activity, item.getIconRes()))
                        .into(menu.iconView);
                // The badge shows for rows built with enabled set to true, which are the three
                // add-on rows in buildNavItems.
                if (item.isEnabled()) menu.proBadge.setVisibility(View.VISIBLE);
                else menu.proBadge.setVisibility(View.GONE);
            } else if (holder instanceof NavCheckHolder) {
                NavCheckHolder switches = (NavCheckHolder) holder;
                NavItem item = navItems.get(holder.getAdapterPosition());
                switches.titleView.setText(item.getTitle());
                Glide.with(activity)
                        .load(AppCompatResources.getDrawable(activity, item.getIconRes()))
                        .into(switches.iconView);
                // Binding calls setChecked, which fires NavCheckHolder's listener. That listener
                // acts only when the button is pressed, so binding never writes a setting.
                switches.toggle.setChecked(item.isChecked());
            } else if (holder instanceof NavDividerHolder) {
                NavDividerHolder label = (NavDividerHolder) holder;
                NavItem item = navItems.get(holder.getAdapterPosition());
                label.titleView.setText(item.getTitle());
            } else if (holder instanceof NavFooterHolder) {
                NavFooterHolder footer = (NavFooterHolder) holder;
                NavItem item = navItems.get(holder.getAdapterPosition());
                footer.footerView.setText(item.getTitle());
            }
        }

        @Override
        public int getItemViewType(int position) {
            // This ordinal is the viewType that onCreateViewHolder receives.
            return navItems.get(position).getType().ordinal();
        }

        /**
         * Header and divider rows use other holders, so every row reaching this click handler was
         * built with an action.
         */
        private class NavItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ConstraintLayout container;
            ImageView iconView;
            TextView titleView;
            TextView proBadge;

            NavItemHolder(View view) {
                super(view);
                iconView = view.findViewById(R.id.imageView);
                titleView = view.findViewById(R.id.textView);
                proBadge = view.findViewById(R.id.proText);
                container = view.findViewById(R.id.constraint);
                container.setOnClickListener(this);
            }

            public void onClick(View v) {
                int position = getAdapterPosition();
                NavItem menu = navItems.get(position);
                // Each case either opens a dialog or sheet, starts an activity, or runs a task.
                // Nothing here changes the row list.
                switch (menu.getAction()) {
                    case UPGRADE_PRO:
                        new ShopSheet().show(getSupportFragmentManager(), "shop");
                        break;
                    case SAVESNAP:
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mediasaver.example"));
                        activity.startActivity(intent);
                        break;
                    case RECORDING_METHOD:
                        showRecordingMethodDialog();
                        break;
                    case BACKGROUND_PRIORITY:
                        showBackgroundPriorityDialog();
                        break;
                    case BTN_POSITION:
                        showButtonPositionDialog();
                        break;
                    case BUTTON_SIZE:
                        showIconDialog();
                        break;
                    case RESCAN_GALLERY:
                        // Reached only on API 28 and below, the only levels where buildNavItems
                        // adds this row.
                        new MediaScanTask(MainActivity.this).execute();
                        break;
                    case SET_TIME:
                        showTimerDialog();
                        break;
                    case NAMING_CONVENTION:
                        showFileNamingDialog();
                        break;
                    case CROP_IMAGE:
                        // Counts as premium only if it is purchased and the expiry is strictly
                        // later than now, so an expiry equal to the current millisecond counts as
                        // lapsed. Otherwise the upgrade dialog offers the shop or a rewarded ad.
                        // The picker opens when the ad is closed, and an ad that has not loaded
                        // gives an error toast.
                        if (AppDelegate.getPurchase().isPurchased() &&
                                AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis()) {
                            pickImage();
                        } else {
                            DialogUtils.getInstance().showUpgradeDialog(activity, true, new DialogUtils.UpgradeListener() {
                                @Override
                                public void onUpgrade() {
                                    new ShopSheet().show(getSupportFragmentManager(), "shop");
                                }

                                @Override
                                public void onWatchAd() {
                                    if (rewardedAd.isLoaded()) {
                                        rewardedAd.show(new InterstitialAd2.InterstitialClosedListener() {
                                            @Override
                                            public void onAdClosed() {
                                                pickImage();
                                            }
                                        });
                                    } else Toast.makeText(activity, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        break;
                    // Same premium and ad flow as CROP_IMAGE, ending in pickVideo.
                    case TRIM_VIDEO:
                        if (AppDelegate.getPurchase().isPurchased() &&
                                AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis()) {
                            pickVideo();
                        } else {
                            DialogUtils.getInstance().showUpgradeDialog(activity, true, new DialogUtils.UpgradeListener() {
                                @Override
                                public void onUpgrade() {
                                    new ShopSheet().show(getSupportFragmentManager(), "shop");
                                }

                                @Override
                                public void onWatchAd() {
                                    if (rewardedAd.isLoaded()) {
                                        rewardedAd.show(new InterstitialAd2.InterstitialClosedListener() {
                                            @Override
                                            public void onAdClosed() {
                                                pickVideo();
                                            }
                                        });
                                    } else Toast.makeText(activity, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        break;
                    // Same premium and ad flow as CROP_IMAGE, ending in pickAudio.
                    case TRIM_AUDIO:
                        if (AppDelegate.getPurchase().isPurchased() &&
                                AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis()) {
                            pickAudio();
                        } else {
                            DialogUtils.getInstance().showUpgradeDialog(activity, true, new DialogUtils.UpgradeListener() {
                                @Override
                                public void onUpgrade() {
                                    new ShopSheet().show(getSupportFragmentManager(), "shop");
                                }

                                @Override
                                public void onWatchAd() {
                                    if (rewardedAd.isLoaded()) {
                                        rewardedAd.show(new InterstitialAd2.InterstitialClosedListener() {
                                            @Override
                                            public void onAdClosed() {
                                                pickAudio();
                                            }
                                        });
                                    } else Toast.makeText(activity, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        break;
                    case SHARE_APP:
                        shareApp();
                        break;
                    case RATE_APP:
                        openPlayStore();
                        break;
                    case FEEDBACK_APP:
                        sendFeedbackEmail();
                        break;
                    case TRANSLATE_APP:
                        // Opens whatever translationUrl holds at the moment of the tap, from the
                        // cache or the latest remote answer.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(translationUrl)));
                        break;
                    case TUTORIAL_APP:
                        // true shows the tutorial even if the user chose not to see it, and hides
                        // the checkbox.
                        showTutorialDialog(true);
                        break;
                    case PRIVACY_POLICY:
                        showWebDialog(privacyPolicyUrl, getString(R.string.privacy));
                        break;
                    case LIKE_FB:
                        openFacebookPage();
                        break;
                }
            }
        }

        private class NavHeaderHolder extends RecyclerView.ViewHolder {
            ImageView iconView;
            TextView titleView;

            NavHeaderHolder(View view) {
                super(view);
                iconView = view.findViewById(R.id.imageView);
                titleView = view.findViewById(R.id.textView);
            }
        }

        private class NavDividerHolder extends RecyclerView.ViewHolder {
            private TextView titleView;

            NavDividerHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.textView);
            }
        }

        /**
         * The click listener is on the footer text itself, so taps elsewhere in the row do
         * nothing.
         */
        private class NavFooterHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView footerView;

            NavFooterHolder(View view) {
                super(view);
                footerView = view.findViewById(R.id.textView);
                footerView.setOnClickListener(this);
            }

            public void onClick(View v) {
                showCreditsDialog();
            }
        }

        /**
         * Handles the toggle rows. Every change it accepts is written both to the NavItem, which
         * rebinding reads, and to AppDelegate, which holds the stored setting.
         */
        private class NavCheckHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {
            CheckBox toggle;
            ImageView iconView;
            TextView titleView;

            NavCheckHolder(View view) {
                super(view);
                iconView = view.findViewById(R.id.imageView);
                titleView = view.findViewById(R.id.textView);
                toggle = view.findViewById(R.id.checkBox);
                toggle.setOnCheckedChangeListener(this);
            }

            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Only changes made by a user's press are handled. setChecked calls from
                // onBindViewHolder or from the revert paths below pass through without effect.
                if (button.isPressed()) {
                    int position = getAdapterPosition();
                    NavItem menu = navItems.get(position);
                    // The model is updated before the switch. A refusal resets it with
                    // setChecked(!checked), and notifyItemChanged rebinds the row to the restored
                    // value.
                    menu.setChecked(checked);
                    switch (menu.getAction()) {
                        case DARK_MODE:
                            AppDelegate.setDarkMode(activity, checked);
                            break;
                        case ENABLE_HANDLERBARS:
                            // Each toggle has its own lock: this one uses all five services,
                            // HIDE_BTN and ENABLE_SHAKE leave out ScreenShot, SHAKE_SCREENSHOT
                            // checks ScreenShot and SnapPlus, and MUTE_AUDIO checks ScreenRecord
                            // and SnapPlus.
                            if (ScreenShot.isRunning() || ScreenRecord.isRunning() || SnapPlus.isRunning() || SnapBurst.isRunning() || SnapAudio.isRunning()) {
                                Toast.makeText(activity, getString(R.string.please_stop_screenshot), Toast.LENGTH_SHORT).show();
                                menu.setChecked(!checked);
                                navAdapter.notifyItemChanged(position);
                            } else AppDelegate.setHandlebars(activity, checked);
                            break;
                        case ENABLE_NOTI:
                            AppDelegate.setNoti(activity, checked);
                            // The notification setting is stored either way; the toast appears
                            // only when it is switched on.
                            if (checked) {
                                Toast.makeText(activity, R.string.enablenotify, Toast.LENGTH_LONG).show();
                            }
                            break;
                        case HIDE_BTN:
                            if (ScreenRecord.isRunning() || SnapPlus.isRunning() || SnapBurst.isRunning() || SnapAudio.isRunning()) {
                                Toast.makeText(activity, getString(R.string.please_stop_screenshot), Toast.LENGTH_SHORT).show();
                                menu.setChecked(!checked);
                                navAdapter.notifyItemChanged(position);
                            } else {
                                AppDelegate.setHideBtn(activity, checked);
                                if (checked) {
                                    Toast.makeText(activity, R.string.hiderec, Toast.LENGTH_LONG).show();
                                }
                            }
                            break;
                        case ENABLE_SHAKE:
                            if (ScreenRecord.isRunning() || SnapPlus.isRunning() || SnapBurst.isRunning() || SnapAudio.isRunning()) {
                                Toast.makeText(activity, getString(R.string.please_stop_screenshot), Toast.LENGTH_SHORT).show();
                                menu.setChecked(!checked);
                                navAdapter.notifyItemChanged(position);
                            } else {
                                AppDelegate.setShake(activity, checked);
                                if (checked) {
                                    Toast.makeText(activity, getString(R.string.shake_device_msg), Toast.LENGTH_LONG).show();
                                }
                            }
                            break;
                        case SHAKE_SCREENSHOT:
                            if (ScreenShot.isRunning() || SnapPlus.isRunning()) {
                                Toast.makeText(activity, getString(R.string.please_stop_screenshot), Toast.LENGTH_SHORT).show();
                                menu.setChecked(!checked);
                                navAdapter.notifyItemChanged(position);
                            } else {
                                AppDelegate.setShakeScreenshot(activity, checked);
                                break;
                            }
                            break;
                        // Switching mute on also turns off internal and external audio, both in
                        // AppDelegate and on their rows. With mute at index p, those rows are p+1
                        // and p+2.
                        case MUTE_AUDIO:
                            if (ScreenRecord.isRunning() || SnapPlus.isRunning()) {
                                Toast.makeText(activity, getString(R.string.please_stop_screenshot), Toast.LENGTH_SHORT).show();
                                menu.setChecked(!checked);
                                navAdapter.notifyItemChanged(position);
                            } else {
                                AppDelegate.setMuteAudio(activity, checked);
                                if (checked) {
                                    Toast.makeText(activity, R.string.mute, Toast.LENGTH_LONG).show();
                                    if (AppDelegate.isInternalAudio()) {
                                        AppDelegate.setInternalAudio(activity, false);
                                        // Below API 24, where streams are unavailable, the row is
                                        // taken at position+1. From API 24 it is found by action,
                                        // with the same fixed position as fallback. The notify
                                        // call uses position+1 in both cases, which matches the
                                        // order buildNavItems sets.
                                        NavItem internalItem = Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                                                ? navItems.get(position + 1)
                                                : navItems.stream()
                                                .filter(item -> isInternalAudioItem(item))
                                                .findFirst()
                                                .orElse(navItems.get(position + 1));

                                        internalItem.setChecked(false);
                                        navAdapter.notifyItemChanged(position + 1);
                                    }
                                    if (AppDelegate.isExternalAudio()) {
                                        AppDelegate.setExternalAudio(activity, false);
                                        // Same lookup for the external audio row, two places after
                                        // mute, with position+2 as the fallback.
                                        NavItem externalItem = Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                                                ? navItems.get(position + 2)
                                                : navItems.stream()
                                                .filter(item -> isExternalAudioItem(item))
                                                .findFirst()
                                                .orElse(navItems.get(position + 2));
                                        externalItem.setChecked(false);
                                        navAdapter.notifyItemChanged(position + 2);
                                    }
                                }
                            }
                            break;
                        case INTERNAL_AUDIO:
                            // Internal audio needs an active purchase, using the same expiry test
                            // as the add-ons. Without one, the row is reset and the upgrade dialog
                            // opens, this time passing false.
                            if (AppDelegate.getPurchase().isPurchased() &&
                                    AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis()) {
                                if (ScreenRecord.isRunning() || SnapPlus.isRunning() || SnapAudio.isRunning()) {
                                    Toast.makeText(activity, getString(R.string.please_stop_screenshot), Toast.LENGTH_SHORT).show();
                                    menu.setChecked(!checked);
                                    navAdapter.notifyItemChanged(position);
                                } else {
                                    if (checked) {
                                        // Internal audio cannot be turned on while mute is on. The
                                        // box is unchecked directly on the button, which was
                                        // pressed, and the model is cleared so a rebind agrees.
                                        if (AppDelegate.isMuteAudio()) {
                                            button.setChecked(false);
                                            menu.setChecked(false);
                                            Toast.makeText(activity, getString(R.string.please_uncheck), Toast.LENGTH_LONG).show();
                                        } else {
                                            AppDelegate.setInternalAudio(activity, checked);
                                            Toast.makeText(activity, getString(R.string.pause_msg), Toast.LENGTH_LONG).show();

                                        }
                                    } else {
                                        // Turning internal audio off also turns off external
                                        // audio, keeping the rule enforced below that external
                                        // needs internal. Here the external row is expected at
                                        // position+1.
                                        AppDelegate.setInternalAudio(activity, checked);
                                        if (AppDelegate.isExternalAudio()) {
                                            AppDelegate.setExternalAudio(activity, false);
                                            NavItem externalItem = Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                                                    ? navItems.get(position + 1)
                                                    : navItems.stream()
                                                    .filter(item -> isExternalAudioItem2(item))
                                                    .findFirst()
                                                    .orElse(navItems.get(position + 1));
                                            externalItem.setChecked(false);
                                            navAdapter.notifyItemChanged(position + 1);
                                        }
                                    }
                                }
                            } else {
                                menu.setChecked(!checked);
                                navAdapter.notifyItemChanged(position);
                                DialogUtils.getInstance().showUpgradeDialog(activity, false, new DialogUtils.UpgradeListener() {
                                    @Override
                                    public void onUpgrade() {
                                        new ShopSheet().show(getSupportFragmentManager(), "shop");
                                    }

                                    @Override
                                    public void onWatchAd() {
                                        // Registers this listener with UpgradeListeners instead of
                                        // showing an ad directly, as the add-on rows do.
                                        UpgradeListeners.register(this);
                                    }
                                });
                            }
                            break;
                        case EXTERNAL_AUDIO:
                            // Turning external audio on needs internal audio on first, or the row
                            // is reset with a toast. Turning it off is allowed whenever no
                            // recording service is running.
                            if (ScreenRecord.isRunning() || SnapPlus.isRunning() || SnapAudio.isRunning()) {
                                Toast.makeText(activity, getString(R.string.please_stop_screenshot), Toast.LENGTH_SHORT).show();
                                menu.setChecked(!checked);
                                navAdapter.notifyItemChanged(position);
                            } else {
                                if (checked) {
                                    if (!AppDelegate.isInternalAudio()) {
                                        button.setChecked(false);
                                        menu.setChecked(false);
                                        Toast.makeText(activity, getString(R.string.please_enable_internal), Toast.LENGTH_LONG).show();
                                    } else AppDelegate.setExternalAudio(activity, checked);
                                } else AppDelegate.setExternalAudio(activity, checked);
                            }
                    }

                }

            }

            private static boolean isInternalAudioItem(NavItem item) {
                return item.getAction() == NavAction.INTERNAL_AUDIO;
            }

            private static boolean isExternalAudioItem(NavItem item) {
                return item.getAction() == NavAction.EXTERNAL_AUDIO;
            }
            /**
             * The same test as isExternalAudioItem, used by the INTERNAL_AUDIO branch.
             */
            private static boolean isExternalAudioItem2(NavItem item) {
                return item.getAction() == NavAction.EXTERNAL_AUDIO;
            }
        }
    }

    /**
     * Exactly two pages: 0 is HomeFragment and 1 is MediaFragment. FragmentPagerAdapter calls
     * getItem only when it has no fragment stored for that position, so each page is created once
     * per fragment manager state.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        final int pageCount = 2;
        private final String tabTitles[] = new String[]{
                getResources().getString(R.string.home),
                getResources().getString(R.string.media)
        };

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new HomeFragment();
                    break;
                case 1:
                    fragment = new MediaFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }

    /**
     * One class serves every row kind. Action rows set action, icon and enabled; toggle rows also
     * set checked; divider and footer rows set only a title; the header adds a gif url. checked is
     * the only field that changes after construction.
     */
    private class NavItem {
        private NavItemType type;
        private NavAction action;
        private String title;
        private String url;
        private int iconRes;
        private boolean enabled;
        private boolean checked;

        public NavItem(NavItemType type, NavAction action, String title, int iconRes, boolean enabled) {
            this.type = type;
            this.action = action;
            this.title = title;
            this.iconRes = iconRes;
            this.enabled = enabled;
        }

        public NavItem(NavItemType type, NavAction action, String title, int iconRes, boolean enabled, boolean checked) {
            this.type = type;
            this.action = action;
            this.title = title;
            this.iconRes = iconRes;
            this.enabled = enabled;
            this.checked = checked;
        }

        public NavItem(NavItemType type, String title) {
            this.type = type;
            this.title = title;
        }

        public NavItem(NavItemType type, String title, String url) {
            this.type = type;
            this.title = title;
            this.url = url;
        }

        public int getIconRes() {
            return this.iconRes;
        }

        public NavAction getAction() {
            return this.action;
        }

        public NavItemType getType() {
            return this.type;
        }

        public String getTitle() {
            return this.title;
        }

        public String getUrl() {
            return this.url;
        }

        public boolean isChecked() {
            return this.checked;
        }

        public boolean isEnabled() {
            return this.enabled;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

    }

    /**
     * Picks the greeting and gif by hour. 6–11 is morning (gif 0), 12–15 afternoon (1), 16–19
     * evening (2), 20–23 night (3) and 0–4 midnight (4). Hour 5 falls to niceday with gif 0. At
     * 14:30 this gives afternoon and gifUrls[1]. An hour whose gif the config does not list gets
     * no image, only the greeting.
     */
    private Map buildGreetingHeader() {
        // Calendar.getInstance uses the device's default time zone, so the greeting follows local
        // clock time when the drawer list is built.
        Calendar calendar = Calendar.getInstance();
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        Map map = new HashMap<>();
        String title, url;
        if (hours >= 6 && hours < 12) {
            title = getString(R.string.morning);
            url = gifUrl(0);
        } else if (hours >= 12 && hours < 16) {
            title = getString(R.string.afternoon);
            url = gifUrl(1);
        } else if (hours >= 16 && hours < 20) {
            title = getString(R.string.evening);
            url = gifUrl(2);
        } else if(hours>=20 && hours < 24){
            title = getString(R.string.night);
            url = gifUrl(3);
        }
        else if(hours>=0 && hours < 5){
            title = getString(R.string.midnight);
            url = gifUrl(4);
        }
        else {
            title = getString(R.string.niceday);
            url = gifUrl(0);
        }
        map.put("title", title);
        map.put("url", url);
        return map;
    }

    /**
     * A bounds check gives null when the config listed fewer gifs, for example index 4 with only
     * three entries.
     */
    private String gifUrl(int index) {
        return index < gifUrls.size() ? gifUrls.get(index) : null;
    }
    /**
     * listFiles returns null when the path is not a readable directory, which leaves the list
     * empty. Names come back in whatever order listFiles returns, and subfolder names are
     * included.
     */
    public static ArrayList listFileNames(String dir) {
        ArrayList<String> files = new ArrayList<>();
        File[] directory = new File(dir).listFiles();
        if (directory != null) {
            for (File file : directory) {
                {
                    files.add(file.getName());
                }
            }
        }
        return files;
    }
    /**
     * The ordinal of each value is used as the RecyclerView view type.
     */
    private enum NavItemType {HEADER, ITEM, DIVIDER, FOOTER, ITEM_CHECK}
    /**
     * Each value is matched in NavItemHolder or NavCheckHolder. Rows built with an action that has
     * no case there do nothing when tapped.
     */
    private enum NavAction {
        UPGRADE_PRO, SAVESNAP, DARK_MODE,RECORDING_METHOD, BACKGROUND_PRIORITY,
        BTN_POSITION, BUTTON_SIZE, RESCAN_GALLERY, SET_TIME, NAMING_CONVENTION,
        ENABLE_HANDLERBARS, ENABLE_NOTI, HIDE_BTN, ENABLE_SHAKE, SHAKE_SCREENSHOT,
        MUTE_AUDIO, INTERNAL_AUDIO, EXTERNAL_AUDIO,
        CROP_IMAGE, TRIM_VIDEO, TRIM_AUDIO, SHARE_APP, RATE_APP, FEEDBACK_APP, TRANSLATE_APP,
        TUTORIAL_APP, PRIVACY_POLICY, LIKE_FB
    }
}
