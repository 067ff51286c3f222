/*
 * Builds a settings screen as one RecyclerView list whose rows come from two parallel arrays in
 * onCreate. Each title is paired with a view-type code, and SettingsAdapter inflates a header,
 * clickable row, checkbox row or divider for it. Clicks and checkbox changes are dispatched on the
 * row's adapter position, so a row's index is what ties it to its action. Actions open
 * bottom-sheet or alert dialogs, launch intents, or start a MediaScanTask; several first check the
 * isRunning() flags of the recording classes and show a toast instead. Chosen settings are written
 * both to static fields on Leaf_main and to the "UserInfo" SharedPreferences opened in onCreate.
 */
package in.callelin.quanolin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import in.callelin.quanolin.services.ScreenShot;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

import pl.droidsonroids.gif.GifImageView;

/**
 * Activity that hosts the settings list. Its dialogs and the adapter's listeners all read and
 * write the prefs field, which is only assigned in onCreate, so none of them may run before
 * onCreate has finished.
 */
public class SettingActivity extends AppCompatActivity {

    Calendar calendar = Calendar.getInstance();
    /**
     * Read once, when the activity object is constructed. The greeting chosen by showGreeting
     * stays on that hour even if the screen stays open past an hour boundary or the header row is
     * rebound later.
     */
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    SharedPreferences prefs;
    RecyclerView recyclerView;
    /**
     * Holds only the most recently started scan. Clicking the rescan row again replaces this
     * reference without cancelling the previous task.
     */
    MediaScanTask scanTask;
    /**
     * Indexed by showGreeting: 0 for morning and the leftover hour, 1 afternoon, 2 evening, 3
     * night, 4 midnight. Reordering the entries changes which GIF goes with which greeting.
     */
    String[] gifUrls = {
            "https://app-content.example/snap/content/first.gif",
            "https://app-content.example/snap/content/second.gif",
            "https://app-content.example/snap/content/third.gif",
            "https://app-content.example/snap/content/fourth.gif",
            "https://app-content.example/snap/content/fifth.gif"
    };
    /**
     * Opened by a VIEW intent from the row at adapter position 14.
     */
    String translationUrl = "https://forms.example/translation";

    /**
     * Returns only the bare names of the entries directly inside rootPath, not their full paths
     * and not nested entries. File.listFiles returns null when the path is missing, is not a
     * directory or cannot be read, so in those cases the result is an empty list rather than null.
     * Callers must join each name back onto the folder path themselves.
     */
    public static ArrayList<String> listFileNames(String rootPath) {
        ArrayList<String> arrayList = new ArrayList<>();
        File[] listFiles = new File(rootPath).listFiles();
        if (listFiles != null) {
            for (File name : listFiles) {
                arrayList.add(name.getName());
            }
        }
        return arrayList;
    }

    /**
     * Picks a greeting string and a GIF from the hour captured at construction. The ranges are
     * half-open: 6-11 morning, 12-15 afternoon, 16-19 evening, 20-23 night and 0-4 midnight. Only
     * hour 5 falls through to the last branch; for example, hour = 5 fails every test and shows
     * niceday with the first GIF. Glide loads each URL asynchronously into the view and ties the
     * request to this activity.
     */
    private void showGreeting(TextView welcomeText, GifImageView gifView) {
        if (hour >= 6 && hour < 12) {
            welcomeText.setText(R.string.morning);
            Glide.with(this).load(gifUrls[0]).into(gifView);
        } else if (hour >= 12 && hour < 16) {
            welcomeText.setText(R.string.afternoon);
            Glide.with(this).load(gifUrls[1]).into(gifView);
        } else if (hour >= 16 && hour < 20) {
            welcomeText.setText(R.string.evening);
            Glide.with(this).load(gifUrls[2]).into(gifView);
        } else if (hour >= 20 && hour < 24) {
            welcomeText.setText(R.string.night);
            Glide.with(this).load(gifUrls[3]).into(gifView);
        } else if (hour >= 0 && hour < 5) {
            Glide.with(this).load(gifUrls[4]).into(gifView);
            welcomeText.setText(R.string.midnight);
        } else {
            welcomeText.setText(R.string.niceday);
            Glide.with(this).load(gifUrls[0]).into(gifView);
        }
    }

