/*
 * A full-screen bottom sheet that pages horizontally through a list of media items (photo, video
 * or audio) and acts on the item currently shown. The caller assigns the public fields mediaList
 * and selectedIndex before the view is built. A scroll listener moves selectedIndex when the pager
 * settles, and every action reads mediaList.get(selectedIndex): play, share, trim, delete, and
 * rename (by tapping the title). The list object is shared with the inner adapter, so a rename
 * that edits an item in place shows up in both. A confirmed delete notifies the registered
 * MediaDeletedListener and closes the sheet.
 */
package in.callelin.quanolin;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import app.capture.home.AudioSheetFragment;
import app.quanolin.DialogUtils;
import app.quanolin.MediaStorage;
import ads.AdLoader;

/**
 * Implements View.OnClickListener so that the four header buttons and the title share one
 * listener, which dispatches by view id.
 */
public class MediaBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Index into mediaList of the item on screen. It must be in range when the view is built,
     * because setupViews reads that entry with no bounds check.
     */
    public int selectedIndex;

    /**
     * Raw list whose elements are cast to MediaFragment.MediaItem wherever they are read. If it is
     * still null when the view is built, the sheet dismisses itself.
     */
    public ArrayList mediaList;

    private RecyclerView recyclerView;

    private ImageButton deleteButton;

    private ImageButton shareButton;

    private ImageButton trimButton;

    private ImageButton playButton;

    private TextView titleText;

    private TextView subtitleText;

    private FrameLayout adContainer;

    private MediaStorage mediaStorage;

    private MediaAdapter adapter;

    /**
     * Called only after a file is actually deleted. It is called without a null check, so it must
     * be set before a delete is confirmed.
     */
    private MediaDeletedListener deletedListener;

    /**
     * Makes the horizontal list settle on exactly one item per page; findSnapView is later used to
     * read which item that is.
     */
    private PagerSnapHelper pagerSnapHelper;

    private AdLoader adLoader;

    /**
     * The status bar is turned black for as long as the sheet exists; onDestroy puts the app color back.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style has to be set in onCreate, before onCreateDialog builds the dialog, for the
        // theme to apply to it.
        setStyle(STYLE_NO_FRAME, R.style.MediaBottomStyle);

        if (getActivity() != null) {
            getActivity().getWindow().setStatusBarColor(Color.BLACK);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.sheet_media, container, false);

        recyclerView = rootView.findViewById(R.id.recyclerView);

        deleteButton = rootView.findViewById(R.id.deleteBtn);

        shareButton = rootView.findViewById(R.id.shareBtn);

        trimButton = rootView.findViewById(R.id.trimBtn);

        playButton = rootView.findViewById(R.id.playBtn);

        titleText = rootView.findViewById(R.id.titleText);

        subtitleText = rootView.findViewById(R.id.subTitleText);

        adContainer = rootView.findViewById(R.id.ad_container);

        pagerSnapHelper = new PagerSnapHelper();

        // The adapter keeps this same list reference, so mediaList must already be assigned here;
        // otherwise setupViews dismisses the sheet.
        adapter = new MediaAdapter(mediaList, getActivity());

        mediaStorage = new MediaStorage(getActivity());

        adLoader = new AdLoader(getActivity(), "ca-app-pub-0000000000000000/0000000000");

        // Runs only after every view field above has been looked up, since it attaches listeners
        // to them and fills them in.
        setupViews();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Restore the app's status bar color that was changed to black for the sheet
        if (getActivity() != null) {
            getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    public void setDeletedListener(MediaDeletedListener deletedListener) {
        this.deletedListener = deletedListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The cast holds because BottomSheetDialogFragment creates a BottomSheetDialog.
        final BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        dialog.setOnShowListener(shownDialog -> {
            // The sheet takes the screen's height, upright and turned; the pager fills what the rest leaves.
            // The layout is asked for before the state is set, so the sheet settles at its new height.
            FrameLayout sheet = dialog.findViewById(R.id.design_bottom_sheet);
            sheet.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            sheet.requestLayout();
            BottomSheetBehavior behaviour = BottomSheetBehavior.from(sheet);

            // With collapsed skipped, dragging the expanded sheet down hides it instead of
            // stopping at the peek height.
            behaviour.setSkipCollapsed(true);
            behaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        return dialog;
    }

    @Override
    public void onClick(View view) {

        // Ids are compared rather than view references; the title's id opens the rename dialog.
        if (view.getId() == trimButton.getId()) {
            trimMedia();
        } else if (view.getId() == shareButton.getId()) {
            shareMedia();
        } else if (view.getId() == deleteButton.getId()) {
            showDeleteDialog();
        } else if (view.getId() == playButton.getId()) {
            playMedia();
        } else if (view.getId() == titleText.getId()) {
            showRenameDialog();
        }
    }

    private void loadAd() {
        adLoader.load(adContainer);
    }

    private void playMedia() {

        // A file that no longer exists on disk makes this return silently. Audio opens a player
        // sheet; photos and videos open PlayActivity with an is_photo flag.
        MediaFragment.MediaItem mediaItem = (MediaFragment.MediaItem) mediaList.get(selectedIndex);

        File file = new File(mediaItem.getPath());

        if (!file.exists()) {
            return;
        }

        if (mediaItem.getType() == MediaFragment.MediaType.AUDIO) {

            Bundle bundle = new Bundle();
            bundle.putString("title", mediaItem.getName());
            bundle.putString("url", mediaItem.getPath());
            bundle.putString("duration", mediaItem.getDuration());

            AudioSheetFragment fragment = AudioSheetFragment.newInstance();
            fragment.setArguments(bundle);
            // Shown on the parent fragment manager, so the audio sheet sits beside this sheet
            // rather than inside it.
            fragment.show(getParentFragmentManager(), "audio");

        } else {

            Intent intent = new Intent(getActivity(), PlayActivity.class);
            intent.putExtra("path", mediaItem.getPath());
            intent.putExtra("is_photo", mediaItem.getType() == MediaFragment.MediaType.PHOTO);

            startActivity(intent);
        }
    }

    private void shareMedia() {

        if (getActivity() == null) {
            return;
        }

        MediaFragment.MediaItem mediaItem = (MediaFragment.MediaItem) mediaList.get(selectedIndex);

        // MIME type by item type: PHOTO gives image/png, AUDIO gives audio/mpeg, and any other
        // type falls through to video/mp4.
        String type = mediaItem.getType() == MediaFragment.MediaType.PHOTO ? "image/png" :
                mediaItem.getType() == MediaFragment.MediaType.AUDIO ? "audio/mpeg" : "video/mp4";

        // The authority must match a FileProvider declared for the app, and the file must lie
        // under its configured paths; otherwise getUriForFile throws IllegalArgumentException.
        Uri file = FileProvider.getUriForFile(getActivity(), "in.callelin.quanolin.fileProvider",
                new File(mediaItem.getPath()));

        new ShareCompat.IntentBuilder(getActivity())
                .setType(type)
                .addStream(file)
                .setChooserTitle(getString(R.string.share_via))
                .startChooser();

    }

    private void setupViews() {

        // The ad load and click listeners come before the null check, so they are set up even when
        // the sheet dismisses at once.
        loadAd();

        trimButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        titleText.setOnClickListener(this);

        if (mediaList == null) {
            dismiss();
            return;
        }

        titleText.setText(String.format("%s", ((MediaFragment.MediaItem) mediaList.get(selectedIndex)).getName()));
        // Subtitle reads as size, a bullet, then date, for example "2 MB • today".
        subtitleText.setText(((MediaFragment.MediaItem) mediaList.get(selectedIndex)).getSize() + " \u2022 " +
                ((MediaFragment.MediaItem) mediaList.get(selectedIndex)).getDate());

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(false);

        pagerSnapHelper.attachToRecyclerView(recyclerView);

        // Opens the pager on the item the caller chose rather than on item 0.
        Objects.requireNonNull(recyclerView.getLayoutManager())
                .scrollToPosition(selectedIndex);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Acting only at idle updates the header once per settled swipe. For example, a
                // swipe from item 0 passes through dragging and settling; at idle the snap view is
                // item 1, so selectedIndex becomes 1 and the header shows item 1.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                    if (recyclerView.getLayoutManager() == null) {
                        return;
                    }

                    // Track the item the pager snapped to
                    selectedIndex = recyclerView.getLayoutManager()
                            .getPosition(
                                    Objects.requireNonNull(pagerSnapHelper.findSnapView(recyclerView.getLayoutManager()))
                            );

                    titleText.setText(String.format("%s", ((MediaFragment.MediaItem) mediaList.get(selectedIndex)).getName()));
                    subtitleText.setText(((MediaFragment.MediaItem) mediaList.get(selectedIndex)).getSize() + " \u2022 " +
                            ((MediaFragment.MediaItem) mediaList.get(selectedIndex)).getDate());
                }
            }
        });
    }

    private void trimMedia() {

        // Passes the path, the item's type and is_gallery false to TrimActivity.
        MediaFragment.MediaItem mediaItem = (MediaFragment.MediaItem) mediaList.get(selectedIndex);

        Intent intent = new Intent(getActivity(), TrimActivity.class);
        intent.putExtra("file", mediaItem.getPath());
        intent.putExtra("type", mediaItem.getType());
        intent.putExtra("is_gallery", false);

        startActivity(intent);
    }

    private void showDeleteDialog() {

        if (getActivity() == null) {
            return;
        }

        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(getActivity(), R.style.AlertStyle);

        builder.setTitle(getString(R.string.delete));
        builder.setMessage(getString(R.string.sure_delete));

        builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The item is read when the user confirms, using whatever selectedIndex is current
                // at that moment. If the file is missing or delete returns false, only the alert
                // closes; the sheet stays open and the listener is not called.
                MediaFragment.MediaItem mediaItem = (MediaFragment.MediaItem) mediaList.get(selectedIndex);

                File file = new File(mediaItem.getPath());

                if (file.exists()) {
                    if (file.delete()) {
                        deletedListener.onMediaDeleted();
                        dismiss();
                    }
                }
                dialog.dismiss();
            }
        });

        // A null listener means Cancel just closes the alert.
        builder.setNegativeButton(getString(R.string.cancel), null);

        builder.show();
    }

    private void showRenameDialog() {

        if (getActivity() == null) {
            return;
        }

        // The dialog is inflated from dialog_edit, and the title, field and buttons below are
        // looked up by id inside it.
        final Dialog dialog = DialogUtils.getInstance()
                .createDialog(getActivity(), true, R.layout.dialog_edit);

        TextView title = dialog.findViewById(R.id.titleText);
        EditText editText = dialog.findViewById(R.id.editText);
        Button saveButton = dialog.findViewById(R.id.saveBtn);
        ImageButton closeButton = dialog.findViewById(R.id.imageButton);

        title.setText(getString(R.string.rename));
        editText.setHint(getString(R.string.type_new_name));
        saveButton.setText(getString(R.string.rename));

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drop spaces, path separators and dots so the input is a plain file name
                String name = editText.getText().toString()
                        .replaceAll(" ", "")
                        .replaceAll("/", "")
                        .replaceAll("\\\\", "")
                        .replaceAll("\\.", "")
                        .trim();

                if (name.length() == 0) {
                    Toast.makeText(getActivity(), getString(R.string.please_proper_name), Toast.LENGTH_SHORT).show();
                    return;
                }

                MediaFragment.MediaItem mediaItem = (MediaFragment.MediaItem) mediaList.get(selectedIndex);

                // The new file goes into the storage directory for the item's type (PHOTO to SHOT,
                // VIDEO to REC, anything else to AUDIO) with a fixed extension. For example, a
                // video renamed "trip" becomes trip.mp4 in the REC directory.
                MediaStorage.StorageDir dir = mediaItem.getType() == MediaFragment.MediaType.PHOTO ? MediaStorage.StorageDir.SHOT :
                        mediaItem.getType() == MediaFragment.MediaType.VIDEO ? MediaStorage.StorageDir.REC : MediaStorage.StorageDir.AUDIO;

                String extension = mediaItem.getType() == MediaFragment.MediaType.PHOTO ? ".png" :
                        mediaItem.getType() == MediaFragment.MediaType.VIDEO ? ".mp4" : ".mp3";

                File newFile = new File(mediaStorage.getDirectoryPath(dir),
                        name + extension);

                // Returning before dialog.dismiss keeps the dialog open so another name can be
                // typed; the empty-name case above works the same way.
                if (newFile.exists()) {
                    Toast.makeText(getActivity(), getString(R.string.name_already_exists), Toast.LENGTH_SHORT).show();
                    return;
                }

                File file = new File(mediaItem.getPath());

                // renameTo reports failure by returning false rather than throwing; the item is
                // only changed when it succeeds.
                boolean success = file.renameTo(newFile);

                if (success) {

                    // The item is edited in place, and because the adapter holds the same list,
                    // notifyItemChanged rebinds that page from the new path. The stored name
                    // includes the extension, since it comes from newFile.getName().
                    mediaItem.setPath(String.valueOf(newFile));
                    mediaItem.setName(newFile.getName());

                    adapter.notifyItemChanged(selectedIndex);

                    titleText.setText(mediaItem.getName());

                    Toast.makeText(getActivity(), getString(R.string.renamed_success), Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

                // Reached after both success and rename failure, but not after the validation
                // toasts above.
                dialog.dismiss();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Takes no arguments; the caller sets mediaList, selectedIndex and the deleted listener
     * directly on the returned instance before showing it.
     */
    public static MediaBottomSheet newInstance() {
        return new MediaBottomSheet();
    }

    public interface MediaDeletedListener {
        void onMediaDeleted();
    }

    /**
     * An inner, non-static class, so its holders can call the sheet's playMedia and
     * getParentFragmentManager.
     */
    public class MediaAdapter extends RecyclerView.Adapter {

        private final ArrayList items;

        private final Activity activity;

        private int position;

        public MediaAdapter(ArrayList items, Activity activity) {

            this.items = items;
            this.activity = activity;

        }

        private class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private final ImageView playButton;

            private final ImageView thumbnail;

            private final ProgressBar progressBar;

            private final TextView durationText;

            private final ImageView audioPlayButton;

            private final CardView audioLayout;

            private final TextView timeText;

            /**
             * Taps on the thumbnail and on the audio play button are handled by this holder; the
             * video play overlay is loaded once with Glide from a drawable resource.
             */
            MediaViewHolder(View itemView) {

                super(itemView);

                playButton = itemView.findViewById(R.id.playBtn);
                thumbnail = itemView.findViewById(R.id.imageView);
                progressBar = itemView.findViewById(R.id.progressBar);
                durationText = itemView.findViewById(R.id.vidTimeText);
                audioPlayButton = itemView.findViewById(R.id.mp3PlayBtn);
                audioLayout = itemView.findViewById(R.id.mp3Layout);
                timeText = itemView.findViewById(R.id.timeText);

                audioPlayButton.setOnClickListener(this);
                thumbnail.setOnClickListener(this);

                Glide
                        .with(activity)
                        .load(AppCompatResources.getDrawable(activity, R.drawable.play))
                        .into(playButton);

            }

            @Override
            public void onClick(View view) {
                // Tapping the thumbnail calls the sheet's playMedia, which uses selectedIndex
                // rather than this position. The audio button uses the item at this holder's own
                // position.
                int position = getBindingAdapterPosition();
                MediaFragment.MediaItem mediaItem = (MediaFragment.MediaItem) items.get(position);

                if (view.getId() == thumbnail.getId()) {

                    playMedia();

                } else if (view.getId() == audioPlayButton.getId()) {

                    Bundle bundle = new Bundle();
                    bundle.putString("title", mediaItem.getName());
                    bundle.putString("url", mediaItem.getPath());
                    bundle.putString("duration", mediaItem.getDuration());

                    AudioSheetFragment fragment = AudioSheetFragment.newInstance();
                    fragment.setArguments(bundle);
                    fragment.show(MediaBottomSheet.this.getParentFragmentManager(), "audio");
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Returning the position makes every position its own view type, so RecyclerView never
         * rebinds a holder created for one position to a different one.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // The item is looked up through the holder's binding position rather than the position
            // parameter.
            MediaFragment.MediaItem currentItem = (MediaFragment.MediaItem) items.get(holder.getBindingAdapterPosition());

            final MediaViewHolder viewHolder = (MediaViewHolder) holder;

            this.position = holder.getBindingAdapterPosition();

            // Only videos show the play overlay and duration; for every other type both are
            // hidden.
            if (currentItem.getType() == MediaFragment.MediaType.VIDEO) {
                viewHolder.playButton.setVisibility(View.VISIBLE);
                viewHolder.durationText.setText(currentItem.getDuration());
                viewHolder.durationText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.playButton.setVisibility(View.GONE);
                viewHolder.durationText.setVisibility(View.GONE);
            }

            // Audio shows the audio card with its duration and clears the thumbnail, and the
            // progress bar is left as it is. Photos and videos load the file path into the
            // thumbnail through Glide.
            if (currentItem.getType() == MediaFragment.MediaType.AUDIO) {
                viewHolder.timeText.setText(currentItem.getDuration());
                viewHolder.audioLayout.setVisibility(View.VISIBLE);
                viewHolder.thumbnail.setImageURI(null);
            } else {
                viewHolder.audioLayout.setVisibility(View.GONE);

                // Hide the progress bar once the thumbnail has loaded or failed
                Glide
                        .with(activity)
                        .load(currentItem.getPath())
                        .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target,
                                                 DataSource dataSource, boolean isFirstResource) {
                                    viewHolder.progressBar.setVisibility(View.GONE);
                                    // Returning false lets Glide go on and set the image, or its
                                    // error handling, on the target; the listener only hides the
                                    // progress bar.
                                    return false;
                                }

                                @Override
                                public boolean onLoadFailed(GlideException e, Object model,
                                                 Target<Drawable> target, boolean isFirstResource) {
                                    viewHolder.progressBar.setVisibility(View.GONE);
                                    return false;
                                }
                        })
                        .into(viewHolder.thumbnail);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Inflated against the parent for its layout params but not attached; RecyclerView
            // attaches the view itself.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_media_preview, parent, false);

            return new MediaViewHolder(itemView);
        }

    }
}
