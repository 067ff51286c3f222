package ib;

import java.io.IOException;

public final class StreamResetException extends IOException {
    /**
     * Public so catch blocks can read which code reset the stream.
     */
    public final b_2 errorCode;

    public StreamResetException(b_2 errorCode) {
        super(na.k_2.l("stream was reset: ", errorCode));
        this.errorCode = errorCode;
    }
}
