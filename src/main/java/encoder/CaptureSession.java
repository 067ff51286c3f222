package encoder;

import android.media.MediaCodec;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One encoder of a recording: a MediaCodec whose output a worker thread drains into the
 * ScreenEncoder. Subclasses configure the codec in prepare and may feed it in feed, which the
 * worker calls before each drain.
 */
public abstract class CaptureSession implements Runnable {

    public interface SessionListener {
        void onStarted(CaptureSession session);

        void onStopped(CaptureSession session);
    }

    static final long TIMEOUT_US = 10000;
    /** Polls without output after the end of input before the worker gives up waiting. */
    private static final int MAX_IDLE_POLLS = 100;

    private final ScreenEncoder muxer;
    private final SessionListener listener;
    MediaCodec codec;
    volatile boolean stopRequested;
    private Thread worker;
    private int track = -1;

    CaptureSession(ScreenEncoder muxer, SessionListener listener) {
        this.muxer = muxer;
        this.listener = listener;
        muxer.addSession(this);
    }

    abstract void prepare() throws IOException;

    /** Gives the codec input; called on the worker. Surface-fed sessions have nothing to do. */
    void feed() {
    }

    /** Called when the recording resumes after a pause. */
    void onResume() {
    }

    /** Tells the codec that no more input follows. */
    abstract void endInput();

    void start() {
        codec.start();
        worker = new Thread(this, getClass().getSimpleName());
        worker.start();
        if (listener != null) listener.onStarted(this);
    }

    void stop() {
        stopRequested = true;
        try {
            worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        release();
        if (listener != null) listener.onStopped(this);
    }

    void release() {
        codec.stop();
        codec.release();
    }

    @Override
    public void run() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputEnded = false;
        int idlePolls = 0;
        while (true) {
            if (stopRequested && !inputEnded) {
                endInput();
                inputEnded = true;
            } else if (!inputEnded) {
                feed();
            }
            // Everything the codec has ready is taken before it is fed again.
            boolean idle = true;
            int index;
            while ((index = codec.dequeueOutputBuffer(info, TIMEOUT_US)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.getOutputFormat());
                } else if (index >= 0) {
                    idle = false;
                    ByteBuffer data = codec.getOutputBuffer(index);
                    boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    if (!config && info.size > 0 && track >= 0) {
                        data.position(info.offset);
                        data.limit(info.offset + info.size);
                        muxer.writeSample(track, data, info);
                    }
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return;
                    }
                }
            }
            if (!idle) {
                idlePolls = 0;
            } else if (inputEnded && ++idlePolls > MAX_IDLE_POLLS) {
                // The codec gave no end-of-stream buffer; what was encoded is kept.
                return;
            }
        }
    }
}
