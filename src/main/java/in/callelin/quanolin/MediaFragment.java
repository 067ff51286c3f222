/*
 * Shows the app's captured photos, recordings and audio files in a grid split into date sections,
 * and lets the user select, share, export or delete them. LoadMediaTask reads the three storage
 * directories through listMediaFiles, filtered and ordered by the saved sort preferences. It
 * builds a flat list of HeaderItem and MediaItem rows for MediaAdapter, plus a header-free
 * mediaList for the bottom-sheet viewer. A long press starts an ActionMode, and selectedItems maps
 * adapter positions to file paths for ShareTask, ExportTask and DeleteTask, which finish the
 * action mode only after their work because finishing clears the selection. Export and multi-item
 * sharing need an unexpired purchase; otherwise export is offered after an interstitial ad or
 * through the shop sheet.
 */
package in.callelin.quanolin;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

import ads.InterstitialAd2;

import arrays.ArrayHelper;

import search.ListHelper;

import app.capture.home.ShopSheet;

import app.quanolin.BackgroundTask;
import app.quanolin.DialogUtils;
import app.quanolin.MediaStorage;
import app.quanolin.PermissionHelper;

/**
 * Acts as the click listener for both the sort fab and the grant-permission button. Every view and
 * helper the tasks reach into is assigned in onCreateView, before setupContent starts the first
 * load.
 */
public class MediaFragment extends Fragment implements View.OnClickListener {

    /**
     * Static, so the flag is shared by every instance of this fragment. Taps, binding and the
     * scroll listener all read it to decide between toggling a selection and opening the viewer,
     * and whether the fab may move.
     */
    static boolean inSelectionMode;
    /**
     * Rows for the adapter, mixing HeaderItem and MediaItem. The adapter holds this same list
     * object, so the list is only cleared and refilled, never replaced.
     */
    private final ArrayList items = new ArrayList();
    /**
     * Only the MediaItem rows, in display order, for the bottom-sheet viewer. Because it has no
     * headers, its indices differ from adapter positions.
     */
    private final ArrayList mediaList = new ArrayList<>();
    /**
     * Keys are positions in items, and only positions of media rows are ever put. Values are file
     * paths. SparseArray keeps keys in ascending order, so keyAt(0) is the selected row nearest
     * the top.
     */
    private final SparseArray selectedItems = new SparseArray();
    /**
     * Reused by formatDate to split each file's date into fields instead of creating a Calendar
     * per call.
     */
    private Calendar calendar;
    /**
     * Holds the retriever created by the most recent getDurationText call; each call makes a new
     * one.
     */
    private MediaMetadataRetriever metadataRetriever;
    private MediaStorage mediaFolders;
    private LinearLayout storageLayout;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private PermissionHelper permissionHelper;
    private MediaAdapter adapter;
    private ActionMode actionMode;
    private Button grantButton;
    private SwipeRefreshLayout swipeRefresh;
    private FloatingActionButton fab;
    private InterstitialAd2 interstitialAd;

