/*
 * Main activity. It hosts three tab pages, an ad banner and a buy menu item that removes ads. On
 * creation it loads settings from the "UserInfo" preferences into static fields, builds a
 * certificate-pinned HTTP client and connects the billing client. It then restores earlier
 * purchases, either owned ones or the latest one in the purchase history. Every purchase, restored
 * or new, is posted to the backend through postPurchase. The PurchaseCallback it hands in then
 * runs UnlockRunnable or one of the error runnables back on this activity's UI thread. The static
 * flags and the billingReady, products and purchaseToken fields are the state those paths share.
 */
package in.callelin.quanolin;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.tabs.TabLayout;

import app.capture.home.HomeFragment;
import app.quanolin.ApiClient;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class  Leaf_main extends AppCompatActivity implements PurchasesUpdatedListener {


    /**
     * Filled from the "id" and "token" preferences in onCreate. Both default to an empty string
     * when nothing is stored.
     */
    public static String userId;
    public static String userToken = "";
    /**
     * These static flags are shared with other classes in the package. PurchaseCallback writes
     * isAdsRemoved and isVerified from a network thread, and onCreateOptionsMenu reads
     * isAdsRemoved to decide the buy item's state.
     */
    static boolean isAdsRemoved = false;
    static boolean isVerified = false;
    static boolean isDarkMode = false;
    static boolean hasPurchase = false;
    /**
     * Loaded in onCreate with defaults size 150, method 0, time 5 and sort 0 when the preference
     * keys are absent.
     */
    static int size;
    static int sort;
    static int time;
    static boolean isMuted = false;
    static boolean isSquare = false;
    static boolean isRated = false;
    static boolean isEnabled = false;
    static int method;
    static boolean hideButton = false;
    static boolean isLoaded = false;
    /**
     * Product details returned by the query in startBillingSetup. Only element 0 is used, as the
     * item passed to the purchase flow.
     */
    List<SkuDetails> products;
    MenuItem buyItem;
    SharedPreferences prefs;
    /**
     * Turns true only after the billing connection succeeds and product details come back. A
     * disconnect or any failed step sets it false, which makes onResume and the buy item retry
     * setup.
     */
    boolean billingReady = false;
    ViewPager pager;
    LinearLayout mainLinear;
    AdView adView;
    Toolbar toolbar;
    BillingClient billingClient;
    /**
     * Holds the token of the last purchase found by the restore path. ConsumeCallback reads it for
     * its log line.
     */
    String purchaseToken = "";
    private String productId;
    /**
     * Built in onCreate before startBillingSetup runs, because the billing callbacks call
     * postPurchase, which needs this client.
     */
    OkHttpClient httpClient;


    /**
     * Asks the media scanner to index the file, so it becomes visible to apps that browse media.
     * Concatenating with "" passes the file's path string. The completion listener does nothing.
     */
    public static void scanFile(Context context, File file) {
        MediaScannerConnection.scanFile(context,
                new String[]{"" + file}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }


    /**
     * Sends the product id and purchase token as a form POST to the URL returned by
     * ApiClient.serverUrl. The call is asynchronous. PurchaseCallback receives the result together
     * with source and token: 0 marks a purchase the user just made in onPurchasesUpdated, 1 a
     * purchase restored in startBillingSetup.
     */
    private void postPurchase(String id, String token, int source) {

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("device", "android");
        formBuilder.add("token", token);
        formBuilder.add("id", id);
        FormBody formBody = formBuilder.build();

        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(ApiClient.serverUrl("https://backend.example/snap/purchase"));
        reqBuilder.post(formBody);

        Request request = reqBuilder.build();
        httpClient.newCall(request).enqueue(new PurchaseCallback(this, source, token));
    }

    /**
     * Called on the UI thread by UnlockRunnable once the backend confirms a purchase. It sets the
     * static flag, removes the banner from mainLinear and greys out the buy item.
     */
    final void removeAds() {
        isAdsRemoved = true;

        View adView = findViewById(R.id.adView);
        mainLinear.removeView(adView);
        // buyItem is null until onCreateOptionsMenu has run. In that case the flag set above makes
        // onCreateOptionsMenu disable the item when the menu is built.
        if (buyItem != null) {
            //noinspection deprecation
            buyItem.setIcon(getResources().getDrawable(android.R.drawable.screen_background_light_transparent));
            buyItem.setEnabled(false);
        }
        toolbar.invalidate();
    }

    /**
     * Shown only after a confirmed new purchase (source 0). The dialog cannot be cancelled, so the
     * user has to press the button, which calls recreate(). onCreate then runs again, and the
     * restore path sends the purchase to the backend once more, this time with source 1.
     */
    final void showThankYou() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AlertStyle);
        alertDialog.setTitle(R.string.thankyou);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(R.string.thank_msg);
        alertDialog.setPositiveButton(R.string.restart_app, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                recreate();
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Offers a tutorial video unless the user ticked the skip box earlier. The box state is stored
     * as the string "checked" or "NOT checked" under "skipMessage" in the "dialog" preferences.
     */
    private void showTutorialDialog() {

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AlertStyle);
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.leaf_dialog, null);
        final SharedPreferences dialogPrefs = getSharedPreferences("dialog", Context.MODE_PRIVATE);
        // A first launch has no stored value, so it reads "NOT checked" and the dialog is shown.
        final String skipState = dialogPrefs.getString("skipMessage", "NOT checked");
        final CheckBox skipMessage = dialogView.findViewById(R.id.skip);
        alertDialog.setView(dialogView);
        alertDialog.setTitle(R.string.info);
        alertDialog.setMessage(R.string.highly_recommended);
        alertDialog.setPositiveButton(R.string.go_to_tut, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Both buttons save the checkbox state. Closing the dialog with back or a tap
                // outside saves nothing, so the dialog returns on the next launch.
                String checkBoxResult = "NOT checked";
                if (skipMessage.isChecked())
                    checkBoxResult = "checked";
                SharedPreferences.Editor editor = getSharedPreferences("dialog", Context.MODE_PRIVATE).edit();
                editor.putString("skipMessage", checkBoxResult);
                editor.apply();
                String vid = "bM8bS9rYYKI";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + vid));
                // Without an app that handles the vnd.youtube scheme, startActivity throws
                // ActivityNotFoundException, and a toast is shown instead.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(Leaf_main.this, "Please install youtube app", Toast.LENGTH_SHORT).show();
                }


                dialog.dismiss();
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                String checkBoxResult = "NOT checked";
                if (skipMessage.isChecked())
                    checkBoxResult = "checked";
                SharedPreferences.Editor editor = getSharedPreferences("dialog", Context.MODE_PRIVATE).edit();
                editor.putString("skipMessage", checkBoxResult);
                editor.apply();
                dialog.dismiss();

            }
        });
        if (!skipState.equals("checked"))
            alertDialog.show();


    }

    /**
     * Posts an empty form to the backend's init endpoint to learn whether an update is required.
     * The reply is handled on OkHttp's background thread.
     */
    private void checkForUpdate() {
        FormBody formBody = new FormBody.Builder()
                .build();
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(ApiClient.serverUrl("https://backend.example/snap/init"));
        reqBuilder.post(formBody);

        Request request = reqBuilder.build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Closes a reply that is not read below, so its connection is released.
                if (!response.isSuccessful()) response.close();
                if(response.isSuccessful())
                try {
                    final JSONObject json  = new JSONObject(response.body().string());
                    // The dialog is built when status is "ok" and required_version is anything but
                    // 35. Because optInt returns 0 for a missing key, a reply with status "ok" and
                    // no version also leads to the dialog.
                    if(json.optString("status").equals("ok")&&json.optInt("required_version")!=35){
                        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(Leaf_main.this, R.style.AlertStyle);
                        alertDialog.setTitle(getResources().getString(R.string.update_available));
                        alertDialog.setMessage(getResources().getString(R.string.new_update) + "\n\n" + json.optString("update_details"));
                        // With force_update true the dialog cannot be cancelled, and the Update
                        // button does not dismiss it, so the user can only leave through the store
                        // link.
                        alertDialog.setCancelable(!json.optBoolean("force_update"));
                        alertDialog.setNegativeButton("Update", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(json.optString("update_url"))));

                            }
                        });
                        // Dialogs must be shown on the UI thread, and enqueue callbacks run on a
                        // background thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                alertDialog.show();
                            }
                        });

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Network failures are ignored, so no update prompt appears when the server cannot be
            // reached.
            @Override
            public void onFailure(Call call, IOException e) {

            }
        });
    }

    /**
     * Connects the billing client and, on success, starts two independent queries. The first
     * restores purchases: owned ones, or if none are owned, the latest one in the purchase
     * history. The second fetches product details and decides billingReady. onCreate, onResume and
     * the buy item all call this method again while billingReady is false.
     */
    private void startBillingSetup() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {

                // Clearing the flag makes the next onResume or buy tap start the connection again.
                billingReady = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Each owned in-app purchase is sent to the backend with source 1. Any error
                    // dialog is therefore suppressed, and a confirmed purchase removes ads without
                    // the thank-you prompt.
                    queryPurchases(new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                            for (Purchase purchase : purchases) {
                                hasPurchase = true;
                                // These lines assign the activity's productId field. The local
                                // productId declared further down is not yet in scope here.
                                productId = purchase.getSkus().get(0);
                                purchaseToken = purchase.getPurchaseToken();
                                postPurchase(purchase.getSkus().get(0), purchase.getPurchaseToken(), 1);
                            }
                            // If nothing is owned now, the history is checked. An earlier purchase
                            // may have been consumed, for example by ConsumeErrorRunnable.
                            if (purchases.size() == 0){
                                billingClient.queryPurchaseHistoryAsync("inapp", new PurchaseHistoryResponseListener() {
                                    @Override
                                    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                                        // A non-OK result or a null list leaves hasPurchase and
                                        // the banner untouched.
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK&&list !=null) {
                                            List<PurchaseHistoryRecord> purchaseHistoryRecordList = new ArrayList<>(list);
                                            // No purchase ever made: the banner hidden in onCreate
                                            // is shown.
                                            if (purchaseHistoryRecordList.size() == 0) {
                                                hasPurchase = false;
                                                adView.setVisibility(View.VISIBLE);
                                            }else{
                                                // pick the most recent purchase
                                                long max = 0;
                                                int maxIndex = 0;
                                                // Only a strictly greater time replaces the current
                                                // pick. With times 100, 300, 200 the loop picks
                                                // index 1. If every time is 0, index 0 stays
                                                // selected.
                                                for (int i = 0 ; i< purchaseHistoryRecordList.size();i++){
                                                    if (purchaseHistoryRecordList.get(i).getPurchaseTime()>max) {
                                                        max = purchaseHistoryRecordList.get(i).getPurchaseTime();
                                                        maxIndex = i;
                                                    }
                                                }
                                                hasPurchase = true;
                                                productId = purchaseHistoryRecordList.get(maxIndex).getSkus().get(0);
                                                purchaseToken = purchaseHistoryRecordList.get(maxIndex).getPurchaseToken();
                                                postPurchase(productId, purchaseToken, 1);
                                            }

                                        }
                                    }
                                });
                            }
                        }
                    });

                    // Product details are asked for one in-app product id. The list that comes
                    // back becomes products, and its first entry is what the buy item purchases.
                    List<String> idInfo = new ArrayList<>();
                    final String productId = "snapstorypro";
                    idInfo.add(productId);
                    SkuDetailsParams.Builder query = SkuDetailsParams.newBuilder();
                    query.setSkusList(idInfo);
                    // Specify the product type
                    query.setType("inapp");
                    SkuDetailsParams queryParam = query.build();

                    billingClient.querySkuDetailsAsync(queryParam, new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                            // An OK result with a non-null list is the only path that sets
                            // billingReady to true.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK&&list!=null){
                                billingReady = true;
                                products = list;

                            }
                            else
                                billingReady = false;
                        }
                    });
                } else
                    billingReady = false;

            }

        });


    }

    /**
     * The billing library calls this after a purchase flow started from the buy item. Each
     * purchase is sent to the backend with source 0, so the user later sees either the thank-you
     * dialog or an error dialog.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                hasPurchase = true;
                postPurchase(purchase.getSkus().get(0), purchase.getPurchaseToken(), 0);
            }
        } else {
            billingResult.getResponseCode();
        }
    }

    /**
     * Queries only the "inapp" product type. The listener receives the currently owned purchases.
     */
    public void queryPurchases(PurchasesResponseListener listener) {
        billingClient.queryPurchasesAsync("inapp", listener);
    }

    /**
     * While MediaFragment is in selection mode, back sends the "selectClose" broadcast instead of
     * leaving the activity.
     */
    @Override
    public void onBackPressed() {
        if (MediaFragment.inSelectionMode)
            sendBroadcast(new Intent("selectClose"));
        else
            super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // SettingActivity's Dark Theme row stores "isDark", read back here as isDarkMode. It is applied
        // before the theme is set up, so that the start needs no second one.
        isDarkMode = getSharedPreferences("UserInfo", MODE_PRIVATE).getBoolean("isDark", false);
        AppCompatDelegate.setDefaultNightMode(isDarkMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.leaf_main);
        // The settings read below live in static fields, so other classes can read them after this
        // runs. "isMutted" is the stored key for isMuted, and "isStopped" is the key for
        // hideButton.
        prefs = getSharedPreferences("UserInfo", MODE_PRIVATE);
        userId = prefs.getString("id", "");
        userToken = prefs.getString("token", "");
        isEnabled = prefs.getBoolean("isEnabled", false);
        hideButton = prefs.getBoolean("isStopped", false);
        isMuted = prefs.getBoolean("isMutted", false);
        isSquare = prefs.getBoolean("isSquare", false);
        size = prefs.getInt("size", 150);
        method = prefs.getInt("method", 0);
        time = prefs.getInt("time", 5);
        sort = prefs.getInt("sort", 0);

        final RelativeLayout rt = findViewById(R.id.rellow);


        // Connections to the backend host succeed only if the server's certificate chain contains
        // a key whose SHA-256 hash matches one of these four pins.
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("backend.example","sha256/4nc/8wyAHAWTK3nX57Vn3orb9zLJC9XgNztgFpx89n0=")
                .add("backend.example","sha256/yRqVpfsVtxM/5b+TeGyhnUtVA3B41VtTZkFDLDlSCBE=")
                .add("backend.example","sha256/klO23nT2ehFDXCfx3eHTDRESMz3asj1muO+4aIdjiuY=")
                .add("backend.example","sha256/grX4Ta9HpZx6tSHkmCrvpApTQGo67CYDnvprLg5yRME=")
                .build();
        // Connect, write and read each time out after 30 seconds. After that the request fails
        // into the callback's onFailure.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.certificatePinner(certificatePinner);
        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);

        httpClient = builder.build();

        // Pending purchases must be enabled before build(). With this activity set as listener,
        // finished purchase flows arrive in onPurchasesUpdated.
        BillingClient.Builder billingBuilder = BillingClient.newBuilder(this);
        billingBuilder.enablePendingPurchases();
        billingBuilder.setListener(this); // sets the listener
        billingClient = billingBuilder.build();

        startBillingSetup();


        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);


        mainLinear = findViewById(R.id.main_linear);

        pager = findViewById(R.id.pager);
        // TabsAdapter supplies three pages, and the TabLayout takes its tab titles from the
        // adapter's getPageTitle.
        pager.setAdapter(new TabsAdapter(getSupportFragmentManager()));

        final TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(pager);
        // A limit of 3 is more than the two other pages, so every fragment stays alive when the
        // user swipes between tabs.
        pager.setOffscreenPageLimit(3);
        // Starts on page 1, the home page, in the middle of the three tabs.
        pager.setCurrentItem(1);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Scrolling the pager while in selection mode sends the same "selectClose"
                // broadcast as the back key. The broadcast is sent from a background task.
                if (MediaFragment.inSelectionMode)
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            sendBroadcast(new Intent("selectClose"));
                        }
                    });

            }

            @Override
            public void onPageSelected(int position) {

            }
        });

        // All three checks run on each creation, including the recreate() call after a purchase.
        // The rate and tutorial dialogs decide from their own preferences whether to appear.
        AppRater.maybeShowRateDialog(this);
        showTutorialDialog();
        checkForUpdate();

        MobileAds.initialize(getApplicationContext());


        adView = findViewById(R.id.adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);
        // The ad is requested but kept hidden. It becomes visible only when the purchase history
        // is empty or the backend rejects a restored purchase, and removeAds takes it out of the
        // layout.
        adView.setVisibility(View.GONE);

    }

    /**
     * Runs after any removeAds call made before the menu existed, so the static isAdsRemoved flag
     * is what disables the buy item here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.leaf_menu, menu);
        buyItem = menu.findItem(R.id.BuyItem);
        //noinspection deprecation
        if (isAdsRemoved) {
            buyItem.setIcon(getResources().getDrawable(android.R.drawable.screen_background_dark_transparent));
            buyItem.setEnabled(false);
        } else {
            buyItem.setVisible(true);
            buyItem.setEnabled(true);
        }

        toolbar.invalidate();

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    protected void onDestroy() {

        // Closes the billing connection opened by startBillingSetup.
        billingClient.endConnection();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Starts the purchase flow only when both this activity's flag and the client report
            // ready.
            case R.id.BuyItem:
                if (billingReady && billingClient.isReady()) {
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(products.get(0)).build();
                    billingClient.launchBillingFlow(this, billingFlowParams);
                } else
                    startBillingSetup();

                break;
            // The home/up button in the toolbar opens SettingActivity instead of navigating back.
            case android.R.id.home:
                startActivity(new Intent(this, SettingActivity.class));

                break;


        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Retries billing setup on every resume while billingReady is false. This covers a service
     * disconnect and a failed product query.
     */
    @Override
    protected void onResume() {

        if (!billingReady)
            startBillingSetup();

        super.onResume();
    }


    /**
     * Prompts for a store rating after enough use and tracks this in the "apprater" preferences.
     * Once "dontshowagain" is true, maybeShowRateDialog does nothing.
     */
    private static class AppRater {

        static void maybeShowRateDialog(final Context context) {
            final SharedPreferences sp = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
            if (!sp.getBoolean("dontshowagain", false)) {
                final SharedPreferences.Editor editor = sp.edit();
                // Each call adds one to the stored launch count, so the first launch stores 1.
                final long launch_count = sp.getLong("launch_count", 0) + 1;
                editor.putLong("launch_count", launch_count);
                long date_firstlaunch = sp.getLong("date_firstlaunch", 0);
                // A missing first-launch time reads as 0. The current time is then stored, once.
                if (date_firstlaunch == 0) {
                    date_firstlaunch = System.currentTimeMillis();
                    editor.putLong("date_firstlaunch", date_firstlaunch);
                }
                // The delay is 72 × 60 × 60 × 1000 = 259,200,000 ms, which still fits in an int,
                // so the multiplication does not overflow. Example: first launch at time T and
                // third launch at T plus 80 hours; the count is 3 and the time check holds, so the
                // dialog is shown.
                if (launch_count >= 3 && System.currentTimeMillis() >= date_firstlaunch + (72 * 60 * 60 * 1000)) {
                    showRateDialog(context, editor);
                }
                // Saves the count and first-launch time. The buttons later commit the same editor
                // again with "dontshowagain" added.
                editor.apply();
            }
        }

        /**
         * Both "yes" and "don't show again" set "dontshowagain", so the prompt stops for good.
         * "Remind me later" only closes the dialog.
         */
        static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.AlertStyle);
            alertDialog.setTitle(R.string.rate_this_app);
            alertDialog.setMessage(R.string.apprater);
            alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Opens this app's own store page through the market: scheme.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=in.callelin.quanolin")));
                    if (editor != null) {
                        editor.putBoolean("dontshowagain", true);
                        editor.commit();
                    }
                    dialog.dismiss();
                }
            });
            alertDialog.setNegativeButton(R.string.don_t_show_this_message_again, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (editor != null) {
                        editor.putBoolean("dontshowagain", true);
                        editor.commit();
                    }
                    dialog.dismiss();
                }
            });
            // Because the flag stays false and the launch count only grows, every later launch
            // passes both checks and shows the dialog again.
            alertDialog.setNeutralButton(R.string.remind_me_later, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //Do Later
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }


    /**
     * Supplies the three fixed pages. getItem creates a new fragment for each position, and the
     * FragmentPagerAdapter base class decides when getItem is called.
     */
    private class TabsAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        /**
         * Titles are in page order: cloud for position 0, home for 1, media for 2. They must stay
         * in step with getItem and getCount.
         */
        private String[] titles = new String[]{getResources().getString(R.string.cloud), getResources().getString(R.string.home), getResources().getString(R.string.media)};

        TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new CloudFragment();

                case 1:
                    return new HomeFragment();

                case 2:
                    return new MediaFragment();

            }
            // Returned only for a position outside 0 to 2, which getCount of 3 keeps the pager
            // from asking for.
            return null;
        }

    }

}
