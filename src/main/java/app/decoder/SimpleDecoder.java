/*
 * Base cue decoder that pools ten input buffers and two output buffers and leaves parsing to
 * subclasses through decode, isReadyToOutput and createOutputIndex. A caller takes one input with
 * dequeueInput, fills it and queues it back before taking another. Queued inputs wait in a
 * priority queue ordered by time. dequeueOutput decodes inputs whose time setPositionUs has
 * reached and wraps a ready result in an output buffer, which returns to the pool when released.
 * flush discards queued and held input and resets the position and sequence.
 */
package app.decoder;

import codec.OutputBuffer;

import cues.CueDecoder;
import cues.CueIndex;
import cues.CueInputBuffer;
import cues.CueOutputBuffer;

import java.util.ArrayDeque;
import java.util.PriorityQueue;

import util.Casts;
import util.Checks;

abstract class SimpleDecoder implements CueDecoder {

    private final ArrayDeque availableInputBuffers;
    private final ArrayDeque availableOutputBuffers;
    private final PriorityQueue queuedInputBuffers;

    /**
     * The input handed out and not yet queued; there is at most one at a time.
     */
    private QueuedInputBuffer currentInput;

    /**
     * Rising tie-breaker that keeps buffers with equal times in the order they were queued.
     */
    private long nextSequence;
    private long currentPositionUs;

    public SimpleDecoder() {
        availableInputBuffers = new ArrayDeque<>();

        int playbackBufferCount = 10;
        for (int index = 0; index < playbackBufferCount; index++) {
            availableInputBuffers.add(new QueuedInputBuffer());
        }

        availableOutputBuffers = new ArrayDeque<>();

        int outputBufferCount = 2;
        for (int index = 0; index < outputBufferCount; index++) {
            // Each output buffer's release() returns it to this decoder's pool through
            // releaseOutputBuffer.
            availableOutputBuffers.add(new OwnedOutputBuffer(outputBuffer -> releaseOutputBuffer((CueOutputBuffer) outputBuffer)));
        }

        queuedInputBuffers = new PriorityQueue<>();
    }

    @Override
    public void release() {
    }

    @Override
    public void setPositionUs(long positionUs) {
        currentPositionUs = positionUs;
    }

    @Override
    public void queueInput(Object buffer) {
        queueInputBuffer((CueInputBuffer) buffer);
    }

    protected abstract CueIndex createOutputIndex();

    protected void releaseOutputBuffer(CueOutputBuffer outputBuffer) {
        outputBuffer.clear();
        availableOutputBuffers.add(outputBuffer);
    }

    protected abstract void decode(CueInputBuffer inputBuffer);

    @Override
    public void flush() {
        // Output buffers already handed out are not reclaimed here; they come back only when
        // released.
        nextSequence = 0;
        currentPositionUs = 0;

        while (!queuedInputBuffers.isEmpty()) {
            recycleInputBuffer(Casts.castNonNull((QueuedInputBuffer) queuedInputBuffers.poll()));
        }

        if (currentInput != null) {
            recycleInputBuffer(currentInput);
            currentInput = null;
        }
    }

    @Override
    public CueInputBuffer dequeueInput() {
        // Asking for a second input before queueing the first fails this check. Null is returned
        // when all ten inputs are queued or held.
        Checks.checkState(currentInput == null);

        if (availableInputBuffers.isEmpty()) {
            return null;
        }

        currentInput = (QueuedInputBuffer) availableInputBuffers.pollFirst();
        return currentInput;
    }

