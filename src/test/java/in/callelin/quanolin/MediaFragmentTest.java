/*
 * Robolectric tests of MediaFragment, the gallery: its date-grouped grid, the sort and filter
 * dialog, the storage permission, reloads, selection mode with share, delete and export, and the
 * bottom sheet with play, trim, rename, delete and the audio sheet. put writes real media from
 * MediaFixtures into MediaStorage's folders and sets each file's modification time to place it in
 * a date group. show hosts a new fragment in Host, and settle waits until the swipe refresh stops,
 * that is, until loading has finished. rows and cell lay the grid out tall and read it as header
 * titles and "*" for each media cell.
 */
package in.callelin.quanolin;

import static android.os.Looper.getMainLooper;
import static app.quanolin.LocalServerRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.capture.home.AudioSheetFragment;
import app.quanolin.MediaStorage;

/**
 * A tall portrait screen, so the whole grid and the sheets fit without scrolling.
 */
@Config(qualifiers = "w400dp-h1600dp")
@RunWith(RobolectricTestRunner.class)
public class MediaFragmentTest {

    /** Hosts the gallery as MainActivity's pager does, and keeps the action mode the gallery starts. */
    public static class Host extends AppCompatActivity {
        /**
         * Stored so tests can reach the gallery's action menu and title after a long click.
         */
        ActionMode actionMode;

        @Override
        public void onActionModeStarted(ActionMode mode) {
            super.onActionModeStarted(mode);
            actionMode = mode;
        }
    }

    private Host host;
    private View view;

    /**
     * The file type follows the extension; setLastModified decides which date header the file
     * falls under.
     */
    private File put(MediaStorage.StorageDir dir, String name, long lastModified) throws Exception {
        File folder = new File(new MediaStorage(RuntimeEnvironment.getApplication()).getDirectoryPath(dir));
        File file = new File(folder, name);
        if (name.endsWith(".png")) MediaFixtures.photo(file);
        else if (name.endsWith(".mp4")) MediaFixtures.video(file);
        else MediaFixtures.audio(file);
        file.setLastModified(lastModified);
        return file;
    }

    private static long daysAgo(int days) {
        // Adding negative days to the current time keeps the time of day, so daysAgo(0) is now and
        // daysAgo(1) is the same time yesterday.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -days);
        return calendar.getTimeInMillis();
    }

    private void show() {
        host = Robolectric.buildActivity(Host.class).setup().get();
        MediaFragment fragment = new MediaFragment();
        // commitNow creates the fragment's view at once, so getView is not null.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        view = fragment.getView();
        settle();
    }

    private void settle() {
        SwipeRefreshLayout refresh = view.findViewById(R.id.swipeRefresh);
        // The grid loads on a worker; refreshing stops when it is done.
        idleUntil(() -> !refresh.isRefreshing());
    }

    private View cell(int position) {
        rows();
        // The grid is laid out first, since findViewByPosition returns null for rows that were not
        // laid out.
        return ((RecyclerView) view.findViewById(R.id.recyclerView)).getLayoutManager().findViewByPosition(position)
                .findViewById(R.id.cardView);
    }

