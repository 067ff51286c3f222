/*
 * Manages three app media folders for photos, video and audio, and runs the system file-picker
 * flow. The constructor resolves the folder paths once by API level and creates the folders.
 * getDirectoryPath and saveFile map a StorageDir to one of these folders, and saveFile gives the
 * caller a File there without creating it. pickFile stores a listener and starts a GET_CONTENT
 * chooser with request code 26. The host activity must pass its onActivityResult calls to this
 * class so the listener receives the picked Uri, or null. requestDocumentTree starts a folder-tree
 * picker through a launcher whose result the caller handles.
 */
package app.quanolin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;

import in.callelin.quanolin.R;

import java.io.File;

public class MediaStorage {

    public interface OnFilePickedListener {
        void onFilePicked(Uri uri);
    }
    private OnFilePickedListener pickListener;

    public interface OnFileReadyListener {
        void onFileReady(File file);
    }

    public enum StorageDir {
        SHOT,
        REC,
        AUDIO
    }

    /**
     * On Q and later these folders sit under the app-specific external files directory. On earlier
     * levels they sit under the shared external storage root, and the M branch and the final else
     * build the same paths.
     */
    private final File photoDir;
    private final File videoDir;
    private final File audioDir;

    /**
     * Used only to show the toast when the folders cannot be created.
     */
    private Context context;

    public MediaStorage(Context context) {
        this.context = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            photoDir = new File(context.getExternalFilesDir(null).getAbsolutePath(), "/QuanoLin/SnapPhoto/");
            videoDir = new File(context.getExternalFilesDir(null).getAbsolutePath(), "/QuanoLin/SnapVideo/");
            audioDir = new File(context.getExternalFilesDir(null).getAbsolutePath(), "/QuanoLin/SnapAudio/");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            photoDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "/QuanoLin/SnapPhoto/");
            videoDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "/QuanoLin/SnapVideo/");
            audioDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "/QuanoLin/SnapAudio/");
        } else {
            photoDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "/QuanoLin/SnapPhoto/");
            videoDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "/QuanoLin/SnapVideo/");
            audioDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "/QuanoLin/SnapAudio/");
        }
        // The result is ignored here; saveFile checks again before each use.
        ensureDirectories();
    }

    // Create the directories needed if they don't already exist
    private boolean ensureDirectories() {

        // mkdirs also creates missing parents such as QuanoLin. Its return value is ignored
        // because the exists() checks at the end decide success.
        if (!photoDir.exists()) {
            photoDir.mkdirs();
        }

        if (!videoDir.exists()) {
            videoDir.mkdirs();
        }

        if (!audioDir.exists()) {
            audioDir.mkdirs();
        }
        // Returns true only when all three folders exist, even though a caller may need just one
        // of them.
        return photoDir.exists() && videoDir.exists() && audioDir.exists();
    }

    /**
     * The default branch cannot be reached with the three current constants.
     */
    public String getDirectoryPath(StorageDir type) {
        File dir;
        switch (type) {
            case SHOT:
                dir = photoDir;
                break;
            case REC:
                dir = videoDir;
                break;
            case AUDIO:
                dir = audioDir;
                break;
            default:
                return null;
        }
        return dir.getAbsolutePath();
    }

    /**
     * Results with any other request code are ignored, so the activity can pass every result
     * through. A cancelled pick or a missing Intent reports null. pickFile must have run first so
     * that pickListener is set.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 26) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri uri = data.getData();
                pickListener.onFilePicked(uri);
            } else {pickListener.onFilePicked(null);}
        }
    }

    /**
     * Each call replaces the stored listener, so only the most recent pick receives the result.
     * Request code 26 must match the check in onActivityResult.
     */
    public void pickFile(Activity activity, String mimeType, String[] mimeTypes, OnFilePickedListener listener) {
        pickListener = listener;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        activity.startActivityForResult(intent, 26);
    }

    /**
     * Any type other than SHOT or REC selects the audio folder. For example, saveFile("a.mp4",
     * REC, l) gives l the file videoDir/a.mp4, which is not created on disk.
     */
    public void saveFile(String fileName, StorageDir type, OnFileReadyListener listener) {
        File dir;
        if (type == StorageDir.SHOT) {
            dir = photoDir;
        } else if (type == StorageDir.REC) {
            dir = videoDir;
        } else {
            dir = audioDir;
        }

        // All three API branches behave the same. The listener is called only when every folder
        // exists; otherwise it is never called and the toast below is shown instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ensureDirectories()) {
                File tempFile = new File(dir, fileName);
                listener.onFileReady(tempFile);
                return;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ensureDirectories()) {
                File tempFile = new File(dir, fileName);
                listener.onFileReady(tempFile);
                return;
            }
        } else {
            if (ensureDirectories()) {
                File tempFile = new File(dir, fileName);
                listener.onFileReady(tempFile);
                return;
            }
        }
        Toast.makeText(context, context.getString(R.string.unable_create_dir), Toast.LENGTH_SHORT).show();
    }

    /**
     * The intent carries no extras, and the chosen tree Uri arrives only in the launcher's own
     * callback, not in onActivityResult.
     */
    public void requestDocumentTree(ActivityResultLauncher<Intent> launcher) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        launcher.launch(intent);
    }
}
