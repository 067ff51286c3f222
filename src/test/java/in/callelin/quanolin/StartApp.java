/*
 * Runs the app's launcher screen, or a named one, inside Robolectric and saves what it drew along
 * with a text outline of its views, so a screen can be inspected without a device. The server rule
 * wraps the whole run. The activity is set up, then the main looper is pumped for a while. After
 * that the decor view is drawn into a bitmap and walked recursively by dump. Both output files are
 * named after the activity class.
 */
package in.callelin.quanolin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import app.quanolin.LocalServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the local server, lets Robolectric create the application,
 * launches MainActivity by its launcher intent (or -Dactivity=Name) and writes the window as a
 * PNG and its view tree under target/start/. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * As a JUnit rule, the server wraps the start method, so it is already running when the
     * activity is created.
     */
    @Rule
    public final LocalServerRule server = new LocalServerRule();

    @Test
    public void start() throws Exception {
        // An empty default selects the launcher intent. Any other value is read as a class name
        // relative to the app's package, so -Dactivity=SettingActivity becomes the package name
        // followed by ".SettingActivity".
        String name = System.getProperty("activity", "");
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent intent = name.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, app.getPackageName() + "." + name);
        // The class is loaded from the intent's component. asSubclass throws ClassCastException if
        // the name points at something that is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Lets the server reply and Glide's loads reach the main thread.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        File out = new File("target/start");
        out.mkdirs();
        String base = type.getSimpleName();
        // At w360dp-h640dp-xhdpi the density is 2, so the window, and therefore the bitmap, is 720
        // x 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, base + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (PrintWriter tree = new PrintWriter(new File(out, base + ".txt"))) {
            dump(root, "", tree);
        }
        System.out.println("Wrote " + new File(out, base + ".png").getAbsolutePath() + " and " + base + ".txt");
    }

    /**
     * Prints one line per view, indented two spaces per level, for example TextView #title [16,8
     * 200x48] "Hi". The word hidden is added for any view that is not VISIBLE. Left and top are
     * relative to the parent view.
     */
    private static void dump(View view, String indent, PrintWriter tree) {
        String id = "";
        try {
            if (view.getId() != View.NO_ID) id = view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            // An id made at run time.
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        tree.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id)
                + " [" + view.getLeft() + "," + view.getTop() + " " + view.getWidth() + "x" + view.getHeight() + "]"
                + (view.getVisibility() == View.VISIBLE ? "" : " hidden") + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + "  ", tree);
            }
        }
    }
}
