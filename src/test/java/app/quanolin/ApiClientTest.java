/*
 * Sends real HTTP requests from ApiClient to the local stub server and waits until a callback
 * reports. Outcome records whichever of the three callbacks fires, and run hands a fresh Outcome
 * to one request, then polls until it is done. One test reads the config and a refused verify from
 * the stubs. The other starts a second server on an empty folder so that the config request fails.
 */
package app.quanolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    @Rule
    public LocalServerRule server = new LocalServerRule();

    /** Collects what one request reports. */
    static class Outcome implements ApiClient.ApiCallback {
        String success, errorBody;
        boolean error;

        @Override
        public void onSuccess(String body) {
            success = body;
        }

        @Override
        public void onError() {
            error = true;
        }

        @Override
        public void onErrorBody(String body) {
            errorBody = body;
        }

        boolean done() {
            // Becomes true as soon as any of the three callbacks has fired.
            return success != null || errorBody != null || error;
        }
    }

    private Outcome run(java.util.function.Consumer<Outcome> request) throws Exception {
        Outcome outcome = new Outcome();
        request.accept(outcome);
        // Keeps running the main looper, so callbacks posted there are delivered while the wait
        // goes on.
        LocalServerRule.idleUntil(outcome::done);
        return outcome;
    }

    @Test
    public void configIsFetchedAndVerifyRefused() throws Exception {
        ApiClient client = new ApiClient(Robolectric.buildActivity(Activity.class).setup().get());

        Outcome config = run(o -> client.get(ApiClient.Endpoint.CONFIG, o));
        // The stub config served from the folder holds a gif array of five entries.
        assertEquals(5, new JSONObject(config.success).getJSONArray("gif").length());

        Map<String, String> params = new HashMap<>();
        params.put("token", "some-token");
        params.put("sku", "quanolin.month");
        // The verify stub answers a month token with isPremium false. That is a refusal delivered
        // through onSuccess, not an error.
        Outcome verify = run(o -> client.postWithCallback(ApiClient.Endpoint.VERIFY, params, o));
        assertEquals(false, new JSONObject(verify.success).getBoolean("isPremium"));
    }

    @Test
    public void serverErrorReachesOnErrorBody() throws Exception {
        // The folder is created by hand because it is not registered as a rule here.
        TemporaryFolder empty = new TemporaryFolder();
        empty.create();
        LocalServerRule broken = new LocalServerRule(empty.getRoot().toPath());
        // Its before sets the shared server property after the rule has set it, so the client
        // built next talks to this empty server.
        broken.before();
        try {
            ApiClient client = new ApiClient(Robolectric.buildActivity(Activity.class).setup().get());
            Outcome config = run(o -> client.get(ApiClient.Endpoint.CONFIG, o));
            // The server's reply about the absent file arrives through onErrorBody, not onError.
            assertTrue(config.errorBody.contains("missing"));
        } finally {
            // after clears the server property entirely and stops this server. The folder is
            // removed after that.
            broken.after();
            empty.delete();
        }
    }
}
