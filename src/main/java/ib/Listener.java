/*
 * Defines callbacks for per-stream events on an HTTP/2 connection (request headers, response
 * headers, payload bytes and resets), each keyed by an integer stream id. It also supplies NONE, a
 * shared default that accepts all streams and throws away their data, and COMPANION, an empty
 * holder object.
 */
package ib;

import java.util.List;

public interface Listener {
    boolean onRequest(int streamId, List requestHeaders);

    boolean onResponse(int streamId, List responseHeaders, boolean inFinished);

    /**
     * byteCount tells how many bytes waiting in source belong to this call.
     */
    boolean onData(int streamId, okio.BufferedSource source, int byteCount, boolean inFinished) throws java.io.IOException;

    void onReset(int streamId, okhttp3.internal.http2.ErrorCode errorCode);

    final class Companion {
        static final Companion INSTANCE = new Companion();

        private Companion() {
        }

        // Accepts every stream and skips any data it receives.
        private static final class AcceptAll implements Listener {
            public AcceptAll() {
            }

            @Override
            public boolean onRequest(int streamId, List requestHeaders) {
                return true;
            }

            @Override
            public boolean onResponse(int streamId, List responseHeaders, boolean inFinished) {
                return true;
            }

            @Override
            public boolean onData(int streamId, okio.BufferedSource source, int byteCount, boolean inFinished) throws java.io.IOException {
                // Skipping consumes exactly byteCount bytes, so the source ends up past this
                // payload without anything being read.
                source.skip(byteCount);
                return true;
            }

            @Override
            public void onReset(int streamId, okhttp3.internal.http2.ErrorCode errorCode) {
            }
        }
    }

    Companion COMPANION = Companion.INSTANCE;

    /**
     * A single stateless instance is shared by every user of NONE.
     */
    Listener NONE = new Companion.AcceptAll();
}
