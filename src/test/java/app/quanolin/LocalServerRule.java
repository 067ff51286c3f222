/*
 * Starts a LocalServer that serves a folder before each test, publishes its URL through the
 * quanolin.server system property, and afterwards clears the property and stops the server.
 * idleUntil polls a condition, draining the main looper between checks, for tests whose work
 * finishes on other threads.
 */
package app.quanolin;

import org.junit.rules.ExternalResource;

import java.nio.file.Path;
import java.nio.file.Paths;

import localserver.LocalServer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** Runs the stand-in server from stubs/ for one test and points the app at it. */
public class LocalServerRule extends ExternalResource {
    private final Path dir;
    private LocalServer server;

    public LocalServerRule() {
        // By default the stub folder is given relative to the working directory of the test run.
        this(Paths.get("stubs/localserver"));
    }

    public LocalServerRule(Path dir) {
        this.dir = dir;
    }

    @Override
    protected void before() throws java.io.IOException {
        // The URL is read only after start, so the property holds the address of the running
        // server.
        server = new LocalServer(0, dir).start();
        System.setProperty("quanolin.server", server.url());
    }

    @Override
    protected void after() {
        // Clears the property before stopping, so the app is not left pointing at a dead server.
        System.clearProperty("quanolin.server");
        server.stop();
    }

    /** Runs the main looper until done says so; fails when it has not after thirty seconds. */
    public static void idleUntil(java.util.function.BooleanSupplier done) {
        // The deadline is 30,000 ms from the first check.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The 10 ms pause gives background threads time to post their results between
                // looper runs.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
