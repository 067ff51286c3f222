/*
 * Shows the five capture modes as a list and starts or stops the matching capture services, gating
 * each start on runtime permissions, purchase state and ads. A tap checks four permissions and
 * refuses if another mode runs; handleItemClick then stops the running service or calls
 * startCapture, which records pendingType and asks for screen-capture consent.
 * CaptureResultHandler and the ad callbacks in this package end in onCaptureGranted, which starts
 * the service for pendingType. Services answer with startBroadcast or stopBroadcast, whose
 * receivers flip the row's running flag, refresh it and dismiss the shared progressDialog.
 */
package app.capture.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.Task;

import androidx.activity.result.contract.ActivityResultContracts;

import in.callelin.quanolin.AppDelegate;
import in.callelin.quanolin.R;
import in.callelin.quanolin.services.ScreenRecord;
import in.callelin.quanolin.services.ScreenShot;
import in.callelin.quanolin.services.SnapAudio;
import in.callelin.quanolin.services.SnapBurst;
import in.callelin.quanolin.services.SnapPlus;

import ads.BannerAd;
import ads.InterstitialAd2;
import ads.InterstitialAdHelper;
import app.permission.PermissionDialog;
import app.quanolin.DialogUtils;
import app.quanolin.PermissionHelper;
import app.quanolin.UserPrefs;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields without private are read and written by the package's callback classes: the three ad
 * helpers, pendingType and progressDialog.
 */
public class HomeFragment extends Fragment {

    BannerAd bannerAd;
    InterstitialAdHelper rewardedAd;
    InterstitialAd2 interstitialAd;

    /**
     * The receivers index this list by CaptureMode ordinal, so the add order in setupItems must
     * match the enum's declaration order.
     */
    private ArrayList items;
    private RecyclerView recyclerView;

    private MediaProjectionManager projectionManager;
    private ItemAdapter adapter;
    private PermissionDialog permissionManager;
    private PermissionHelper permissionChecker;

    private ReviewManager reviewManager;

    /**
     * Each launcher is registered once in setupItems; the four permission launchers report to
     * permissionManager, while captureLauncher's result goes to CaptureResultHandler.
     */
    private ActivityResultLauncher audioLauncher,storageLauncher,notificationLauncher,
            overlayLauncher, captureLauncher;

    /**
     * Set by startCapture and read later by CaptureResultHandler and onCaptureGranted; it is not
     * cleared after the service starts, and onCaptureGranted does nothing while it is null.
     */
    CaptureMode pendingType;
    /**
     * Opened by handleItemClick or startCapture; whichever code dismisses it also sets it to null,
     * so each dialog is dismissed once.
     */
    Dialog progressDialog;

