package app.quanolin;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A task in three steps: onPreExecute on the calling (main) thread, doInBackground on one shared
 * worker thread that runs tasks in order, then onPostExecute on the main thread. Unlike AsyncTask
 * the same instance may be executed again. A cancelled run skips onPostExecute.
 */
public abstract class BackgroundTask {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BackgroundTask");
        thread.setDaemon(true);
        return thread;
    });

    private volatile boolean[] cancelled = {false};
    private Future<?> future;

    public void onPreExecute() {
    }

    public abstract void doInBackground();

    public void onPostExecute() {
    }

    public void execute() {
        final boolean[] runCancelled = cancelled = new boolean[]{false};
        onPreExecute();
        final Handler main = new Handler(Looper.getMainLooper());
        future = WORKER.submit(() -> {
            try {
                doInBackground();
            } catch (RuntimeException e) {
                // As with AsyncTask, a failure in the background ends the app on the main thread.
                main.post(() -> {
                    throw e;
                });
                return;
            }
            main.post(() -> {
                if (!runCancelled[0]) onPostExecute();
            });
        });
    }

    public void cancel() {
        cancelled[0] = true;
        if (future != null) future.cancel(true);
    }
}