    @Override
    public CueOutputBuffer dequeueOutput() {
        // While both output buffers are out, nothing is decoded and queued inputs wait until one
        // is released.
        if (availableOutputBuffers.isEmpty()) {
            return null;
        }

        // Example: at position 5,000,000 µs with queued times 4,000,000 and 6,000,000, only the
        // first is taken. End-of-stream buffers sort last, so they come out after every other due
        // buffer.
        while (!queuedInputBuffers.isEmpty() && Casts.castNonNull((QueuedInputBuffer) queuedInputBuffers.peek()).timeUs <= currentPositionUs) {
            QueuedInputBuffer inputBuffer = Casts.castNonNull((QueuedInputBuffer) queuedInputBuffers.poll());
            CueOutputBuffer outputBuffer;

            if (inputBuffer.isEndOfStream()) {
                // Pass the end of the stream on to an empty output buffer.
                outputBuffer = Casts.castNonNull((CueOutputBuffer) availableOutputBuffers.pollFirst());
                outputBuffer.setFlags(4);
            } else {
                decode(inputBuffer);

                // If the subclass is not ready, the input is recycled and the loop moves on to the
                // next due buffer without using an output buffer.
                if (!isReadyToOutput()) {
                    recycleInputBuffer(inputBuffer);
                    continue;
                }

                CueIndex outputIndex = createOutputIndex();
                outputBuffer = Casts.castNonNull((CueOutputBuffer) availableOutputBuffers.pollFirst());
                outputBuffer.setContent(inputBuffer.timeUs, outputIndex, Long.MAX_VALUE);
            }

            recycleInputBuffer(inputBuffer);
            // At most one output is produced per call; later due inputs stay queued for the next
            // call.
            return outputBuffer;
        }

        return null;
    }

    /**
     * Lets subclasses take an output buffer straight from the pool; returns null when the pool is
     * empty.
     */
    protected final CueOutputBuffer dequeueOutputBuffer() {
        return (CueOutputBuffer) availableOutputBuffers.pollFirst();
    }

    protected final long getCurrentPositionUs() {
        return currentPositionUs;
    }

    protected abstract boolean isReadyToOutput();

    public void queueInputBuffer(CueInputBuffer buffer) {
        // Only the buffer last returned by dequeueInput may be queued.
        Checks.checkArgument(buffer == currentInput);

        QueuedInputBuffer inputBuffer = (QueuedInputBuffer) buffer;
        // Decode-only buffers go back to the pool without being decoded.
        if (inputBuffer.isDecodeOnly()) {
            recycleInputBuffer(inputBuffer);
        } else {
            inputBuffer.queueSequence = nextSequence++;
            queuedInputBuffers.add(inputBuffer);
        }

        currentInput = null;
    }

    private void recycleInputBuffer(QueuedInputBuffer inputBuffer) {
        inputBuffer.clear();
        availableInputBuffers.add(inputBuffer);
    }

    private static final class OwnedOutputBuffer extends CueOutputBuffer {

        private OutputBuffer.Releaser listener;

        public OwnedOutputBuffer(OutputBuffer.Releaser listener) {
            this.listener = listener;
        }

        @Override
        public final void release() {
            // Goes through the stored releaser, which the decoder's constructor set to its own
            // releaseOutputBuffer.
            listener.releaseOutputBuffer(this);
        }
    }

    private static final class QueuedInputBuffer extends CueInputBuffer implements Comparable {

        private long queueSequence;

        @Override
        public int compareTo(Object other) {
            return compareToBuffer((QueuedInputBuffer) other);
        }

        // End-of-stream buffers sort last; the rest by time, then by queue order.
        public int compareToBuffer(QueuedInputBuffer other) {
            boolean thisEndOfStream = isEndOfStream();
            boolean otherEndOfStream = other.isEndOfStream();

            if (thisEndOfStream != otherEndOfStream) {
                return !isEndOfStream() ? -1 : 1;
            } else {
                long timeDiff = timeUs - other.timeUs;
                if (timeDiff == 0) {
                    timeDiff = queueSequence - other.queueSequence;
                    if (timeDiff == 0) {
                        return 0;
                    }
                }
                // Example: two buffers at 1,000 µs with sequences 3 and 7 compare as -1 for the
                // first, so the one queued earlier is polled first.
                return timeDiff > 0 ? 1 : -1;
            }
        }
    }
}