    /**
     * Runs when a service sends startBroadcast; the sender must put a CaptureMode under "type",
     * because the row lookup needs its ordinal.
     */
    private final BroadcastReceiver startReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CaptureMode modeType = (CaptureMode) intent.getSerializableExtra("type");
            final HomeItem item = (HomeItem) items.get(modeType.ordinal());
            item.setRunning(true);
            adapter.notifyItemChanged(modeType.ordinal());

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // The review check reads preferences through getActivity, so it runs only while the
            // fragment is attached.
            if (getActivity() != null) {
                try {
                    promptReviewIfDue();
                } catch (JSONException e) {
                    // getLong and getInt throw when the stored record lacks last_ts or
                    // app_version; the exception is only printed, and the row update above still
                    // stands.
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Mirror of startReceiver for stopBroadcast: clears the row's running flag so the start icon
     * returns, and closes the dialog opened when the stop was requested.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CaptureMode modeType = (CaptureMode) intent.getSerializableExtra("type");
            final HomeItem item = (HomeItem) items.get(modeType.ordinal());
            item.setRunning(false);
            adapter.notifyItemChanged(modeType.ordinal());

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    };



    /**
     * Start and end colours of the vertical text gradient applied in onBindViewHolder; each pair
     * belongs to one row position, 0 through 4.
     */
    private final int shotStartColor = Color.parseColor("#FF0000");
    private final int shotEndColor = Color.parseColor("#AA0000");

    private final int recordStartColor = Color.parseColor("#9900FF");
    private final int recordEndColor = Color.parseColor("#60009F");

    private final int plusStartColor = Color.parseColor("#00C3FF");
    private final int plusEndColor = Color.parseColor("#0093BF");

    private final int burstStartColor = Color.parseColor("#00FF00");
    private final int burstEndColor = Color.parseColor("#00C100");

    private final int audioStartColor = Color.parseColor("#FF006F");
    private final int audioEndColor = Color.parseColor("#C10054");

    /**
     * Called when the user picks a row in the permission dialog: a missing permission is requested
     * through its own launcher, whose callback updates the dialog later, while one already held is
     * marked granted at once.
     */
    private final PermissionDialog.Listener permissionListener = new PermissionDialog.Listener() {
        @Override
        public void onSelected(PermissionDialog.PermissionType type) {
            switch (type) {
                case STORAGE: {
                    if (!permissionChecker.hasPermission(PermissionHelper.PermissionType.STORAGE)) {
                        permissionChecker.requestPermission(storageLauncher, PermissionHelper.PermissionType.STORAGE);
                    } else {
                        permissionManager.applyState(PermissionDialog.PermissionType.STORAGE, true);
                    }
                }
                break;
                case AUDIO: {
                    if (!permissionChecker.hasPermission(PermissionHelper.PermissionType.AUDIO)) {
                        permissionChecker.requestPermission(audioLauncher, PermissionHelper.PermissionType.AUDIO);
                    } else {
                        permissionManager.applyState(PermissionDialog.PermissionType.AUDIO, true);
                    }
                }
                break;
                case NOTIFICATION: {
                    if (!permissionChecker.hasPermission(PermissionHelper.PermissionType.NOTIFICATION)) {
                        permissionChecker.requestPermission(notificationLauncher, PermissionHelper.PermissionType.NOTIFICATION);
                    } else {
                        permissionManager.applyState(PermissionDialog.PermissionType.NOTIFICATION, true);
                    }
                }
                break;
                case OVERLAY: {
                    if (!permissionChecker.hasPermission(PermissionHelper.PermissionType.OVERLAY)) {
                        permissionChecker.requestPermission(overlayLauncher, PermissionHelper.PermissionType.OVERLAY);
                    } else {
                        permissionManager.applyState(PermissionDialog.PermissionType.OVERLAY, true);
                    }
                }
                break;
            }
        }
    };

    /**
     * Helpers are built before setupItems, which needs recyclerView, permissionManager and
     * permissionChecker; with no activity the bare layout is returned and none of them, nor the
     * launchers or receivers, are set up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        if (getActivity() == null) {
            return view;
        }

        // Play in-app review client used by requestReview and launchReviewFlow.
        reviewManager = ReviewManagerFactory.create(getActivity());

        // Supplies the screen-capture consent intent that startCapture launches.
        projectionManager = ContextCompat.getSystemService(getActivity(), MediaProjectionManager.class);
        permissionManager = new PermissionDialog(getActivity(), permissionListener);
        permissionChecker = new PermissionHelper(getActivity());

        interstitialAd = new InterstitialAd2(getActivity(), "ADMOB_AD_UNIT_ID_1");
        rewardedAd = new InterstitialAdHelper(getActivity(), "ADMOB_AD_UNIT_ID_2");
        bannerAd = new BannerAd(getActivity(), "AUDIENCE_NETWORK_PLACEMENT_ID");

        recyclerView = view.findViewById(R.id.recycler);

        // The same list object is handed to the adapter in setupItems, so the receivers and the
        // adapter share one list.
        items = new ArrayList<>();
        setupItems();
        return view;
    }

    private void requestReview() {
        // The ReviewInfo request runs asynchronously; only its completion continues in
        // launchReviewFlow.
        reviewManager.requestReviewFlow().addOnCompleteListener(task -> launchReviewFlow(task));
    }

    /**
     * Empty completion handler: nothing follows the review sheet, whatever its outcome.
     */
    private static void onReviewDone(Task<Void> task) {}

    private void launchReviewFlow(Task<ReviewInfo> task) {
        // A failed ReviewInfo request is dropped without notice, and a detached fragment skips the
        // sheet because launchReviewFlow needs an activity.
        if(task.isSuccessful()) {
            // We got the ReviewInfo object
            ReviewInfo reviewInfo = task.getResult();
            if(getActivity() == null) {
                return;
            }

            Task<Void> flow = reviewManager.launchReviewFlow(getActivity(), reviewInfo);
            flow.addOnCompleteListener(flowTask -> {
                onReviewDone(flowTask);
            });
        }
    }

    // prompt every 3 days or after an app update
    private void promptReviewIfDue() throws JSONException {
        // Saved as app_version with each prompt; a stored value that differs triggers a new
        // prompt, so changing this constant re-asks each user once.
        int prefVersion = 43;
        // Record under KEY_APP_REVIEW holding app_version and last_ts in milliseconds; null means
        // no prompt has been saved yet.
        JSONObject jsonObject = UserPrefs.getInstance(getActivity()).getJson(UserPrefs.Key.KEY_APP_REVIEW.getKeyName());
        long lastReviewDate = 0;

        // if no record found; create a new one
        if (jsonObject == null) {
            requestReview();

            jsonObject = new JSONObject();
        } else {
            // Only this branch reads last_ts; the record written below carries both keys.
            lastReviewDate = jsonObject.getLong("last_ts");

            // if new update (major or minor) ask again and update prefs
            if (jsonObject.getInt("app_version") != prefVersion) {
                requestReview();

                jsonObject  = new JSONObject();
            } else if (System.currentTimeMillis() - lastReviewDate >= 259200000L) { // 3 days
                requestReview();

                // reset values
                jsonObject = new JSONObject();
            } else {
                // Returning here leaves the stored timestamp unchanged, so the window counts from
                // the last prompt, not from the latest capture start.
                return;
            }
        }

        // update user prefs
        jsonObject.put("app_version", prefVersion);
        jsonObject.put("last_ts", System.currentTimeMillis());
        UserPrefs.getInstance(getActivity()).putJson(UserPrefs.Key.KEY_APP_REVIEW.getKeyName(), jsonObject);
    }

    /**
     * Rows take each service's current running state, so a recreated fragment shows running modes
     * correctly; then the adapter is bound, the result launchers registered and the two receivers
     * registered.
     */
    private void setupItems() {
        // This add order must match CaptureMode's ordinals, used as indices by the receivers, and
        // the position cases 0 to 4 in onBindViewHolder that pick colours and icons.
        items.add(new HomeItem(CaptureMode.SHOT, getString(R.string.screenshot), getString(R.string.capture_screenshot), ScreenShot.isRunning()));
        items.add(new HomeItem(CaptureMode.RECORD, getString(R.string.screenrecord), getString(R.string.capture_record), ScreenRecord.isRunning()));
        items.add(new HomeItem(CaptureMode.SNAP_PLUS, getString(R.string.snapplus), getString(R.string.capture_finalshotrec), SnapPlus.isRunning()));
        items.add(new HomeItem(CaptureMode.BURST, getString(R.string.snapburt), getString(R.string.capture_snapburst), SnapBurst.isRunning()));
        items.add(new HomeItem(CaptureMode.AUDIO, getString(R.string.audio_only), getString(R.string.capture_audio_only), SnapAudio.isRunning()));

        adapter = new ItemAdapter(items, getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(false);

        // Storage, audio and notification use the single-permission contract: the Boolean result
        // updates that row of permissionManager, and a denial also shows the per_end toast.
        storageLauncher =
                registerForActivityResult(new ActivityResultContracts.RequestPermission(),new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean isGranted) {
                        if (isGranted) {
                            permissionManager.applyState(PermissionDialog.PermissionType.STORAGE, true);
                        } else {
                            permissionManager.applyState(PermissionDialog.PermissionType.STORAGE, false);
                            Toast.makeText(getActivity(), getString(R.string.per_end), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        audioLauncher =
                registerForActivityResult(new ActivityResultContracts.RequestPermission(),new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean isGranted) {
                        if (isGranted) {
                            permissionManager.applyState(PermissionDialog.PermissionType.AUDIO, true);
                        } else {
                            permissionManager.applyState(PermissionDialog.PermissionType.AUDIO, false);
                            Toast.makeText(getActivity(), getString(R.string.per_end), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        notificationLauncher =
                registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean isGranted) {
                        if (isGranted) {
                            permissionManager.applyState(PermissionDialog.PermissionType.NOTIFICATION, true);
                        } else {
                            permissionManager.applyState(PermissionDialog.PermissionType.NOTIFICATION, false);
                            Toast.makeText(getActivity(), getString(R.string.per_end), Toast.LENGTH_SHORT).show();
                        }
                    }
                });


        // Overlay access is granted on a settings screen, so this launcher gets no Boolean and
        // rechecks hasPermission after the user returns.
        overlayLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (permissionChecker.hasPermission(PermissionHelper.PermissionType.OVERLAY)) {
                            permissionManager.applyState(PermissionDialog.PermissionType.OVERLAY, true);
                        } else {
                            permissionManager.applyState(PermissionDialog.PermissionType.OVERLAY, false);
                            Toast.makeText(getActivity(), getString(R.string.per_end), Toast.LENGTH_SHORT).show();
                        }
                    }
                });


        // CaptureResultHandler reads pendingType, so startCapture must set it before launching
        // this.
        captureLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new CaptureResultHandler(HomeFragment.this));

        // Unregistered in onDetach. The two must stay paired, since unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        if (getActivity() != null) {
            ContextCompat.registerReceiver(getActivity(), startReceiver, new IntentFilter("startBroadcast"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(getActivity(), stopReceiver, new IntentFilter("stopBroadcast"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Handles service start & stop
     *
     * @param type of capture mode
     */
    private void handleItemClick(CaptureMode type) {
        // The dialog, intents and service calls below need an activity, so a detached fragment
        // ignores the click.
        if (getActivity() == null) {
            return;
        }

        // A running mode is stopped; the loading dialog stays up until that service's
        // stopBroadcast reaches stopReceiver.
        if (adapter.isTypeRunning(type)) {
            progressDialog = DialogUtils.getInstance().createLoadingDialog(
                    getActivity(), getString(R.string.please_wait));
            progressDialog.show();

            Intent intent = null;
            // Mode-to-service mapping, repeated in onCaptureGranted; a new mode needs a case in
            // both switches.
            switch (type) {
                case SHOT:
                    intent = new Intent(getActivity(), ScreenShot.class);
                    break;
                case RECORD:
                    intent = new Intent(getActivity(), ScreenRecord.class);
                    break;
                case SNAP_PLUS:
                    intent = new Intent(getActivity(), SnapPlus.class);
                    break;
                case BURST:
                    intent = new Intent(getActivity(), SnapBurst.class);
                    break;
                case AUDIO:
                    intent = new Intent(getActivity(), SnapAudio.class);
                    break;
            }

            intent.setAction("in.callelin.quanolin.action.stopforeground");
            if (getActivity() != null) {
                getActivity().stopService(intent);
            }
        } else {
            // subscribers start right away; otherwise audio capture goes through the upgrade dialog
            if (AppDelegate.getPurchase().isPurchased()
                    && AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis()) {
                startCapture(type);
            } else {
                if (type == CaptureMode.AUDIO) {
                    // UpgradeDialogCallback either opens the shop sheet or shows an interstitial
                    // whose close calls startCapture.
                    DialogUtils.getInstance().showUpgradeDialog(getActivity(), true, new UpgradeDialogCallback(HomeFragment.this, type));
                } else {
                    startCapture(type);
                }
            }
        }
    }

    /**
     * Start capturing media projections
     *
     * @param type of capture mode
     */
    final void startCapture(CaptureMode type) {
        // Package-visible because AdFinishedCallback calls it; a detached fragment returns before
        // any dialog is created.
        if (getActivity() == null) {
            return;
        }

        // Stays open until the service's startBroadcast arrives, or until CaptureResultHandler
        // closes it when consent is refused.
        progressDialog = DialogUtils.getInstance().createLoadingDialog(getActivity(), getString(R.string.please_wait));
        progressDialog.show();

        // Must be set before the launch, since the result callback chooses the ad path and the
        // service from this value.
        pendingType = type;
        // Opens the system consent screen for screen capture; its result goes to
        // CaptureResultHandler.
        captureLauncher.launch(projectionManager.createScreenCaptureIntent());
    }

    /**
     * Starts the capture service of the pending mode with the granted projection
     *
     * @param result of capturing
     */
    final void onCaptureGranted(ActivityResult result) {
        // Reached from CaptureResultHandler, RewardCheckCallback and AdClosedCallback; without a
        // pending mode there is no service to start.
        if (pendingType == null) {
            return;
        }

        // Stored before startService so the granted result is in place by the time the service is
        // asked to start.
        AppDelegate.setResultLauncher(result);

        Intent intent = null;
        switch (pendingType) {
            case SHOT:
                intent = new Intent(getActivity(), ScreenShot.class);
                break;
            case RECORD:
                intent = new Intent(getActivity(), ScreenRecord.class);
                break;
            case SNAP_PLUS:
                intent = new Intent(getActivity(), SnapPlus.class);
                break;
            case BURST:
                intent = new Intent(getActivity(), SnapBurst.class);
                break;
            case AUDIO:
                intent = new Intent(getActivity(), SnapAudio.class);
                break;
        }
        // The row flips to running only when the service's startBroadcast arrives, not here.
        intent.setAction("in.callelin.quanolin.action.startforeground");
        if (getActivity() != null) {
            getActivity().startService(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bannerAd != null) {
            bannerAd.destroy();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getActivity() != null) {
            getActivity().unregisterReceiver(startReceiver);
            getActivity().unregisterReceiver(stopReceiver);
        }
    }

    /**
     * One row's data; running is the only mutable field, set by the receivers and read by the
     * adapter's running checks and binding.
     */
    private static class HomeItem {

        private final CaptureMode type;
        private final String subtitle;
        private final String title;
        boolean running;

        HomeItem(CaptureMode type, String title, String subtitle, boolean running) {
            this.type = type;
            this.title = title;
            this.subtitle = subtitle;
            this.running = running;
        }

        public CaptureMode getType() {
            return type;
        }

        String getSubtitle() {
            return subtitle;
        }

        String getTitle() {
            return title;
        }

        public boolean isRunning() {
            return running;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }
    }

    /**
     * Holds the fragment's own items list, so the receivers' setRunning calls appear once
     * notifyItemChanged rebinds the row.
     */
    private class ItemAdapter extends RecyclerView.Adapter {

        private ArrayList items;
        private Activity activity;

        ItemAdapter(ArrayList items, Activity activity) {
            this.items = items;
            this.activity = activity;
        }

        /**
         * Checks if any other item is running
         *
         * @param type item
         * @return boolean
         */
        private boolean isOtherRunning(CaptureMode type) {
            // With RECORD running, a tap on SHOT returns true and is refused, while a tap on
            // RECORD returns false so it can be stopped.
            for (final HomeFragment.HomeItem item : (ArrayList<HomeItem>) items) {
                if (item.isRunning()) {
                    if (type != item.getType()) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Checks if the requested item is running
         *
         * @param type item
         * @return boolean
         */
        private boolean isTypeRunning(CaptureMode type) {
            // True only if the row for type is flagged running; handleItemClick uses this to
            // choose stop over start.
            for (final HomeFragment.HomeItem item : (ArrayList<HomeItem>) items) {
                if (item.isRunning()) {
                    if (type == item.getType()) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        // Creates a new view for a recycler view item
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_home, parent, false);
            return new ItemViewHolder(itemView);
        }

        // Replaces the contents of a view
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // The position drives both the data lookup and the styling case below, so row order
            // fixes each mode's look.
            final HomeItem item = (HomeItem) items.get(holder.getAdapterPosition());

            itemHolder.titleText.setText(item.getTitle());
            itemHolder.subtitleText.setText(item.getSubtitle());
            itemHolder.tapText.setText(item.isRunning() ? activity.getString(R.string.tap_to_stop) : activity.getString(R.string.tap_to_start));

            // Positions 0 to 4 map to shot, record, plus, burst and audio styling; any other
            // position keeps its text but gets no gradient or icon.
            switch (holder.getAdapterPosition()) {
                case 0:
                    // The gradient spans one line height top to bottom and is clamped, so text
                    // below the first line takes the end colour.
                    itemHolder.titleText.getPaint().setShader(new LinearGradient(0, 0, 0,
                            itemHolder.titleText.getLineHeight(), shotStartColor, shotEndColor, Shader.TileMode.CLAMP));

                    itemHolder.tapText.getPaint().setShader(new LinearGradient(0, 0, 0,
                            itemHolder.tapText.getLineHeight(), shotStartColor, shotEndColor, Shader.TileMode.CLAMP));

                    // Loads the stop drawable while running and the start drawable otherwise.
                    Glide.with(activity)
                            .load(item.isRunning() ? AppCompatResources.getDrawable(activity, R.drawable.stop_shot) :
                                    AppCompatResources.getDrawable(activity, R.drawable.start_shot))
                            .into(itemHolder.imageView);
                    break;
                case 1:
                    itemHolder.titleText.getPaint().setShader(new LinearGradient(0, 0, 0,
                            itemHolder.titleText.getLineHeight(), recordStartColor, recordEndColor, Shader.TileMode.CLAMP));

                    itemHolder.tapText.getPaint().setShader(new LinearGradient(0, 0, 0,
                            itemHolder.tapText.getLineHeight(), recordStartColor, recordEndColor, Shader.TileMode.CLAMP));

                    Glide.with(activity)
                            .load(item.isRunning() ? AppCompatResources.getDrawable(activity, R.drawable.stop_rec) :
                                    AppCompatResources.getDrawable(activity, R.drawable.start_rec))
                            .into(itemHolder.imageView);
                    break;
                case 2:
                    itemHolder.titleText.getPaint().setShader(new LinearGradient(0, 0, 0,
                            itemHolder.titleText.getLineHeight(), plusStartColor, plusEndColor, Shader.TileMode.CLAMP));

                    itemHolder.tapText.getPaint().setShader(new LinearGradient(0, 0, 0,
                            itemHolder.tapText.getLineHeight(), plusStartColor, plusEndColor, Shader.TileMode.CLAMP));

                    Glide.with(activity)
                            .load(item.isRunning() ? AppCompatResources.getDrawable(activity, R.drawable.stop_plus) :
                                    AppCompatResources.getDrawable(activity, R.drawable.start_plus))
                            .into(itemHolder.imageView);
                    break;
                case 3:
                    itemHolder.titleText.getPaint().setShader(new LinearGradient(0, 0, 0,
                            itemHolder.titleText.getLineHeight(), burstStartColor, burstEndColor, Shader.TileMode.CLAMP));

                    itemHolder.tapText.getPaint().setShader(new LinearGradient(0, 0, 0,
                            itemHolder.tapText.getLineHeight(), burstStartColor, burstEndColor, Shader.TileMode.CLAMP));

                    Glide.with(activity)
                            .load(item.isRunning() ? AppCompatResources.getDrawable(activity, R.drawable.stop_burst) :
                                    AppCompatResources.getDrawable(activity, R.drawable.start_burst))
                            .into(itemHolder.imageView);
                    break;
                case 4:
                    itemHolder.titleText.getPaint().setShader(new LinearGradient(0, 0, 0,
                            itemHolder.titleText.getLineHeight(), audioStartColor, audioEndColor, Shader.TileMode.CLAMP));

                    itemHolder.tapText.getPaint().setShader(new LinearGradient(0, 0, 0,
                            itemHolder.tapText.getLineHeight(), audioStartColor, audioEndColor, Shader.TileMode.CLAMP));

                    Glide.with(activity)
                            .load(item.isRunning() ? AppCompatResources.getDrawable(activity, R.drawable.stop_audio) :
                                    AppCompatResources.getDrawable(activity, R.drawable.start_audio))
                            .into(itemHolder.imageView);
                    break;
            }
        }

        /**
         * Provides a reference to the views for each data item
         * Complex data items may need more than one view per item, and
         * you provide access to all the views for a data item in a view holder
         */
        private class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TextView titleText;
            TextView subtitleText;
            TextView tapText;
            CardView cardView;
            ImageView imageView;

            ItemViewHolder(View view) {
                super(view);

                cardView = view.findViewById(R.id.cardView);
                titleText = view.findViewById(R.id.titleText);
                subtitleText = view.findViewById(R.id.subtitleText);
                tapText = view.findViewById(R.id.tapText);
                imageView = view.findViewById(R.id.imageView);
                // Only the card takes clicks; the handler uses the fragment's permission helpers
                // and adapter methods, hence an inner class.
                cardView.setOnClickListener(ItemViewHolder.this);
            }

            @Override
            public void onClick(View view) {
                // All four permissions are required before any mode can be started or stopped.
                if (permissionChecker.hasPermission(PermissionHelper.PermissionType.STORAGE)
                        && permissionChecker.hasPermission(PermissionHelper.PermissionType.AUDIO)
                        && permissionChecker.hasPermission(PermissionHelper.PermissionType.NOTIFICATION)
                        && permissionChecker.hasPermission(PermissionHelper.PermissionType.OVERLAY)) {

                    int pos = getAdapterPosition();

                    final HomeItem item = (HomeItem) items.get(pos);

                    // Only one mode may run at a time; the toast asks the user to stop the running
                    // one first.
                    if (isOtherRunning(item.getType())) {
                        Toast.makeText(getContext(), R.string.please_stop_screenshot, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    handleItemClick(item.getType());
                } else {
                    // Rows for permissions already held are marked granted before the dialog
                    // shows, so the user sees what remains.
                    if (permissionChecker.hasPermission(PermissionHelper.PermissionType.STORAGE)) {
                        permissionManager.applyState(PermissionDialog.PermissionType.STORAGE, true);
                    }
                    if (permissionChecker.hasPermission(PermissionHelper.PermissionType.AUDIO)) {
                        permissionManager.applyState(PermissionDialog.PermissionType.AUDIO, true);
                    }
                    if (permissionChecker.hasPermission(PermissionHelper.PermissionType.NOTIFICATION)) {
                        permissionManager.applyState(PermissionDialog.PermissionType.NOTIFICATION, true);
                    }
                    if (permissionChecker.hasPermission(PermissionHelper.PermissionType.OVERLAY)) {
                        permissionManager.applyState(PermissionDialog.PermissionType.OVERLAY, true);
                    }

                    permissionManager.show();
                }
            }
        }
    }
}