    // callback for media select
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.media_menu, menu);
            // Export is shown only on API level 29 (Q) and above.
            menu.findItem(R.id.exportBtn).setVisible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Select all adds the position of every MediaItem and skips headers. Example: items
            // [H, A, B, H, C] gives keys 1, 2 and 4 and a title of 3 selected items.
            if (item.getItemId() == R.id.selectBtn) {
                selectedItems.clear();
                for (int j = 0; j < items.size(); j++) {
                    if (items.get(j) instanceof MediaItem) {
                        MediaItem mediaItem = (MediaItem) items.get(j);
                        selectedItems.put(j, mediaItem.getPath());
                    }
                }
                actionMode.setTitle((selectedItems.size() + " " + getResources().getString(R.string.items_selected)));

                // Without an unexpired purchase, share and export are hidden once more than one
                // item is selected, so those actions apply to a single file only.
                if ((!AppDelegate.getPurchase().isPurchased()) || (AppDelegate.getPurchase().getExpiryTime() <= System.currentTimeMillis())) {
                    actionMode.getMenu().findItem(R.id.shareBtn).setVisible(selectedItems.size() <= 1);
                    actionMode.getMenu().findItem(R.id.exportBtn).setVisible(selectedItems.size() <= 1);
                }

                adapter.notifyDataSetChanged();
            } else if (item.getItemId() == R.id.exportBtn) {
                // A purchase counts only if isPurchased is true and its expiry time is still in
                // the future. Otherwise the upgrade dialog offers the shop sheet, or an ad whose
                // closing opens the export dialog.
                if (AppDelegate.getPurchase().isPurchased() && AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis()) {
                    showExportDialog();
                } else {
                    DialogUtils.getInstance().showUpgradeDialog(getActivity(), true, new DialogUtils.UpgradeListener() {
                        @Override
                        public void onUpgrade() {
                            new ShopSheet().show(getParentFragmentManager(), "shop");
                        }

                        @Override
                        public void onWatchAd() {
                            // If the ad has not loaded, an error toast is shown and the export
                            // dialog does not open.
                            if (!interstitialAd.isLoaded()) {
                                Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            interstitialAd.show(new InterstitialAd2.InterstitialClosedListener() {
                                @Override
                                public void onAdClosed() {
                                    showExportDialog();
                                }
                            });
                        }
                    });
                }
            } else if (item.getItemId() == R.id.shareBtn) {
                // ShareTask reads selectedItems and finishes the action mode itself once the share
                // intent is sent.
                new ShareTask(MediaFragment.this).execute();
            } else if (item.getItemId() == R.id.deleteBtn) {
                showDeleteDialog();
            }
            // Returning false leaves the bar open after any item; the tasks close it when their
            // work is done.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs whenever the action mode finishes: from its close button, the broadcast
            // receiver, a task, or removing the last selection.
            resetSelection();
            actionMode = null;
        }
    };
    private ActivityResultLauncher permissionLauncher, exportDirLauncher;
    private ActivityResultLauncher mediaPickerLauncher;

    /**
     * Restores the non-selection state: fab visible, selection empty, and check overlays hidden on
     * the next bind.
     */
    private void resetSelection() {
        fab.show();
        selectedItems.clear();
        inSelectionMode = false;
        adapter.notifyDataSetChanged();
    }

    /**
     * Asks for confirmation first; DeleteTask then removes the selected files and reloads the
     * list.
     */
    private void showDeleteDialog() {

        if (getActivity() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertStyle);
        builder.setTitle(getString(R.string.delete));
        builder.setMessage(getString(R.string.sure_delete));
        builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new DeleteTask(MediaFragment.this).execute();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.show();
    }

    private void showExportDialog() {

        if (getActivity() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertStyle);
        builder.setTitle(getString(R.string.export));
        builder.setMessage(getString(R.string.export_msg));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // With nothing selected there is nothing to export, so the bar is closed instead
                // of opening the folder picker.
                if (selectedItems.size() == 0) {
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                    return;
                }
                // Opens the folder picker. The chosen tree URI arrives in exportDirLauncher, which
                // starts ExportTask with it.
                mediaFolders.requestDocumentTree(exportDirLauncher);
            }
        });
        builder.setNegativeButton(getString(R.string.no), null);
        builder.show();
    }

    /**
     * Reads a media file's duration and formats it as minutes:seconds. The work is posted to the
     * main looper and the caller blocks on the latch, so the method returns only after that
     * runnable has run and counted down.
     */
    private String getDurationText(String path) {

        CountDownLatch latch = new CountDownLatch(1); // released once the main thread has read the duration
        // A one-element array lets the runnable write a value that the enclosing method returns.
        final String[] durationText = {""};

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    metadataRetriever = new MediaMetadataRetriever();

                    metadataRetriever.setDataSource(path);
                    String duration =
                            metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // A missing duration key counts as zero, which formats to "00:00".
                    long millSecond = duration == null ? 0L : Long.parseLong(duration);

                    // Example: 125000 ms gives seconds 5 and minutes 2. A single-digit seconds
                    // value gets a 0 pad, giving "02:05"; 75000 ms gives "01:15". The minutes part
                    // always gets a leading "0".
                    String seconds = String.valueOf((millSecond % 60000L) / 1000L);
                    String minutes = String.valueOf(millSecond / 60000L);
                    String time = seconds.length() == 1 ? "0" + minutes + ":0" + seconds :
                            "0" + minutes + ":" + seconds;

                    durationText[0] = time;
                    latch.countDown();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, such as an unreadable source or a non-numeric value, yields
                    // "00:00". The latch is still counted down so the waiting caller resumes.
                    durationText[0] = "00:00";
                    latch.countDown();
                } finally {
                    // Released on every path, a file whose metadata cannot be read included.
                    try {
                        metadataRetriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        try {
            // Waits for the countdown. If the wait is interrupted, the method returns whatever
            // durationText holds at that moment, which is "" if the runnable has not yet written
            // it.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return durationText[0];
    }

    /**
     * Registers the result launchers, wires the grid and listeners, then starts the first load. It
     * runs from onCreateView, so the launchers are registered while the fragment is still being
     * created.
     */
    private void setupContent() {

        mediaPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
            }
        });

        adapter = new MediaAdapter(items, getActivity());
        // The grid has three columns. The span lookup below gives media rows one column and every
        // other row type the full width.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                //set the header span size to 3 and item by item 1. this will effectively construct rows by section
                return adapter.getItemViewType(position) == 1 ? 1 : 3;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // During selection the fab stays hidden, so scrolling must not bring it back.
                if (inSelectionMode) {
                    return;
                }
                // Scrolling down hides the fab; scrolling up, or a dy of zero, shows it.
                if (dy > 0) {
                    fab.hide();
                } else {
                    fab.show();
                }
            }
        });

        // pull to refresh listener
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each pull starts a new LoadMediaTask, which clears and rebuilds both lists.
                new LoadMediaTask(MediaFragment.this).execute();
            }
        });

        // This is the first load. If storage permission is missing, the task shows the grant
        // layout instead of loading.
        new LoadMediaTask(MediaFragment.this).execute();

        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean result) {
                // A granted permission reloads the list; a denial only shows a toast.
                if (result) {
                    new LoadMediaTask(MediaFragment.this).execute();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.please_grant),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        exportDirLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // Leaving the folder picker without a choice returns no data, so nothing is
                // exported and the selection stays as it was.
                if (result.getData() == null) {
                    return;
                }
                Uri uri = result.getData().getData();
                new ExportTask(MediaFragment.this, uri).execute();
            }
        });

        if (getActivity() != null) {
            // A "selectClose" broadcast closes the selection bar. RECEIVER_NOT_EXPORTED keeps the
            // receiver unavailable to other apps. It is unregistered in onDestroy.
            ContextCompat.registerReceiver(getActivity(), closeReceiver, new IntentFilter("selectClose"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }

    }

    /**
     * Finishing the action mode here also clears the selection, through onDestroyActionMode.
     */
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    };

    /**
     * Lets the user pick the order and which media types are listed. Saving writes both
     * preferences and reloads the list.
     */
    private void showSortDialog() {

        if (getActivity() == null) {
            return;
        }

        Dialog dialog = DialogUtils.getInstance().createDialog(getActivity(), false, R.layout.dialog_sort);
        String rightArrowEmoji = new String(Character.toChars(0x1F449));

        RadioGroup radioGroup = dialog.findViewById(R.id.radioGroup);
        RadioButton oldBtn = dialog.findViewById(R.id.radioButton);
        RadioButton newBtn = dialog.findViewById(R.id.radioButton2);
        CheckBox photoCheck = dialog.findViewById(R.id.photoCheck);
        CheckBox videoCheck = dialog.findViewById(R.id.videoCheck);
        CheckBox audioCheck = dialog.findViewById(R.id.audioCheck);
        Button leftBtn = dialog.findViewById(R.id.leftBtn);
        Button rightBtn = dialog.findViewById(R.id.rightBtn);

        oldBtn.setText(getString(R.string.old) + " " + rightArrowEmoji + " " +
                getString(R.string.neww));
        newBtn.setText(getString(R.string.neww) + " " + rightArrowEmoji + " " +
                getString(R.string.old));

        // Sort preference 0 checks the first button; any other stored value checks the second.
        if (AppDelegate.getSortPref() == 0) {
            oldBtn.setChecked(true);
        } else {
            newBtn.setChecked(true);
        }

        // If the stored JSON lacks a key, getBoolean throws, and that box and any after it keep
        // their layout defaults.
        try {
            photoCheck.setChecked(AppDelegate.getSortMediaPref().getBoolean("photo"));
            videoCheck.setChecked(AppDelegate.getSortMediaPref().getBoolean("video"));
            audioCheck.setChecked(AppDelegate.getSortMediaPref().getBoolean("audio"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first button maps to 0, which listMediaFiles sorts oldest first; the second
                // maps to 1, newest first.
                int pref;
                if (oldBtn.isChecked()) {
                    pref = 0;
                } else {
                    pref = 1;
                }
                AppDelegate.setSortPref(getActivity(), pref);

                try {
                    // The three flags are stored as one JSON object under the keys listMediaFiles
                    // reads.
                    JSONObject object = new JSONObject();
                    object.put("photo", photoCheck.isChecked());
                    object.put("video", videoCheck.isChecked());
                    object.put("audio", audioCheck.isChecked());
                    AppDelegate.setSortMediaPref(getActivity(), object);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Toast.makeText(getActivity(),
                        getString(R.string.saved), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                new LoadMediaTask(MediaFragment.this).execute();
            }
        });
        dialog.show();
    }

    /**
     * Turns a date into a section label. The checks run from the most specific to the least, so a
     * file from today is labelled today even though it also falls in this week and this month.
     */
    private String formatDate(Date date) {

        String[] monthList = new String[]{getString(R.string.jan),
                getString(R.string.feb), getString(R.string.mar),
                getString(R.string.apr), getString(R.string.may),
                getString(R.string.jun), getString(R.string.jul),
                getString(R.string.aug), getString(R.string.sep),
                getString(R.string.oct), getString(R.string.nov),
                getString(R.string.dec)};


        // Loads the date into the shared calendar field. Each comparison takes a fresh
        // Calendar.getInstance() for the current time.
        calendar.setTime(date);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        if (calendar.get(Calendar.DATE) == Calendar.getInstance().get(Calendar.DATE) &&
                calendar.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH) &&
                calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
            return getResources().getString(R.string.today);
        } else if (calendar.get(Calendar.DATE) == yesterday.get(Calendar.DATE) &&
                calendar.get(Calendar.MONTH) == yesterday.get(Calendar.MONTH) &&
                calendar.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)) {
            return getResources().getString(R.string.yesterday);
        } else if (calendar.get(Calendar.WEEK_OF_YEAR) == Calendar.getInstance().get(Calendar.WEEK_OF_YEAR)
                && calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
            return getResources().getString(R.string.this_week);
        } else if (calendar.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH) &&
                calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
            return getResources().getString(R.string.this_month);
        } else {
            // Older dates get the month string and the year. Calendar months are 0-based, so index
            // 0 picks the jan string and 11 the dec string.
            return monthList[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.YEAR);
        }
    }

    /**
     * Returns path strings for files in the three directories, keeping only the types enabled in
     * the media preference and ordering them by last-modified time. Throws JSONException if a type
     * key is missing from the preference object.
     */
    private ArrayList listMediaFiles() throws JSONException {

        // list all media
        ArrayList<String> filenames = new ArrayList<>();
        File shotDir = new File(mediaFolders.getDirectoryPath(MediaStorage.StorageDir.SHOT));
        File recDir = new File(mediaFolders.getDirectoryPath(MediaStorage.StorageDir.REC));
        File audioDir = new File(mediaFolders.getDirectoryPath(MediaStorage.StorageDir.AUDIO));

        File[] shotFiles = shotDir.listFiles();
        File[] recFiles = recDir.listFiles();
        File[] audioFiles = audioDir.listFiles();
        // Starts empty, so a missing or empty directory contributes nothing.
        File[] mergedFiles = new File[0];

        // listFiles returns null for a missing or unreadable directory, and those are skipped.
        // Each concat puts the new array in front, so before sorting the order is audio, then
        // video, then photo files.
        if (shotFiles != null && shotFiles.length > 0 &&
                AppDelegate.getSortMediaPref().getBoolean("photo")) {
            mergedFiles = ArrayHelper.concat(new File[][]{shotFiles, mergedFiles});
        }
        if (recFiles != null && recFiles.length > 0 &&
                AppDelegate.getSortMediaPref().getBoolean("video")) {
            mergedFiles = ArrayHelper.concat(new File[][]{recFiles, mergedFiles});
        }
        if (audioFiles != null && audioFiles.length > 0 &&
                AppDelegate.getSortMediaPref().getBoolean("audio")) {
            mergedFiles = ArrayHelper.concat(new File[][]{audioFiles, mergedFiles});
        }

        // Value 0 sorts ascending (oldest first) and 1 descending; any other value keeps the
        // concatenated order. LoadMediaTask only starts a new header when the label changes from
        // the previous file, so sections depend on this sort keeping equal labels next to each
        // other.
        if (AppDelegate.getSortPref() == 0) {
            Comparator<File> comparator = new Comparator() {
                public int compareFiles(File o1, File o2) {
                    return Long.compare(o1.lastModified(), o2.lastModified());
                }

                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareFiles((File) lhs, (File) rhs);
                }
            };
            Arrays.sort(mergedFiles, comparator);

        } else if (AppDelegate.getSortPref() == 1) {
            Comparator<File> comparator = new Comparator() {
                public int compareFiles(File o1, File o2) {
                    return Long.compare(o2.lastModified(), o1.lastModified());
                }

                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareFiles((File) lhs, (File) rhs);
                }
            };
            Arrays.sort(mergedFiles, comparator);
        }

        for (File file : mergedFiles) {
            // String.valueOf(File) gives the path the File was built with, that is, the directory
            // path plus the file name.
            filenames.add(String.valueOf(file));
        }

        return filenames;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        fab = view.findViewById(R.id.fab);
        emptyText = view.findViewById(R.id.emptyText);
        storageLayout = view.findViewById(R.id.storageLayout);
        grantButton = view.findViewById(R.id.grantBtn);

        // These helpers need the activity, so they are created here before setupContent starts the
        // first load.
        permissionHelper = new PermissionHelper(getActivity());
        mediaFolders = new MediaStorage(getActivity());
        // Created once per view; only the export upgrade path in the action mode shows it.
        interstitialAd = new InterstitialAd2(getActivity(), "ca-app-pub-0000000000000000/0000000000");
        calendar = Calendar.getInstance();

        grantButton.setOnClickListener(this);
        fab.setOnClickListener(this);

        setupContent();

        return view;
    }

    @Override
    public void onDestroy() {
        if (getActivity() != null) {
            getActivity().unregisterReceiver(closeReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The fab opens the sort dialog. The grant button requests storage permission only if it
        // is not already held, and permissionLauncher handles the result.
        if (v.getId() == fab.getId()) {
            showSortDialog();
        } else if (v.getId() == grantButton.getId()) {
            if (!permissionHelper.hasPermission(PermissionHelper.PermissionType.STORAGE)) {
                permissionHelper.requestPermission(permissionLauncher, PermissionHelper.PermissionType.STORAGE);
            }
        }
    }

    /**
     * LoadMediaTask picks the type from the file name: a name containing ".mp4" is video, ".mp3"
     * is audio, anything else is a photo.
     */
    public enum MediaType {
        PHOTO, VIDEO, AUDIO
    }

    /**
     * One displayable file. equals is not overridden, so lookups in mediaList match only the same
     * instance that LoadMediaTask put into both lists.
     */
    public static class MediaItem {
        private String path;
        private String name;

        public void setPath(String path) {
            this.path = path;
        }

        public void setName(String name) {
            this.name = name;
        }

        private final String size;
        /**
         * Relative day text built by LoadMediaTask, with size as a human-readable byte count.
         */
        private final String date;
        /**
         * Null for photos; "mm:ss" text for audio and video.
         */
        private final String duration;

        public String getDuration() {
            return duration;
        }

        public MediaType getType() {
            return type;
        }

        private final MediaType type;

        public MediaItem(String path, String name, String size, String date, String duration, MediaType type) {
            this.path = path;
            this.name = name;
            this.size = size;
            this.date = date;
            this.duration = duration;
            this.type = type;
        }

        public String getDate() {
            return date;
        }

        public String getPath() {
            return path;
        }

        public String getSize() {
            return size;
        }

        public String getName() {
            return name;
        }

    }

    /**
     * A section title row. It uses view type 0 and spans all three columns.
     */
    private static class HeaderItem {
        private final String title;

        public HeaderItem(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Renders items with two row kinds. It holds the fragment's own items list, so refills there
     * show up after notifyDataSetChanged.
     */
    private class MediaAdapter extends RecyclerView.Adapter {

        private final ArrayList items;
        private final Activity activity;

        // Constructor
        MediaAdapter(ArrayList items, Activity activity) {
            this.items = items;
            this.activity = activity;
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (items.get(position) instanceof HeaderItem) {
                return 0;
            }
            if (items.get(position) instanceof MediaItem) {
                return 1;
            }

            // Any other object gets -1, for which onCreateViewHolder returns null.
            return -1;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            if (holder instanceof HeaderViewHolder) {
                HeaderItem headerItem = (HeaderItem) items.get(holder.getBindingAdapterPosition());
                ((HeaderViewHolder) holder).titleView.setText(headerItem.getTitle());

            } else if (holder instanceof ItemViewHolder) {
                MediaItem currentItem = (MediaItem) items.get(holder.getBindingAdapterPosition());
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

                // load the thumbnail, audio files get a microphone icon
                Glide.with(activity).load(currentItem.getType() == MediaType.AUDIO ?
                                AppCompatResources.getDrawable(activity, R.drawable.ic_microphone) :
                                currentItem.getPath()).listener(new RequestListener<Drawable>() {
                            // Both callbacks hide the spinner. Returning false lets Glide still
                            // deliver the image, or its failure handling, to the target.
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model,
                                                           Target<Drawable> target, DataSource dataSource,
                                                           boolean isFirstResource) {
                                itemViewHolder.progressBar.setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                                        boolean isFirstResource) {
                                itemViewHolder.progressBar.setVisibility(View.GONE);
                                return false;
                            }
                        }).
                        into(itemViewHolder.coverImage);

                // Visibility is set in both branches because recycled holders keep whatever the
                // previous row set.
                if (currentItem.getType() == MediaType.AUDIO) {
                    itemViewHolder.songName.setText(currentItem.getName());
                    itemViewHolder.mp3Layout.setVisibility(View.VISIBLE);
                } else {
                    itemViewHolder.mp3Layout.setVisibility(View.GONE);
                }

                if (currentItem.getType() == MediaType.VIDEO) {
                    itemViewHolder.playIcon.setVisibility(View.VISIBLE);
                } else {
                    itemViewHolder.playIcon.setVisibility(View.GONE);
                }

                // The check overlay appears only for selected positions while selection mode is
                // on. INVISIBLE keeps the overlay's space in the layout.
                if (inSelectionMode) {
                    if (selectedItems.get(holder.getBindingAdapterPosition()) != null) {
                        itemViewHolder.checkLayout.setVisibility(View.VISIBLE);
                    } else {
                        itemViewHolder.checkLayout.setVisibility(View.INVISIBLE);
                    }
                } else {
                    itemViewHolder.checkLayout.setVisibility(View.INVISIBLE);
                }
            }
        }

        // Create new views (invoked by the layout manager)
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 0:
                    // create a new view
                    View headerView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_media_header, parent, false);
                    return new HeaderViewHolder(headerView);

                case 1:
                    // create a new view
                    View itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_media, parent, false);
                    return new ItemViewHolder(itemView);
            }
            return null;
        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder {

            TextView titleView;

            HeaderViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.textView);
            }
        }

        /**
         * Clicks and long clicks are taken on the card. The play and check icons are the same for
         * every row, so they are loaded once when the holder is created.
         */
        private class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

            CardView cardView;
            ProgressBar progressBar;
            ImageView coverImage;
            ImageView playIcon;
            ConstraintLayout checkLayout;
            ConstraintLayout mp3Layout;
            TextView songName;

            ItemViewHolder(View itemView) {
                super(itemView);

                progressBar = itemView.findViewById(R.id.progressBar);
                coverImage = itemView.findViewById(R.id.coverImage);
                playIcon = itemView.findViewById(R.id.playicon);
                checkLayout = itemView.findViewById(R.id.checkLayout);
                mp3Layout = itemView.findViewById(R.id.mp3Layout);
                songName = itemView.findViewById(R.id.songName);

                cardView = itemView.findViewById(R.id.cardView);
                cardView.setOnClickListener(ItemViewHolder.this);
                cardView.setOnLongClickListener(ItemViewHolder.this);

                Glide.with(activity).load(AppCompatResources.getDrawable(activity, R.drawable.play)).into(playIcon);
                // set check icon
                Glide.with(activity).load(AppCompatResources.getDrawable(activity, R.drawable.ic_checked)).into((ImageView) itemView.findViewById(R.id.checkImage));
            }

            @Override
            public void onClick(View v) {

                // get position
                int pos = getBindingAdapterPosition();

                if (inSelectionMode) {
                    // Toggle: an already selected position is removed; otherwise it is added.
                    if (selectedItems.get(pos) != null) {
                        selectedItems.remove(pos);
                        actionMode.setTitle(selectedItems.size() + " " + getResources().getString(R.string.items_selected));
                        adapter.notifyItemChanged(pos);

                        // Recomputes the free-tier rule after each change, so share and export
                        // reappear when the selection drops back to one item.
                        if ((!AppDelegate.getPurchase().isPurchased()) || (AppDelegate.getPurchase().getExpiryTime() <= System.currentTimeMillis())) {
                            actionMode.getMenu().findItem(R.id.shareBtn).setVisible(selectedItems.size() <= 1);
                            actionMode.getMenu().findItem(R.id.exportBtn).setVisible(selectedItems.size() <= 1);
                        }
                        // Deselecting the last item ends selection mode through
                        // onDestroyActionMode.
                        if (selectedItems.size() == 0) {
                            actionMode.finish();
                        }
                    } else {
                        // set selected item
                        MediaItem selectItem = (MediaItem) items.get(pos);
                        selectedItems.put(pos, selectItem.getPath());
                        actionMode.setTitle(selectedItems.size() + " " + getResources().getString(R.string.items_selected));
                        adapter.notifyItemChanged(pos);

                        if ((!AppDelegate.getPurchase().isPurchased()) || (AppDelegate.getPurchase().getExpiryTime() <= System.currentTimeMillis())) {
                            actionMode.getMenu().findItem(R.id.shareBtn).setVisible(selectedItems.size() <= 1);
                            actionMode.getMenu().findItem(R.id.exportBtn).setVisible(selectedItems.size() <= 1);
                        }
                    }
                } else {
                    MediaItem item = (MediaItem) items.get(pos);
                    // mediaList has no headers, so the viewer index is found by identity instead
                    // of reusing pos. Example: in [H, A, B, H, C], tapping C at position 4 gives
                    // index 2.
                    int index = ListHelper.indexOf(mediaList, item::equals);
                    MediaBottomSheet mediaBottomSheet = MediaBottomSheet.newInstance();
                    mediaBottomSheet.mediaList = mediaList;
                    mediaBottomSheet.selectedIndex = index;
                    // If the item is not found, the sheet is built but never shown.
                    if (index == -1) {
                        return;
                    }
                    mediaBottomSheet.setDeletedListener(new MediaBottomSheet.MediaDeletedListener() {
                        @Override
                        public void onMediaDeleted() {
                            // A delete made in the viewer reloads both lists.
                            new LoadMediaTask(MediaFragment.this).execute();
                        }
                    });
                    mediaBottomSheet.show(MediaFragment.this.getParentFragmentManager(), "show");
                }
            }

            @Override
            public boolean onLongClick(View v) {

                if (getActivity() == null) {
                    return true;
                }

                // get position
                int pos = getBindingAdapterPosition();

                // A long press only starts selection. While already selecting it does nothing, and
                // single taps do the toggling.
                if (!inSelectionMode) {
                    inSelectionMode = true;
                    actionMode = getActivity().startActionMode(actionModeCallback);
                    MediaFragment.this.fab.hide();
                    // set selected items count
                    MediaItem selectItem = (MediaItem) items.get(pos);
                    selectedItems.put(pos, selectItem.getPath());
                    actionMode.setTitle(selectedItems.size() + " " + getResources().getString(R.string.items_selected));
                    adapter.notifyItemChanged(pos);
                }
                // Returning true consumes the long press, so onClick does not also fire for it.
                return true;
            }
        }

    }

    /**
     * Rebuilds the grid. onPreExecute resets the UI and selection, doInBackground builds new lists
     * in the task's own fields, and onPostExecute copies them into the fragment. It is static and
     * reaches the fragment only through the reference it is given.
     */
    private static class LoadMediaTask extends BackgroundTask {

        private final MediaFragment fragment;

        /**
         * cancelled is set when permission is missing; it turns the later steps into no-ops.
         */
        private boolean hasItems, cancelled = false;
        // Filled by doInBackground and handed to the adapter's lists in onPostExecute.
        private final ArrayList items = new ArrayList(), mediaList = new ArrayList();

        public LoadMediaTask(MediaFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onPreExecute() {
            fragment.swipeRefresh.setRefreshing(true);
            // Without storage permission, the grant layout replaces the list and the load is
            // skipped. The lists below are still cleared, so the grid empties.
            if (fragment.permissionHelper.hasPermission(PermissionHelper.PermissionType.STORAGE)) {
                fragment.storageLayout.setVisibility(View.GONE);
            } else {
                cancelled = true;
                fragment.storageLayout.setVisibility(View.VISIBLE);
                fragment.emptyText.setVisibility(View.GONE);
                fragment.swipeRefresh.setRefreshing(false);
            }
            // An open selection is ended first, because its positions would not match the rebuilt
            // list.
            if (fragment.actionMode != null) {
                fragment.actionMode.finish();
            }
            fragment.fab.hide();
            fragment.selectedItems.clear();
            fragment.mediaList.clear();
            // The lists are cleared and the adapter is notified here. The background work fills the
            // task's own lists, which onPostExecute hands over, so the adapter never binds a list
            // that changes under it.
            fragment.items.clear();
            fragment.adapter.notifyDataSetChanged();
        }

        @Override
        public void doInBackground() {
            if (cancelled) {
                return;
            }
            try {
                ArrayList fileArray = fragment.listMediaFiles();
                // One label per file, computed up front so each file can be compared with the
                // label of the file before it.
                ArrayList dateList = new ArrayList<>();
                for (Object object : fileArray) {
                    dateList.add(fragment.formatDate(new Date(new File((String) object).lastModified())));
                }
                for (int c = 0; c < fileArray.size(); c++) {
                    File currentFile = new File((String) fileArray.get(c));
                    String size = DialogUtils.humanReadableByteCount(currentFile.length());
                    // Relative text for the file's time compared with now, at a granularity of
                    // days.
                    String date = DateUtils.getRelativeTimeSpanString(new Date(currentFile.lastModified()).getTime(),
                            System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
                    MediaType type;
                    if (currentFile.getName().contains(".mp4")) {
                        type = MediaType.VIDEO;
                    } else if (currentFile.getName().contains(".mp3")) {
                        type = MediaType.AUDIO;
                    } else {
                        type = MediaType.PHOTO;
                    }
                    // Only audio and video get a duration. Each call waits for a round trip
                    // through the main looper.
                    String duration = (type == MediaType.AUDIO || type == MediaType.VIDEO) ?
                            fragment.getDurationText((String) fileArray.get(c)) : null;
                    MediaItem mediaItem;

                    // A header goes before the first file and before any file whose label differs
                    // from the previous one. Example: newest-first files A and B from today and C
                    // from yesterday give items [today, A, B, yesterday, C] and mediaList [A, B,
                    // C].
                    if (c == 0) {
                        HeaderItem headerItem = new HeaderItem((String) dateList.get(c));
                        items.add(headerItem);
                        mediaItem = new MediaItem((String) fileArray.get(c), currentFile.getName(), size, date, duration, type);
                        items.add(mediaItem);
                        mediaList.add(mediaItem);
                    } else if (!((String) dateList.get(c)).equals(dateList.get(c - 1))) {
                        HeaderItem headerItem = new HeaderItem((String) dateList.get(c));
                        items.add(headerItem);
                        mediaItem = new MediaItem((String) fileArray.get(c), currentFile.getName(), size, date, duration, type);
                        items.add(mediaItem);
                        mediaList.add(mediaItem);
                    } else {
                        mediaItem = new MediaItem((String) fileArray.get(c), currentFile.getName(), size, date, duration, type);
                        items.add(mediaItem);
                        mediaList.add(mediaItem);
                    }
                }

                // An empty result makes onPostExecute show the empty text instead of the grid.
                if (items.size() > 0) {
                    hasItems = true;
                } else {
                    hasItems = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                hasItems = false;
            }
        }

        @Override
        public void onPostExecute() {
            if (cancelled) {
                return;
            }
            if (hasItems) {
                fragment.emptyText.setVisibility(View.GONE);
                fragment.recyclerView.setVisibility(View.VISIBLE);
            } else {
                fragment.emptyText.setVisibility(View.VISIBLE);
                fragment.recyclerView.setVisibility(View.GONE);
            }
            fragment.fab.show();

            // Copies into the fragment's lists rather than replacing them, because the adapter
            // holds the items list object.
            fragment.items.clear();
            fragment.items.addAll(items);
            fragment.mediaList.clear();
            fragment.mediaList.addAll(mediaList);
            fragment.adapter.notifyDataSetChanged();
            fragment.swipeRefresh.setRefreshing(false);
        }

    }

    /**
     * Deletes each selected file, reports the result in one toast, then reloads the list.
     */
    private class DeleteTask extends BackgroundTask {

        private final MediaFragment fragment;
        private Dialog progressDialog;
        private boolean failed;

        public DeleteTask(MediaFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onPreExecute() {
            // Without an activity no dialog is created.
            if (fragment.getActivity() == null) {
                return;
            }

            progressDialog = DialogUtils.getInstance().createLoadingDialog(fragment.getActivity(),
                    getString(R.string.deleting));
            progressDialog.show();
        }

        @Override
        public void doInBackground() {

            // keyAt visits only the selected positions. The action mode is finished afterwards in
            // onPostExecute, because finishing clears selectedItems.
            for (int m = 0; m < selectedItems.size(); m++) {
                int key = selectedItems.keyAt(m);
                String path = (String) selectedItems.get(key);
                File file = new File(path);
                // Files that no longer exist are skipped. failed becomes true if any delete
                // returns false and stays true.
                if (file.exists()) {
                    failed |= !file.delete();
                }
            }
        }

        @Override
        public void onPostExecute() {

            Toast.makeText(fragment.getActivity(), getString(failed ? R.string.error : R.string.del_successfully), Toast.LENGTH_SHORT).show();
            if (fragment.actionMode != null) {
                fragment.actionMode.finish();
            }
            // The reload rebuilds both lists, so no position still refers to a deleted file.
            new LoadMediaTask(fragment).execute();

            progressDialog.dismiss();
        }

    }

    /**
     * Sends the selection to a share chooser: a single file with its own MIME type, or several
     * files under a wildcard type for purchasers.
     */
    private class ShareTask extends BackgroundTask {

        private final MediaFragment fragment;
        private Dialog progressDialog;

        public ShareTask(MediaFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onPreExecute() {
            if (fragment.getActivity() == null) {
                return;
            }

            progressDialog = DialogUtils.getInstance().createLoadingDialog(fragment.getActivity(),
                    getString(R.string.exporting));
            progressDialog.show();
        }

        @Override
        public void doInBackground() {

            if (fragment.getActivity() == null) {
                return;
            }

            // With nothing selected, the bar is closed and nothing is shared.
            if (selectedItems.size() == 0) {
                if (actionMode != null) {
                    actionMode.finish();
                }
                return;
            }

            if (AppDelegate.getPurchase().isPurchased() && AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis()) {
                if (selectedItems.size() > 1) {
                    // Several files go out as multiple streams under a wildcard type, with read
                    // permission granted on the FileProvider URIs.
                    ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(fragment.getActivity()).setType("*/*");
                    for (int i = 0; i < selectedItems.size(); i++) {
                        int key = selectedItems.keyAt(i);
                        String path = (String) selectedItems.get(key);
                        builder.addStream(FileProvider.getUriForFile(fragment.getActivity(),
                                "in.callelin.quanolin.fileProvider", new File(path)));
                    }
                    Intent intent = builder.getIntent();
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    fragment.getActivity().startActivity(Intent.createChooser(intent,
                            getString(R.string.share_via)));
                    return;
                }
            }

            // Free users, and purchasers with a single selection, share the selected item with the
            // lowest position.
            int key = selectedItems.keyAt(0);

            String path = (String) selectedItems.get(key);
            File file = new File(path);
            String mime;
            // The MIME type comes from the path: ".png" gives image/png, ".mp3" gives audio/mpeg,
            // and anything else gives video/mp4.
            if (path.contains(".png")) {
                mime = "image/png";
            } else if (path.contains(".mp3")) {
                mime = "audio/mpeg";
            } else {
                mime = "video/mp4";
            }
            // The file is exposed through a FileProvider content URI under this authority.
            Uri contentUri = FileProvider.getUriForFile(fragment.getActivity(), "in.callelin.quanolin.fileProvider", file);

            new ShareCompat.IntentBuilder(fragment.getActivity())
                    .setType(mime)
                    .addStream(contentUri)
                    .setChooserTitle(getString(R.string.share_via))
                    .startChooser();

        }

        @Override
        public void onPostExecute() {
            // Finishing here, after the share intent has been sent, clears the selection.
            if (actionMode != null) {
                actionMode.finish();
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

    }

    /**
     * Copies each selected file into the document tree the user picked, under its original name.
     */
    private class ExportTask extends BackgroundTask {

        private final MediaFragment fragment;
        private final Uri uri;
        private Dialog progressDialog;
        private boolean failed;

        public ExportTask(MediaFragment fragment, Uri uri) {
            this.fragment = fragment;
            this.uri = uri;
        }

        @Override
        public void onPreExecute() {
            if (fragment.getActivity() == null) {
                return;
            }

            progressDialog = DialogUtils.getInstance().createLoadingDialog(fragment.getActivity(),
                    getString(R.string.exporting));
            progressDialog.show();
        }

        @Override
        public void doInBackground() {

            if (fragment.getActivity() == null) {
                return;
            }

            // fromTreeUri can return null; in that case nothing is copied.
            DocumentFile documentDir = DocumentFile.fromTreeUri(fragment.getActivity(), uri);
            if (documentDir == null) return;
            for (int i = 0; i < selectedItems.size(); i++) {
                int key = selectedItems.keyAt(i);
                String path = (String) selectedItems.get(key);
                File file = new File(path);
                DocumentFile newDocument;
                OutputStream outputStream = null;
                FileInputStream inputStream = null;
                try {
                    String mime;
                    // The MIME type passed to createFile follows the same name rules as sharing.
                    if (file.getName().contains(".png")) {
                        mime = "image/png";
                    } else if (file.getName().contains(".mp3")) {
                        mime = "audio/mpeg";
                    } else {
                        mime = "video/mp4";
                    }
                    newDocument = documentDir.createFile(mime, file.getName());
                    // If the provider cannot create the document, that file is skipped and the
                    // loop moves to the next one.
                    if (newDocument == null) continue;
                    outputStream = fragment.getActivity().getContentResolver().openOutputStream(newDocument.getUri());
                    inputStream = new FileInputStream(file);

                    byte[] buf = new byte[1024 * 8];
                    int len;
                    int progress = 0;
                    while ((len = inputStream.read(buf)) > -1) {
                        outputStream.write(buf, 0, len);
                        // progress counts bytes since the last flush. With full 8192-byte reads,
                        // the 129th read brings it to 1056768, above 1048576, so the stream is
                        // flushed and the count starts again.
                        progress += len;

                        // flush after every megabyte written
                        if (progress > 1048576) {
                            outputStream.flush();
                            progress = 0;
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    failed = true;
                } finally {
                    // The final flush and close write the last partial block. A failure there
                    // marks the export failed, while a failure closing the input stream is only
                    // logged.
                    if (outputStream != null) {
                        try {
                            outputStream.flush();
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            failed = true;
                        }
                    }
                    try {
                        if (inputStream != null) inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }

        @Override
        public void onPostExecute() {
            // One toast covers the whole batch: the error text if any file failed, otherwise the
            // success text.
            if (fragment.getActivity() != null) {
                Toast.makeText(fragment.getActivity(), getString(failed ? R.string.error : R.string.export_success), Toast.LENGTH_SHORT).show();
            }
            // Finishing the action mode clears the selection only after every file has been
            // copied.
            if (fragment.actionMode != null) {
                fragment.actionMode.finish();
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

    }
}
