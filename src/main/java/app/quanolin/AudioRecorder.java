/*
 * Builds a playback-capture AudioRecord from the projection and hands it, together with the
 * microphone when withMic is set, to an AudioCapture attached to a ScreenEncoder that writes
 * outputPath. The constructor only sets these objects up. start prepares the encoder and starts
 * it, and stop ends the recording.
 */
package app.quanolin;

import android.annotation.SuppressLint;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.io.IOException;

import encoder.AudioCapture;
import encoder.ScreenEncoder;

/**
 * Records the sound other apps play (playback capture of the projection), with the microphone
 * mixed in when asked, as AAC in an MP4 container at the given path.
 */
@RequiresApi(Build.VERSION_CODES.Q)
public class AudioRecorder {

    private final ScreenEncoder encoder;

    @SuppressLint("MissingPermission")
    public AudioRecorder(String outputPath, MediaProjection projection, boolean withMic) throws IOException {
        // The format takes AudioCapture's rate, channel mask and encoding, because that session's
        // AAC codec is configured for exactly these values.
        AudioFormat format = new AudioFormat.Builder()
                .setSampleRate(AudioCapture.SAMPLE_RATE)
                .setChannelMask(AudioCapture.CHANNEL_MASK)
                .setEncoding(AudioCapture.ENCODING)
                .build();
        // Only sound played with media, game or unknown usage is captured; other usages are left
        // out of the recording.
        AudioPlaybackCaptureConfiguration config = PlaybackCaptureFactory.create(projection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build();
        AudioRecord playback = AudioRecordFactory.create()
                .setAudioFormat(format)
                .setBufferSizeInBytes(AudioCapture.bufferSize())
                .setAudioPlaybackCaptureConfig(config)
                .build();
        encoder = new ScreenEncoder(outputPath);
        if (withMic) {
            // The session is not stored here, because the CaptureSession constructor registers it
            // with the encoder. Given two sources, AudioCapture adds their samples together.
            new AudioCapture(encoder, null, playback, AudioCapture.microphone());
        } else {
            new AudioCapture(encoder, null, playback);
        }
    }

    public void start() throws IOException {
        encoder.prepare();
        encoder.startRecording();
    }

    /** Finishes the file. */
    public void stop() {
        encoder.stopRecording();
    }
}
