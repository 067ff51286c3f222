/*
 * Sends GET and form-encoded POST requests to endpoints under one API base path and hands the
 * results back to an Android activity. One OkHttp client carries three SHA-256 certificate pins
 * and 30-second connect, read and write timeouts, and every request goes through it. Each URL is
 * the coded base passed through serverUrl plus the endpoint's path, so one system property
 * redirects every request method at once. Calls are enqueued and run asynchronously. get and
 * postWithCallback read the whole body on OkHttp's worker thread and then pass the outcome to
 * ApiCallback on the activity's UI thread, while post only sends and closes.
 */
package app.quanolin;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;

import android.app.Activity;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Sends requests to the quanolin API base (see serverUrl) and hands every outcome to the caller on the UI
 * thread of the given activity.
 */
public class ApiClient {

    /**
     * Each constant holds the path segment appended directly to the API base, with no slash added,
     * so LOG is sent to the base path followed by "log"; the base therefore has to keep its
     * trailing slash.
     */
    public enum Endpoint {
        CONFIG("config"),
        VERIFY("verify"),
        LOG("log");

        private final String path;

        Endpoint(String path) {

            this.path = path;
        }

        public String getPath() {

            return path;
        }
    }

    /**
     * Held for the client's lifetime and used only to run callbacks on its UI thread through
     * runOnUiThread.
     */
    private final Activity activity;
    private final OkHttpClient httpClient;

    public ApiClient(Activity activity) {

        this.activity = activity;

        // OkHttp accepts a connection to the pinned host when any one of the listed pins matches a
        // certificate in the chain, so more than one pin can be valid at a time; a server reached
        // through serverUrl under a different host name is not checked against these pins.
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("api.example", "sha256/iQ4rzUS4odjnCXDbnFsKFmoO7T5SNLLZzE95pxkiRtw=")
                .add("api.example", "sha256/4a6cPehI7OG6cuDZka5NDZ7FR8a60d3auda+sKfg4Ng=")
                .add("api.example", "sha256/x4QzPSC810K5/cMjb05Qm4k3Bw5zBn4lTdO/nEW/Td4=")
                .build();

        // One client is shared by every request this ApiClient sends; a connect, read or write
        // that stalls for 30 seconds fails the call, which then reaches onFailure.
        this.httpClient = new OkHttpClient.Builder().certificatePinner(certificatePinner).connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build();
    }

    /**
     * The coded URL, or its path on the server that the system property "quanolin.server" names
     * (for example http://127.0.0.1:8080) when that is set: the one setting that points the app's
     * backends at a local server.
     */
    public static String serverUrl(String codedUrl) {
        String server = System.getProperty("quanolin.server");
        // getRawPath keeps the path percent-encoded and drops scheme, host, port, query and
        // fragment, so the coded base's path is appended to the property value as is; a property
        // value ending in a slash gives a doubled slash in the result.
        return server == null ? codedUrl : server + URI.create(codedUrl).getRawPath();
    }

    /**
     * Results of get and postWithCallback, always called on the UI thread: onSuccess for a 2xx
     * status, onErrorBody with the raw body for any other status, onError for a transport failure;
     * if onSuccess throws JSONException, onError runs after it.
     */
    public interface ApiCallback {
        void onSuccess(String body) throws JSONException;

        void onError();
        void onErrorBody(String error);
    }

    /**
     * Returns at once; the request runs later and its outcome reaches callback on the UI thread.
     */
    public void get(Endpoint endpoint, ApiCallback callback) {

        // The map is empty, so the request carries only the headers OkHttp adds itself.
        Map<String, String> headersMap = new HashMap<>();
        Headers headers = Headers.of(headersMap);

        Request request = new Request.Builder()
                .url(serverUrl("https://api.example/quanolin/api/") + endpoint.getPath())
                .headers(headers)
                .get().build();

        // enqueue runs the call on OkHttp's dispatcher threads, so both methods below run off the
        // UI thread, which is why each result is re-posted through runOnUiThread.
        httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        callback.onError();
                    }
                });
            }


            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // Read here on the worker thread because reading is blocking I/O and both branches
                // need the text; ResponseBody.string() also closes the body.
                final String body = response.body().string();

                // True for status codes 200 through 299; every other status goes to onErrorBody.
                if (response.isSuccessful()) {

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            try {

                                callback.onSuccess(body);
                            }

                            catch (JSONException e) {

                                // A body that onSuccess cannot parse is reported as onError, the
                                // same path as a network failure, so the caller cannot tell the
                                // two apart.
                                e.printStackTrace();
                                callback.onError();
                            }
                        }
                    });
                }

                else {

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // The raw body text, which may be empty, goes to the caller so it can
                            // read the server's error reply.
                            callback.onErrorBody(body);
                        }
                    });
                }
            }
        });
    }

    /**
     * Fire-and-forget: neither the failure nor the response reaches the caller; the response is
     * only closed.
     */
    public void post(Endpoint endpoint, Map<String, String> params) {

        // Entries are form-encoded in the map's iteration order; an empty map sends an empty form
        // body.
        FormBody.Builder formBuilder = new FormBody.Builder();

        for (Map.Entry<String, String> entry : params.entrySet()) {

            formBuilder.add(entry.getKey(), entry.getValue());
        }

        FormBody body = formBuilder.build();

        Map<String, String> headersMap = new HashMap<>();
        Headers headers = Headers.of(headersMap);

        Request request = new Request.Builder()
                .url(serverUrl("https://api.example/quanolin/api/") + endpoint.getPath())
                .headers(headers)
                .post(body).build();

        httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is not read; closing the response releases its connection.
                response.close();
            }
        });
    }

    /**
     * Builds the form the same way as post but delivers the outcome the same way as get.
     */
    public void postWithCallback(Endpoint endpoint, Map<String, String> params, ApiCallback callback) {

        FormBody.Builder formBuilder = new FormBody.Builder();

        for (Map.Entry<String, String> entry : params.entrySet()) {

            formBuilder.add(entry.getKey(), entry.getValue());
        }

        FormBody body = formBuilder.build();

        Map<String, String> headersMap = new HashMap<>();
        Headers headers = Headers.of(headersMap);

        Request request = new Request.Builder()
                .url(serverUrl("https://api.example/quanolin/api/") + endpoint.getPath())
                .headers(headers)
                .post(body).build();

        httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        callback.onError();
                    }
                });
            }


            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // From here the flow matches get: the body is read on the worker thread, then the
                // status selects onSuccess or onErrorBody.
                final String body = response.body().string();

                if (response.isSuccessful()) {

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            try {

                                callback.onSuccess(body);
                            }

                            catch (JSONException e) {

                                e.printStackTrace();
                                callback.onError();
                            }
                        }
                    });
                }

                else {

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            callback.onErrorBody(body);
                        }
                    });
                }
            }
        });
    }
}
