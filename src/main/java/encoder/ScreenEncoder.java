/*
 * Collects the encoded output of several capture sessions into one MPEG-4 file. Calls must come in
 * this order: the constructor, then each session's constructor registering through addSession,
 * then prepare, startRecording, any pause and resume pairs, and finally stopRecording. Sessions
 * call addTrack and writeSample. Those two methods, pause, resume and the final muxer stop all
 * lock this object, because they share the muxer, the per-track timestamps and the pause offset.
 */
package encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Owns the MediaMuxer of one recording. The sessions (VirtualDisplayEncoder, AudioCapture) add
 * themselves in their constructors; the muxer starts once every session has added its track.
 * While paused, samples are dropped and later timestamps are shifted back by the paused time, so
 * the file plays on without a gap.
 */
public class ScreenEncoder {

    /** Path of the most recently created recording. */
    public static String outputPath;

    private final MediaMuxer muxer;
    private final List<CaptureSession> sessions = new ArrayList<>();
    /**
     * Holds the last written, already shifted timestamp of each track. addTrack appends one entry
     * per call, so list index n belongs to the nth track the muxer handed out.
     */
    private final List<Long> lastTimestamps = new ArrayList<>();
    /**
     * The muxer starts when this reaches sessions.size(), so every session must be added before
     * any session adds its track.
     */
    private int addedTracks;
    private boolean muxerStarted;
    private boolean paused;
    private long pausedAtUs;
    /**
     * Sum of all finished pauses, subtracted from every later timestamp. A pause from 5,000,000 to
     * 7,000,000 µs makes this 2,000,000, so a sample stamped 8,000,000 is written at 6,000,000.
     */
    private long pausedTotalUs;

    public ScreenEncoder(String outputPath) throws IOException {
        // A static field, so each new recording overwrites the path of the previous one.
        ScreenEncoder.outputPath = outputPath;
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    void addSession(CaptureSession session) {
        sessions.add(session);
    }

    public void prepare() throws IOException {
        for (CaptureSession session : sessions) {
            session.prepare();
        }
    }

    public void startRecording() {
        for (CaptureSession session : sessions) {
            session.start();
        }
    }

    /** Ends every session, then finishes and closes the file. */
    public void stopRecording() {
        for (CaptureSession session : sessions) {
            session.stop();
        }
        // Sessions are stopped before the lock is taken. The muxer is stopped only if it started,
        // since stopping one that never started throws, but it is always released.
        synchronized (this) {
            if (muxerStarted) {
                muxer.stop();
                muxerStarted = false;
            }
            muxer.release();
        }
    }

    public synchronized void pauseRecording() {
        // A second pause call keeps the first pause time, so the paused span is measured from the
        // earliest call.
        if (!paused) {
            paused = true;
            pausedAtUs = System.nanoTime() / 1000;
        }
    }

    public synchronized void resumeRecording() {
        if (paused) {
            paused = false;
            pausedTotalUs += System.nanoTime() / 1000 - pausedAtUs;
            // Lets each session react to the gap, for instance by asking its encoder for a key
            // frame.
            for (CaptureSession session : sessions) {
                session.onResume();
            }
        }
    }

    synchronized int addTrack(MediaFormat format) {
        int track = muxer.addTrack(format);
        lastTimestamps.add(0L);
        // With two sessions, the first call returns track 0 and leaves the muxer stopped, and the
        // second call starts it. writeSample drops every sample until then.
        if (++addedTracks == sessions.size()) {
            muxer.start();
            muxerStarted = true;
        }
        return track;
    }

    /**
     * Writes one encoded sample. Samples before the muxer has started, while paused, or older than
     * the last one of their track (encoded before a pause) are dropped.
     */
    synchronized void writeSample(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (!muxerStarted || paused) {
            return;
        }
        long timestamp = info.presentationTimeUs - pausedTotalUs;
        // A sample whose shifted time is below its track's last one is skipped. With pausedTotalUs
        // 2,000,000, a frame stamped 6,500,000 becomes 4,500,000 and is dropped if 5,000,000 was
        // already written. Equal times still pass.
        if (timestamp < lastTimestamps.get(track)) {
            return;
        }
        lastTimestamps.set(track, timestamp);
        // The caller's BufferInfo is rewritten in place, so the muxer sees the shifted time.
        info.presentationTimeUs = timestamp;
        muxer.writeSampleData(track, data, info);
    }
}
