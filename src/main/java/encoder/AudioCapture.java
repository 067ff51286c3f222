/*
 * An AAC session fed by one or more AudioRecords. prepare configures a mono 44.1 kHz AAC-LC
 * encoder at 128 kbit/s. start starts every source, notes the start time, then starts the codec
 * and the worker. On the worker, feed fills one codec input buffer per call and stamps it from the
 * count of samples read so far. endInput queues the end-of-stream flag, and release stops and
 * frees every source before the codec.
 */
package encoder;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * AAC encoder fed with 16-bit mono PCM from one or more AudioRecord sources; several sources are
 * mixed by adding their samples.
 */
public class AudioCapture extends CaptureSession {

    /**
     * AudioRecorder builds its playback-capture format from these same three values, so every
     * source delivers what the codec expects.
     */
    public static final int SAMPLE_RATE = 44100;
    public static final int CHANNEL_MASK = AudioFormat.CHANNEL_IN_MONO;
    public static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final String MIME = MediaFormat.MIMETYPE_AUDIO_AAC;

    /**
     * Every source is read once on each feed. With a single source, its bytes go straight into the
     * codec buffer.
     */
    private final AudioRecord[] sources;
    private long startNs;
    private long samplesRead;

    /** Records the microphone. */
    public AudioCapture(ScreenEncoder muxer, SessionListener listener) {
        this(muxer, listener, microphone());
    }

    public AudioCapture(ScreenEncoder muxer, SessionListener listener, AudioRecord... sources) {
        super(muxer, listener);
        this.sources = sources;
    }

    public static int bufferSize() {
        // Sets a floor of 4096 bytes. If getMinBufferSize returns a negative error code, the max
        // still yields 4096.
        return Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_MASK, ENCODING), 4096);
    }

    /** The microphone, in the format this encoder takes. */
    @SuppressLint("MissingPermission")
    public static AudioRecord microphone() {
        return new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_MASK, ENCODING, bufferSize());
    }

    @Override
    void prepare() throws IOException {
        // The channel count of 1 matches CHANNEL_IN_MONO. The buffers carry raw 16-bit samples
        // with no channel interleaving.
        MediaFormat format = MediaFormat.createAudioFormat(MIME, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        // read never puts more than bufferSize() bytes into one input buffer, so this limit covers
        // every queued buffer.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize());
        codec = MediaCodec.createEncoderByType(MIME);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    @Override
    void start() {
        for (AudioRecord source : sources) {
            source.startRecording();
        }
        // The start time is taken after all sources have started recording, so the first buffer is
        // stamped with this moment.
        startNs = System.nanoTime();
        super.start();
    }

    @Override
    void feed() {
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) return;
        ByteBuffer input = codec.getInputBuffer(index);
        int bytes = read(input);
        // Timestamps follow the samples read, on the clock of the video frames.
        long timeUs = startNs / 1000 + samplesRead * 1000000L / SAMPLE_RATE;
        // samplesRead is raised only after timeUs is computed, so each buffer is stamped with the
        // time of its first sample. For example, 4096 bytes are 2048 samples, so the next buffer
        // comes 2048*1000000/44100 = 46439 µs later. A negative read counts as zero samples and
        // queues an empty buffer.
        samplesRead += Math.max(bytes, 0) / 2;
        codec.queueInputBuffer(index, 0, Math.max(bytes, 0), timeUs, 0);
    }

    private int read(ByteBuffer input) {
        // & ~1 rounds the size down to an even byte count so only whole 16-bit samples are read;
        // for example, 4097 becomes 4096.
        int size = Math.min(input.remaining(), bufferSize()) & ~1;
        if (sources.length == 1) {
            // The byte count, or a negative error code, is returned as read gives it.
            return sources[0].read(input, size);
        }
        // mixed starts at zero and each source is added sample by sample, clamped to the 16-bit
        // range. For example, 30000 + 10000 gives 32767 instead of wrapping around to a negative
        // value.
        short[] mixed = new short[size / 2];
        short[] samples = new short[size / 2];
        int count = 0;
        for (AudioRecord source : sources) {
            int read = source.read(samples, 0, samples.length);
            for (int i = 0; i < read; i++) {
                mixed[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mixed[i] + samples[i]));
            }
            // The longest read sets count; samples past a shorter read hold only the other
            // sources. A negative read adds nothing and does not lower count.
            count = Math.max(count, read);
        }
        // The short view starts at the buffer's position and writes in the device's byte order,
        // the order of ENCODING_PCM_16BIT data. The length is returned explicitly because the view
        // does not move the buffer's position.
        ShortBuffer out = input.order(ByteOrder.nativeOrder()).asShortBuffer();
        out.put(mixed, 0, count);
        return count * 2;
    }

    @Override
    void endInput() {
        // If no input buffer frees within TIMEOUT_US, no end-of-stream flag is queued, and the
        // worker's idle-poll limit in run ends the drain instead.
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    @Override
    void release() {
        // The sources are stopped and released here, before super.release stops and frees the
        // codec.
        for (AudioRecord source : sources) {
            source.stop();
            source.release();
        }
        super.release();
    }
}
