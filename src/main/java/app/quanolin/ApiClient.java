package app.quanolin;

import ab.a0_2;
import ab.c0_2;
import ab.e_2;
import ab.f_2;
import ab.g_2;
import ab.s_2;
import ab.u_2;
import ab.y_2;

import android.app.Activity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Sends requests to the fixed quanolin API base and hands every outcome to the caller on the UI
 * thread of the given activity.
 */
public class ApiClient {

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

    private final Activity activity;
    private final y_2 httpClient;

    public ApiClient(Activity ctx) {

        this.activity = ctx;

        // Three pin entries for the same host go into certificatePinner, which is handed to the
        // client below; every request in this class uses that one client.
        g_2 certificatePinner = new g_2.a_2()
                .a("api.example", "sha256/iQ4rzUS4odjnCXDbnFsKFmoO7T5SNLLZzE95pxkiRtw=")
                .a("api.example", "sha256/4a6cPehI7OG6cuDZka5NDZ7FR8a60d3auda+sKfg4Ng=")
                .a("api.example", "sha256/x4QzPSC810K5/cMjb05Qm4k3Bw5zBn4lTdO/nEW/Td4=")
                .b();

        // The client is built once per instance and shared by get, post and postWithCallback, so
        // the pins and the three 30-second values apply to all of them.
        this.httpClient = new y_2.a_2().b(certificatePinner).c(30, TimeUnit.SECONDS).N(30, TimeUnit.SECONDS).H(30, TimeUnit.SECONDS).a();
    }

    /**
     * This class calls every method here on the activity's UI thread.
     */
    public interface ApiCallback {
        /**
         * If this throws JSONException, the exception is printed and onError is called instead.
         */
        void onSuccess(String body) throws JSONException;

        void onError();
        /**
         * Receives the body of a response that arrived but did not pass the success check.
         */
        void onErrorBody(String error);
    }

    /**
     * headersMap is always empty here. Results reach the callback through runOnUiThread because
     * the request callbacks run off the UI thread.
     */
    public void get(Endpoint endpoint, ApiCallback callback) {

        Map<String, String> headersMap = new HashMap<>();
        u_2 headers = u_2.n(headersMap);

        a0_2 request = new a0_2.a_2()
                .n("https://api.example/quanolin/api/" + endpoint.getPath())
                .e(headers)
                .b().a();

        httpClient.u(request).G(new f_2() {

            @Override
            public void a(e_2 call, IOException e) {

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        callback.onError();
                    }
                });
            }


            @Override
            public void b(e_2 call, c0_2 response) {

                // The body is read before branching, so the success and error paths get the same
                // text. It is read on the callback thread, not inside the posted runnable.
                final String body = response.a().w();

                if (response.Q()) {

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

    /**
     * Fire-and-forget: both request callbacks below are empty, so neither the failure nor the
     * response reaches the caller.
     */
    public void post(Endpoint endpoint, Map<String, String> params) {

        s_2.a_2 formBuilder = new s_2.a_2();

        // Fields go into the form in the map's iteration order, which is not fixed for a HashMap.
        for (Map.Entry<String, String> entry : params.entrySet()) {

            formBuilder.a(entry.getKey(), entry.getValue());
        }

        s_2 body = formBuilder.b();

        Map<String, String> headersMap = new HashMap<>();
        u_2 headers = u_2.n(headersMap);

        a0_2 request = new a0_2.a_2()
                .n("https://api.example/quanolin/api/" + endpoint.getPath())
                .e(headers)
                .g(body).a();

        httpClient.u(request).G(new f_2() {

            @Override
            public void a(e_2 call, IOException e) {

            }

            @Override
            public void b(e_2 call, c0_2 response) {

            }
        });
    }

    /**
     * Builds the same form request as post, but reports the outcome the same way get does.
     */
    public void postWithCallback(Endpoint endpoint, Map<String, String> params, ApiCallback callback) {

        s_2.a_2 formBuilder = new s_2.a_2();

        for (Map.Entry<String, String> entry : params.entrySet()) {

            formBuilder.a(entry.getKey(), entry.getValue());
        }

        s_2 body = formBuilder.b();

        Map<String, String> headersMap = new HashMap<>();
        u_2 headers = u_2.n(headersMap);

        a0_2 request = new a0_2.a_2()
                .n("https://api.example/quanolin/api/" + endpoint.getPath())
                .e(headers)
                .g(body).a();

        httpClient.u(request).G(new f_2() {

            @Override
            public void a(e_2 call, IOException e) {

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        callback.onError();
                    }
                });
            }


            @Override
            public void b(e_2 call, c0_2 response) {

                final String body = response.a().w();

                if (response.Q()) {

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