    // The grid as shown: header titles, and "*" for each media cell.
    private List<String> rows() {
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        // A 4000 px tall measure lays out every item, so the loop can reach each position.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1000, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++) {
            TextView title = recyclerView.getLayoutManager().findViewByPosition(i).findViewById(R.id.textView);
            // Header rows hold a textView and media cells do not, which gives the "*" entries.
            rows.add(title != null ? title.getText().toString() : "*");
        }
        return rows;
    }

    private void grantStorage() {
        // Only READ_MEDIA_IMAGES is granted; the gallery loads once it holds it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    @Test
    public void listsTheFoldersByDateAndFiltersAndSortsThem() throws Exception {
        grantStorage();
        // An audio file from a month in a past year gets a month-and-year header; files from
        // yesterday and today get Yesterday and Today.
        Calendar march2020 = Calendar.getInstance();
        march2020.set(2020, Calendar.MARCH, 15);
        put(MediaStorage.StorageDir.AUDIO, "Aud_1.mp3", march2020.getTimeInMillis());
        put(MediaStorage.StorageDir.REC, "Rec_1.mp4", daysAgo(1));
        put(MediaStorage.StorageDir.SHOT, "Shot_1.png", daysAgo(0));
        put(MediaStorage.StorageDir.SHOT, "Shot_2.png", daysAgo(0));
        show();
        // By default the groups run from oldest to newest.
        assertEquals(List.of("March 2020", "*", "Yesterday", "*", "Today", "*", "*"), rows());

        // The fab opens the sort dialog; unchecking photos and choosing the second order reverses
        // the groups and drops today's shots.
        view.findViewById(R.id.fab).performClick();
        Dialog sort = ShadowDialog.getLatestDialog();
        ((CheckBox) sort.findViewById(R.id.photoCheck)).setChecked(false);
        sort.findViewById(R.id.radioButton2).performClick();
        sort.findViewById(R.id.rightBtn).performClick();
        settle();
        assertEquals(List.of("Yesterday", "*", "March 2020", "*"), rows());
    }

    @Test
    public void asksForStorageAndLoadsOnceGranted() throws Exception {
        put(MediaStorage.StorageDir.SHOT, "Shot_1.png", daysAgo(0));
        show();
        // Without the permission the grant layout is shown and the grid stays empty.
        assertEquals(View.VISIBLE, view.findViewById(R.id.storageLayout).getVisibility());
        assertEquals(List.of(), rows());

        view.findViewById(R.id.grantBtn).performClick();
        // The test grants the permission itself and then feeds the result back to the activity, as
        // the system would after the prompt.
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, request.requestedPermissions[0]);
        grantStorage();
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals(View.GONE, view.findViewById(R.id.storageLayout).getVisibility());
        assertEquals(List.of("Today", "*"), rows());
    }

    // Today: a photo, then a video; returns the photo.
    private File showPhotoThenVideo() throws Exception {
        grantStorage();
        // The photo is one minute older than the video, so under Today it is at position 1 and the
        // video at position 2.
        File photo = put(MediaStorage.StorageDir.SHOT, "Shot_1.png", daysAgo(0) - 60_000);
        put(MediaStorage.StorageDir.REC, "Rec_1.mp4", daysAgo(0));
        show();
        return photo;
    }

    @Test
    public void aReloadChangesTheGridOnlyWithANotice() throws Exception {
        showPhotoThenVideo();
        RecyclerView.Adapter<?> adapter = ((RecyclerView) view.findViewById(R.id.recyclerView)).getAdapter();
        // An array so the observer's callback can update the count that the loop reads.
        int[] announced = {adapter.getItemCount()};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                announced[0] = adapter.getItemCount();
            }
        });
        // Confirming the sort dialog unchanged still starts a reload.
        view.findViewById(R.id.fab).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rightBtn).performClick();
        // While the worker reloads (it waits on the main thread for the video's duration), every
        // main-thread task, the grid's layouts among them, sees the row count last announced.
        SwipeRefreshLayout refresh = view.findViewById(R.id.swipeRefresh);
        List<String> unannounced = new ArrayList<>();
        // Main-looper tasks run one by one, sleeping when the queue is empty because the worker
        // posts from another thread; after every task the adapter's count must equal the last one
        // announced through onChanged.
        while (refresh.isRefreshing()) {
            if (shadowOf(getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(getMainLooper()).runOneTask();
            if (announced[0] != adapter.getItemCount()) unannounced.add(announced[0] + " -> " + adapter.getItemCount());
        }
        assertEquals(List.of(), unannounced);
        assertEquals(List.of("Today", "*", "*"), rows());
    }

    @Test
    public void selectionSharesOneFileUnpaidAndDeletesTheSelected() throws Exception {
        File photo = showPhotoThenVideo();
        File video = new File(new MediaStorage(host).getDirectoryPath(MediaStorage.StorageDir.REC), "Rec_1.mp4");
        // A long click enters selection mode, and the "selectClose" broadcast must leave it.
        cell(1).performLongClick();
        host.sendBroadcast(new Intent("selectClose"));
        shadowOf(getMainLooper()).idle();
        assertFalse(MediaFragment.inSelectionMode);
        cell(1).performLongClick();
        Menu menu = host.actionMode.getMenu();
        cell(2).performClick();
        // Selecting the video as well gives two items, and the unpaid share action is hidden for
        // more than one file.
        assertEquals("2 items selected", host.actionMode.getTitle().toString());
        assertFalse(menu.findItem(R.id.shareBtn).isVisible());
        cell(2).performClick();
        assertTrue(menu.findItem(R.id.shareBtn).isVisible());

        // Sharing the photo alone starts a chooser whose stream URI must read back the photo's
        // full length.
        menu.performIdentifierAction(R.id.shareBtn, 0);
        idleUntil(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent send = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = host.getContentResolver().openInputStream(stream)) {
            assertEquals(photo.length(), in.readAllBytes().length);
        }
        // Selection mode ends after the share.
        idleUntil(() -> !MediaFragment.inSelectionMode);

        cell(1).performLongClick();
        cell(2).performClick();
        // Deleting both selected items and confirming removes both files; the grid is then empty
        // and the empty text shows.
        host.actionMode.getMenu().performIdentifierAction(R.id.deleteBtn, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !photo.exists() && !video.exists());
        settle();
        assertEquals(List.of(), rows());
        assertEquals(View.VISIBLE, view.findViewById(R.id.emptyText).getVisibility());
    }

    /** The folder the user picks in the system's folder picker: a documents provider over a directory. */
    public static class FolderProvider extends DocumentsProvider {
        /**
         * Static because Robolectric creates the provider; the test sets it before registering it.
         */
        static File root;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            return new MatrixCursor(new String[]{DocumentsContract.Root.COLUMN_ROOT_ID});
        }

        @Override
        public Cursor queryDocument(String documentId, String[] projection) {
            return new MatrixCursor(new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID});
        }

        @Override
        public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
            return queryDocument(parentDocumentId, projection);
        }

        @Override
        public boolean isChildDocument(String parentDocumentId, String documentId) {
            return true;
        }

        @Override
        public String createDocument(String parentDocumentId, String mimeType, String displayName) {
            return displayName;
        }

        @Override
        public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
                throws FileNotFoundException {
            // The mode string from the caller is parsed into ParcelFileDescriptor flags.
            return ParcelFileDescriptor.open(new File(root, documentId), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Test
    public void unpaidExportAfterAnAdCopiesTheSelectionToThePickedFolder() throws Exception {
        grantStorage();
        File video = put(MediaStorage.StorageDir.REC, "Rec_1.mp4", daysAgo(0));
        FolderProvider.root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked");
        FolderProvider.root.mkdirs();
        ProviderInfo info = new ProviderInfo();
        // The authority must match the tree URI given back to the fragment below.
        info.authority = "folders";
        info.exported = info.grantUriPermissions = true;
        // DocumentsProvider requires an exported provider that grants URI permissions and is
        // guarded by MANAGE_DOCUMENTS, or it refuses to attach.
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderProvider.class).create(info);
        show();
        cell(1).performLongClick();
        // Export opens a dialog; its neutral button leads to another dialog, which is dismissed,
        // and the positive button of the dialog then shown opens the folder picker.
        host.actionMode.getMenu().performIdentifierAction(R.id.exportBtn, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent picker = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // Returning the tree URI of "picked" sends the export through FolderProvider into root.
        shadowOf(host).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri("folders", "picked")));
        // The copy keeps the video's file name.
        File exported = new File(FolderProvider.root, video.getName());
        idleUntil(() -> !MediaFragment.inSelectionMode);
        // The copy is complete when it has the video's length.
        assertEquals(video.length(), exported.length());
    }

    private MediaBottomSheet openSheet(int position) {
        // A plain click opens the bottom sheet, added under the tag "show".
        cell(position).performClick();
        shadowOf(getMainLooper()).idle();
        return (MediaBottomSheet) host.getSupportFragmentManager().findFragmentByTag("show");
    }

    // On a turned phone, too.
    @Config(qualifiers = "w640dp-h360dp-land")
    @Test
    public void sheetPlaysTrimsRenamesAndDeletesTheShownItem() throws Exception {
        File photo = showPhotoThenVideo();
        View sheet = openSheet(1).getView();
        RecyclerView pages = sheet.findViewById(R.id.recyclerView);
        // The sheet's pager must have laid out at least one page with a real height.
        assertTrue(pages.getChildCount() > 0 && pages.getChildAt(0).getHeight() > 0);
        assertTrue(MainActivityTest.reachable(sheet.findViewById(R.id.buttonBar)));
        TextView title = sheet.findViewById(R.id.titleText);
        assertEquals("Shot_1.png", title.getText().toString());

        sheet.findViewById(R.id.playBtn).performClick();
        Intent play = shadowOf(host).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        // Play starts PlayActivity with the file's path and the photo flag.
        assertEquals(photo.getPath(), play.getStringExtra("path"));
        assertTrue(play.getBooleanExtra("is_photo", false));
        sheet.findViewById(R.id.trimBtn).performClick();
        Intent trim = shadowOf(host).getNextStartedActivity();
        assertEquals(TrimActivity.class.getName(), trim.getComponent().getClassName());
        assertEquals(MediaFragment.MediaType.PHOTO, trim.getSerializableExtra("type"));

        title.performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editText)).setText("beach trip");
        rename.findViewById(R.id.saveBtn).performClick();
        File renamed = new File(photo.getParentFile(), "beachtrip.png");
        assertTrue(renamed.exists() && !photo.exists());
        assertEquals("beachtrip.png", title.getText().toString());

        // Deleting from the sheet, once confirmed, leaves only the video under Today.
        sheet.findViewById(R.id.deleteBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        settle();
        assertFalse(renamed.exists());
        assertEquals(List.of("Today", "*"), rows());
    }

    @Test
    public void sheetPlaysAudioInTheAudioSheet() throws Exception {
        grantStorage();
        File audio = put(MediaStorage.StorageDir.AUDIO, "Aud_1.mp3", daysAgo(0));
        // ShadowMediaPlayer needs media info for a data source before it can be prepared: a 3000
        // ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        show();
        openSheet(1).getView().findViewById(R.id.playBtn).performClick();
        shadowOf(getMainLooper()).idle();
        // The audio sheet is added to the parent fragment manager of the "show" sheet under the
        // tag "audio".
        View audioSheet = host.getSupportFragmentManager().findFragmentByTag("show")
                .getParentFragmentManager().findFragmentByTag("audio").getView();
        assertEquals("Aud_1.mp3", ((TextView) audioSheet.findViewById(R.id.titleText)).getText().toString());
        // The seek bar's maximum is the 3000 ms duration expressed in seconds, 3.
        assertEquals(3, ((SeekBar) audioSheet.findViewById(R.id.seekBar)).getMax());
        ImageView playButton = audioSheet.findViewById(R.id.imageView);
        assertEquals(View.VISIBLE, playButton.getVisibility());
        playButton.performClick();
        // After the click the button shows the play drawable.
        assertEquals(R.drawable.play, shadowOf(playButton.getDrawable()).getCreatedFromResId());

        // A sheet shown without arguments has nothing to play and closes itself.
        AudioSheetFragment.newInstance().show(host.getSupportFragmentManager(), "bare");
        // The bare sheet removes itself on the next looper pass, so after idling no fragment is
        // found under its tag.
        shadowOf(getMainLooper()).idle();
        assertNull(host.getSupportFragmentManager().findFragmentByTag("bare"));
    }
}