    /**
     * Informational dialog whose single button only dismisses it. The credits row uses it.
     */
    private void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Lists the two recording methods, with the entry at index Leaf_main.method pre-selected.
     * Picking an entry saves it immediately. There is no confirm button, and a single-choice list
     * does not close on its own, so the dialog stays open after a pick.
     */
    private void showRecordingMethodDialog() {
        CharSequence[] items = new CharSequence[]{getString(R.string.method), getString(R.string.method_2)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.recording_method));
        builder.setSingleChoiceItems(items, Leaf_main.method, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The toast prefix is the first word of R.string.saved, cut at its first space. If
                // that string had no space, indexOf would return -1 and substring would throw. For
                // example, a saved text of "X Y" with the second entry picked gives "X " followed
                // by that entry's label.
                Toast.makeText(getApplicationContext(), getString(R.string.saved).substring(0, getString(R.string.saved).indexOf(' ')) + " " + String.valueOf(items[which]), Toast.LENGTH_SHORT).show();
                // The selected index, not the label, is stored both in memory and under the
                // "method" key.
                Leaf_main.method = which;
                prefs.edit().putInt("method", Leaf_main.method).apply();
            }
        });
        builder.create().show();
    }

    /**
     * Bottom sheet from leaf_popup. button9 closes the sheet and opens a page link; button10 only
     * closes it.
     */
    private void showFacebookDialog() {
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(R.layout.leaf_popup);
        // Once the sheet is on screen, this forces the Material container (design_bottom_sheet) to
        // the fully expanded state so its content is not shown half-collapsed. The same listener
        // is used by the time and resize sheets.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
        dialog.show();
        Button cancel = dialog.findViewById(R.id.button10);
        dialog.findViewById(R.id.button9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Uri fb = Uri.parse("fb://page/0000000000000000/");
                Intent fbIntent = new Intent("android.intent.action.VIEW", fb);
                // The app-specific URI is sent only to the package set here. If no activity in
                // that package can handle it, startActivity throws ActivityNotFoundException and
                // the plain web address is opened by any VIEW handler instead.
                fbIntent.setPackage("com.facebook.katana");
                try {
                    startActivity(fbIntent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://social.example/app-page/")));
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Bottom sheet for Leaf_main.time, with a picker limited to 1..60. Changes go only into a
     * local copy until Save is pressed, so Cancel or dismissing the sheet leaves the stored value
     * untouched.
     */
    private void showTimeDialog() {
        // One-element array so the anonymous listeners below can update a value from inside, since
        // Java requires captured locals to be effectively final.
        final int[] defTime = {Leaf_main.time};
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(R.layout.leaf_time_dialog);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
        dialog.show();
        Button cancel = dialog.findViewById(R.id.button8);
        Button save = dialog.findViewById(R.id.saveBtn);
        NumberPicker numberPicker = dialog.findViewById(R.id.numberPicker);
        numberPicker.setMinValue(1);
        numberPicker.setMaxValue(60);
        // Wrapping lets the wheel scroll from 60 straight to 1 and back.
        numberPicker.setWrapSelectorWheel(true);
        // Seeds the wheel from the same value as defTime, so pressing Save without touching the
        // wheel re-saves the current time.
        numberPicker.setValue(Leaf_main.time);
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                defTime[0] = newVal;
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commits the pending value to Leaf_main.time and the "time" key before the sheet
                // closes.
                Leaf_main.time = defTime[0];
                prefs.edit().putInt("time", Leaf_main.time).apply();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Bottom sheet for the capture size and shape. A CardView preview is resized to the seek-bar
     * value in pixels and rounded to look square or round. The shape buttons save at once, but the
     * size is saved only when the finger leaves the seek bar.
     */
    private void showResizeDialog() {
        // Holds the latest previewed size between onProgressChanged and onStopTrackingTouch.
        final int[] defSize = {Leaf_main.size};
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(R.layout.leaf_resize_dialog);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
        dialog.show();
        final Button circle = dialog.findViewById(R.id.circleBtn);
        final Button square = dialog.findViewById(R.id.squareBtn);
        final CardView card = dialog.findViewById(R.id.resizeCard);
        final TextView size = dialog.findViewById(R.id.textView9);
        SeekBar seekBar = dialog.findViewById(R.id.seekBar2);
        // The size range is 0..1000 px. A stored Leaf_main.size above 1000 is shown with the bar
        // pinned at its maximum, while the label still prints the stored number.
        seekBar.setMax(1000);
        seekBar.setProgress(Leaf_main.size);
        size.setText(Leaf_main.size + "px");
        RelativeLayout.LayoutParams cardParams = new RelativeLayout.LayoutParams(Leaf_main.size, Leaf_main.size);
        // This corner-radius rule is shared with the shape buttons and the seek bar: square uses
        // 10% of the side and circle uses half. For a 200 px preview that is 20 px for square and
        // 100 px, a full circle, for round.
        card.setRadius(Leaf_main.isSquare ? Leaf_main.size * 0.1f : Leaf_main.size / 2.0f);
        card.setLayoutParams(cardParams);
        // The selected shape button gets a transparent background and white text. The other button
        // gets a white background with blue text.
        if (Leaf_main.isSquare) {
            square.setBackgroundColor(Color.TRANSPARENT);
            square.setTextColor(Color.WHITE);
            circle.setBackgroundColor(Color.WHITE);
            circle.setTextColor(Color.parseColor("#248CDC"));
        } else {
            circle.setBackgroundColor(Color.TRANSPARENT);
            circle.setTextColor(Color.WHITE);
            square.setBackgroundColor(Color.WHITE);
            square.setTextColor(Color.parseColor("#248CDC"));
        }
        square.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard makes a tap on the already-selected shape do nothing, so the pref is
                // not rewritten.
                if (!Leaf_main.isSquare) {
                    Leaf_main.isSquare = true;
                    prefs.edit().putBoolean("isSquare", true).apply();
                    square.setBackgroundColor(Color.TRANSPARENT);
                    square.setTextColor(Color.WHITE);
                    circle.setBackgroundColor(Color.WHITE);
                    circle.setTextColor(Color.parseColor("#248CDC"));
                    card.setRadius(Leaf_main.size * 0.1f);
                }
            }
        });
        circle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Leaf_main.isSquare) {
                    Leaf_main.isSquare = false;
                    prefs.edit().putBoolean("isSquare", false).apply();
                    circle.setBackgroundColor(Color.TRANSPARENT);
                    circle.setTextColor(Color.WHITE);
                    square.setBackgroundColor(Color.WHITE);
                    square.setTextColor(Color.parseColor("#248CDC"));
                    card.setRadius(Leaf_main.size / 2.0f);
                }
            }
        });
        // setProgress above runs before this listener is attached, so only later moves reach
        // onProgressChanged.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(progress, progress);
                card.setLayoutParams(params);
                size.setText(progress + "px");
                // Reads Leaf_main.isSquare again on every move, so switching shape first and
                // dragging afterwards keeps the matching radius.
                card.setRadius(Leaf_main.isSquare ? progress * 0.1f : progress / 2.0f);
                defSize[0] = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Saving here means one pref write per drag rather than one per progress step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Leaf_main.size = defSize[0];
                prefs.edit().putInt("size", Leaf_main.size).apply();
                // Uses the same first-word prefix as the method toast. Dropping the bar at 300
                // gives the prefix, then "300px ", then the size string.
                Toast.makeText(SettingActivity.this, SettingActivity.this.getString(R.string.saved).substring(0, SettingActivity.this.getString(R.string.saved).indexOf(' ')) + " " + defSize[0] + "px " + SettingActivity.this.getString(R.string.size), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Converts one Unicode code point to a String. Character.toChars yields two chars, a surrogate
     * pair, for points above 0xFFFF such as 128591, and one char for smaller ones such as 11088.
     * An invalid code point makes toChars throw IllegalArgumentException.
     */
    public String codePointToString(int codePoint) {
        return new String(Character.toChars(codePoint));
    }

    /**
     * Builds the list rows. Nothing is persisted here; only the prefs handle is opened for the
     * dialogs and listeners to use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Requires a theme that provides a support action bar, since getSupportActionBar() returns
        // null otherwise and hide() would then throw.
        getSupportActionBar().hide();
        // Keys written in this activity: method, time, size,
        // isSquare, isDark, isEnabled, isStopped and isMutted.
        prefs = getSharedPreferences("UserInfo", MODE_PRIVATE);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ArrayList<SettingItem> list = new ArrayList<>();
        // The order matters: each index here is the adapter position that the switch statements in
        // onBindViewHolder use. For example, index 2 is the resize row and 12 the rating row, so
        // inserting a row shifts every later action.
        String[] items = new String[]{
                "A",
                getResources().getString(R.string.settings),
                getResources().getString(R.string.resize),
                getResources().getString(R.string.rescan_gallery),
                getResources().getString(R.string.recording_method),
                getResources().getString(R.string.set_time_snap_burst),
                "Dark Theme",
                getResources().getString(R.string.enable_notification_beta),
                getResources().getString(R.string.hide_button_while_recording_beta),
                getResources().getString(R.string.mute_audio_beta),
                getResources().getString(R.string.options),
                getResources().getString(R.string.share_this_app),
                getResources().getString(R.string.rate_this_app),
                getResources().getString(R.string.send_feedback),
                getResources().getString(R.string.translate),
                getResources().getString(R.string.tutorial),
                getResources().getString(R.string.about),
                getResources().getString(R.string.like_on_facebook),
                getResources().getString(R.string.credits)
        };
        // 0 = header, 1 = clickable item, 2 = checkbox item, 3 = section divider
        int[] types = {0, 3, 1, 1, 1, 1, 2, 2, 2, 2, 3, 1, 1, 1, 1, 1, 3, 1, 1};
        // Pairs items[i] with types[i]. Both arrays hold 19 entries; types must be at least as
        // long as items, or this loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < items.length; i++) {
            list.add(new SettingItem(items[i], types[i]));
        }
        SettingsAdapter adapter = new SettingsAdapter(list, this);
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(false);
        // The row count stays at 19 after this point; later refreshes only rebind the existing
        // rows.
        recyclerView.setHasFixedSize(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling with interrupt stops a running scan. Under AsyncTask rules, a cancelled task
        // calls onCancelled instead of onPostExecute, so this task shows no toast after the screen
        // closes.
        if (scanTask != null) {
            scanTask.cancel(true);
            scanTask = null;
        }
    }

    /**
     * Adapter over the fixed SettingItem list. The view type is the item's type code, and every
     * action is keyed on adapter position rather than on title.
     */
    private class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<SettingItem> items;

        SettingsAdapter(ArrayList<SettingItem> list, Activity activity) {
            items = list;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getType();
        }

        /**
         * Maps each type code to its layout. A code outside 0..3 yields null, so a new type code
         * needs its own branch here and in onBindViewHolder.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                return new HeaderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.nav_header, parent, false));
            }
            if (viewType == 1) {
                return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.nav_item, parent, false));
            }
            if (viewType == 2) {
                return new CheckHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.nav_item_check, parent, false));
            }
            if (viewType != 3) {
                return null;
            }
            return new TextHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.nav_divider, parent, false));
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            // Uses getAdapterPosition() instead of the position parameter. The click listeners
            // call it again when fired, so they act on the holder's position at that moment rather
            // than the one seen at bind.
            SettingItem item = items.get(holder.getAdapterPosition());
            int type = item.getType();
            if (type == 0) {
                HeaderHolder header = (HeaderHolder) holder;
                showGreeting(header.welcomeText, header.gifView);
            } else if (type == 1) {
                ItemHolder itemHolder = (ItemHolder) holder;
                itemHolder.title.setText(item.getTitle());
                // A fresh listener is set on each bind, replacing the one left from the holder's
                // previous row.
                itemHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String message = null;
                        // Cases match indices in the items array from onCreate. Clickable rows
                        // without a case, such as position 16, do nothing.
                        switch (holder.getAdapterPosition()) {
                            case 2:
                                // Resize is refused while any capture class reports running, and
                                // the first matching check picks the message. For example, with
                                // ScreenShot and Leaf_screenrecord both running, the screenshot
                                // message is shown.
                                if (ScreenShot.isRunning()) {
                                    message = getString(R.string.please_stop_screenshot);
                                } else if (Leaf_screenrecord.isRunning()) {
                                    message = getString(R.string.please_stop_screenrecord);
                                } else if (Leaf_finalshotrecord.isRunning() || Leaf_snapburst.isRunning()) {
                                    message = getString(R.string.please_stop_screenshot);
                                } else {
                                    showResizeDialog();
                                    return;
                                }
                                Toast.makeText(SettingActivity.this, message, Toast.LENGTH_SHORT).show();
                                return;
                            // Each click starts a new background scan and keeps only the newest
                            // one in scanTask.
                            case 3:
                                scanTask = new MediaScanTask(SettingActivity.this);
                                scanTask.execute(new String[0]);
                                return;
                            // Only the two recorders block changing the method; ScreenShot and
                            // Leaf_snapburst running do not.
                            case 4:
                                if (Leaf_screenrecord.isRunning()) {
                                    message = getString(R.string.please_stop_screenrecord);
                                } else if (Leaf_finalshotrecord.isRunning()) {
                                    message = getString(R.string.please_stop_screenshot);
                                } else {
                                    showRecordingMethodDialog();
                                    return;
                                }
                                Toast.makeText(SettingActivity.this, message, Toast.LENGTH_SHORT).show();
                                return;
                            // Only Leaf_snapburst blocks changing the time.
                            case 5:
                                if (Leaf_snapburst.isRunning()) {
                                    message = getString(R.string.please_stop_screenshot);
                                    Toast.makeText(SettingActivity.this, message, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                showTimeDialog();
                                return;
                            // The share text is the sub_message string, a space, then the store
                            // link, offered through a chooser.
                            case 11:
                                Intent share = new Intent("android.intent.action.SEND");
                                share.setType("text/plain");
                                share.putExtra("android.intent.extra.SUBJECT", getString(R.string.sub_head));
                                share.putExtra("android.intent.extra.TEXT", getString(R.string.sub_message) + " https://play.google.com/store/apps/details?id=in.callelin.quanolin&hl=en");
                                startActivity(Intent.createChooser(share, getString(R.string.share_via)));
                                return;
                            // Tries the store app first by its package. When that package is
                            // absent, the same link is opened by any VIEW handler.
                            case 12:
                                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=in.callelin.quanolin&hl=en");
                                Intent rating = new Intent("android.intent.action.VIEW", uri);
                                rating.setPackage("com.android.vending");
                                try {
                                    startActivity(rating);
                                    return;
                                } catch (ActivityNotFoundException e) {
                                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=in.callelin.quanolin&hl=en")));
                                    return;
                                }
                            // SENDTO with a bare mailto: URI limits the chooser to mail apps. The
                            // recipient goes in EXTRA_EMAIL as a String array, as that extra
                            // requires.
                            case 13:
                                Intent intent = new Intent("android.intent.action.SENDTO");
                                intent.setData(Uri.parse("mailto:"));
                                intent.putExtra("android.intent.extra.EMAIL", new String[]{"feedback@app-mail.example"});
                                intent.putExtra("android.intent.extra.SUBJECT", "QuanoLin");
                                startActivity(Intent.createChooser(intent, getResources().getString(R.string.send_feedback)));
                                return;
                            case 14:
                                startActivity(new Intent("android.intent.action.VIEW", Uri.parse(translationUrl)));
                                return;
                            // This app-scheme URI has no web fallback; without a handler, the user
                            // only sees a toast.
                            case 15:
                                try {
                                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("vnd.youtube://tutorialVideo")));
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(SettingActivity.this, "Please install youtube app", Toast.LENGTH_SHORT).show();
                                }
                                return;
                            case 17:
                                showFacebookDialog();
                                return;
                            case 18:
                                // Builds the credits text from four symbols made by
                                // codePointToString and fixed lines, grouped under an icons
                                // heading and a translation heading, then shows it through
                                // showAlert.
                                String person = codePointToString(128591);
                                String diamond = codePointToString(128313);
                                String star = codePointToString(11088);
                                String heart = codePointToString(10084);
                                StringBuilder str = new StringBuilder();
                                str.append(star);
                                str.append(" Icons made by Freepik from www.flaticon.com \n");
                                String creditMsg = star + " Icons made by Roundicons from www.flaticon.com \n" + star + " Icons made by Google from www.flaticon.com \n" + "\n";
                                String translationHelper = star + " French Translation by Alex Morel\n" + star + " Arabic Translation by  Omar Haddad and Lina Farouk\n" + star + " Dutch Translation by Pieter Jansen\n";
                                String madeWith = "\n\n" + heart + " App designed and developed by Jordan Reyes";
                                showAlert(person + " Credits", diamond + " Icons:-\n" + str.toString() + creditMsg + diamond + " Translation:-\n" + translationHelper + madeWith);
                                return;
                            default:
                                return;
                        }
                    }
                });
            } else if (type == 2) {
                CheckHolder checkHolder = (CheckHolder) holder;
                checkHolder.label.setText(item.getTitle());
                // The initial check state comes from the Leaf_main flags, not from prefs, so each
                // box shows whatever those fields hold at bind time.
                switch (holder.getAdapterPosition()) {
                    case 6:
                        checkHolder.checkBox.setChecked(Leaf_main.isDarkMode);
                        break;
                    case 7:
                        checkHolder.checkBox.setChecked(Leaf_main.isEnabled);
                        break;
                    case 8:
                        checkHolder.checkBox.setChecked(Leaf_main.hideButton);
                        break;
                    case 9:
                        checkHolder.checkBox.setChecked(Leaf_main.isMuted);
                        break;
                }
                // Pref keys differ from the field names: isDarkMode is stored as "isDark",
                // hideButton as "isStopped" and isMuted as "isMutted".
                checkHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        switch (holder.getAdapterPosition()) {
                            // Sets the app-wide night mode through AppCompatDelegate, which
                            // applies to this and other AppCompat activities, not just this
                            // screen.
                            case 6:
                                if (isChecked) {
                                    Leaf_main.isDarkMode = true;
                                    prefs.edit().putBoolean("isDark", isChecked).apply();
                                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                                } else {
                                    Leaf_main.isDarkMode = false;
                                    prefs.edit().putBoolean("isDark", isChecked).apply();
                                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                                }
                                break;
                            // Turning the notification flag on shows an explanatory toast; turning
                            // it off is silent.
                            case 7:
                                if (isChecked) {
                                    Leaf_main.isEnabled = true;
                                    prefs.edit().putBoolean("isEnabled", isChecked).apply();
                                    Toast.makeText(SettingActivity.this, R.string.enablenotify, Toast.LENGTH_LONG).show();
                                } else {
                                    Leaf_main.isEnabled = false;
                                    prefs.edit().putBoolean("isEnabled", isChecked).apply();
                                }
                                break;
                            case 8:
                                // While either recorder runs, the row-8 setting and its pref stay
                                // unchanged and only the toast is shown.
                                if (Leaf_screenrecord.isRunning() || Leaf_finalshotrecord.isRunning()) {
                                    Toast.makeText(SettingActivity.this, getString(R.string.please_stop_screenrecord), Toast.LENGTH_LONG).show();
                                } else if (isChecked) {
                                    Leaf_main.hideButton = true;
                                    prefs.edit().putBoolean("isStopped", isChecked).apply();
                                    Toast.makeText(SettingActivity.this, R.string.hiderec, Toast.LENGTH_LONG).show();
                                } else {
                                    Leaf_main.hideButton = false;
                                    prefs.edit().putBoolean("isStopped", isChecked).apply();
                                }
                                break;
                            // Same guard as row 8: while recording, the mute flag and its pref
                            // keep their old values.
                            case 9:
                                if (Leaf_screenrecord.isRunning() || Leaf_finalshotrecord.isRunning()) {
                                    Toast.makeText(SettingActivity.this, getString(R.string.please_stop_screenrecord), Toast.LENGTH_LONG).show();
                                } else if (isChecked) {
                                    Leaf_main.isMuted = true;
                                    prefs.edit().putBoolean("isMutted", isChecked).apply();
                                    Toast.makeText(SettingActivity.this, R.string.mute, Toast.LENGTH_LONG).show();
                                } else {
                                    Leaf_main.isMuted = false;
                                    prefs.edit().putBoolean("isMutted", isChecked).apply();
                                }
                                break;
                        }
                        // Posting defers the full rebind until after this callback returns. The
                        // rebind resets every checkbox from the Leaf_main flags, so a change
                        // refused in row 8 or 9 goes back to the stored state.
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                    }
                });
            } else if (type == 3) {
                ((TextHolder) holder).label.setText(item.getTitle());
            }
        }

        /**
         * Holder for type 0. Both views are filled by showGreeting, not from the item title.
         */
        private class HeaderHolder extends RecyclerView.ViewHolder {
            GifImageView gifView;
            TextView welcomeText;

            HeaderHolder(View view) {
                super(view);
                gifView = view.findViewById(R.id.back);
                welcomeText = view.findViewById(R.id.welcomeMsg);
            }
        }

        /**
         * Holder for type 1. The click listener sits on the whole container, not just the title.
         */
        private class ItemHolder extends RecyclerView.ViewHolder {
            ConstraintLayout container;
            TextView title;

            ItemHolder(View view) {
                super(view);
                title = view.findViewById(R.id.textView22);
                container = view.findViewById(R.id.constraint);
            }
        }

        /**
         * Holder for type 2; the box is both set and listened to in onBindViewHolder.
         */
        private class CheckHolder extends RecyclerView.ViewHolder {
            CheckBox checkBox;
            TextView label;

            CheckHolder(View view) {
                super(view);
                label = view.findViewById(R.id.textView21);
                checkBox = view.findViewById(R.id.checkBox);
            }
        }

        /**
         * Holder for type 3 divider rows, which only show their title.
         */
        private class TextHolder extends RecyclerView.ViewHolder {
            TextView label;

            TextHolder(View view) {
                super(view);
                label = view.findViewById(R.id.textView10);
            }
        }
    }

    /**
     * Title and type never change after construction. The header row's title is never displayed,
     * because its text comes from showGreeting.
     */
    public class SettingItem {
        private String title;
        private int type;

        SettingItem(String title, int type) {
            this.title = title;
            this.type = type;
        }

        String getTitle() {
            return title;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * A static nested class holding only a weak reference, so the pending task has no strong link
     * to the activity and does not keep a destroyed screen in memory.
     */
    private static class MediaScanTask extends AsyncTask<String, Void, Boolean> {
        private WeakReference<SettingActivity> activityRef;

        MediaScanTask(SettingActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Queues a media-scanner request for every file directly inside the screenshot folder,
         * then the recording folder. onPostExecute does not read the returned value.
         */
        @Override
        protected Boolean doInBackground(String... strings) {
            SettingActivity activity = activityRef.get();
            // A task queued behind others may start after the activity is gone.
            if (activity == null) return false;
            // Each folder path is the external-storage root plus a resource string. The same
            // concatenation is repeated per file below, so the string must end with a separator
            // for an appended file name to land inside the folder.
            File shotDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + activity.getString(R.string.shot_directory));
            File recDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + activity.getString(R.string.rec_directory));
            if (shotDir.exists()) {
                // String.valueOf on a File gives its path, which listFileNames opens again.
                ArrayList<String> listNames = listFileNames(String.valueOf(shotDir));
                if (listNames != null && listNames.size() != 0) {
                    for (int i = 0; i < listNames.size(); i++) {
                        // scanFile submits the path and returns without waiting. The empty
                        // callback means individual scan results are ignored.
                        MediaScannerConnection.scanFile(activity, new String[]{Environment.getExternalStorageDirectory().getAbsolutePath() + activity.getString(R.string.shot_directory) + listNames.get(i)}, null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String s, Uri uri) {
                            }
                        });
                    }
                }
            }
            // A missing recording folder skips this block, and an empty or unreadable one ends the
            // task early. Both cases reach onPostExecute the same way.
            if (recDir.exists()) {
                ArrayList<String> listNames = listFileNames(String.valueOf(recDir));
                if (listNames == null || listNames.size() == 0) {
                    return false;
                }
                for (int i = 0; i < listNames.size(); i++) {
                    MediaScannerConnection.scanFile(activity, new String[]{Environment.getExternalStorageDirectory().getAbsolutePath() + activity.getString(R.string.rec_directory) + listNames.get(i)}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String s, Uri uri) {
                        }
                    });
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Only the latest task is cancelled at onDestroy, so an earlier one can end after the
            // activity is gone.
            SettingActivity activity = activityRef.get();
            if (activity == null) return;
            // Shows the same toast whatever doInBackground returned, once the background step has
            // finished submitting its requests.
            Toast.makeText(activity, "Scanning completed!", Toast.LENGTH_SHORT).show();
        }
    }
}
