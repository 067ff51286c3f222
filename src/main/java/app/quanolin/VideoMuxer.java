/*
 * mux opens the video file and the audio file, adds one track from each to an MP4 muxer, and
 * copies every video sample and then every audio sample. It then stops the muxer, and the finally
 * block releases the muxer and both extractors even if a step fails. A video file without a video
 * track throws IOException. An audio file without an audio track gives a silent output with the
 * video track only.
 */
package app.quanolin;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Joins the video track of one file and the audio track of another into one MP4 file.
 */
public class VideoMuxer {

    /**
     * Each sample must fit in this 1 MiB buffer, because readSampleData reads one whole sample
     * into it at a time.
     */
    private static final int BUFFER_SIZE = 1024 * 1024;

    private final String outputPath;
    private final String videoPath;
    private final String audioPath;

    public VideoMuxer(String outputPath, String videoPath, String audioPath) {
        this.outputPath = outputPath;
        this.videoPath = videoPath;
        this.audioPath = audioPath;
    }

    public void mux() throws IOException {
        // Both inputs are opened before the MediaMuxer is made, so a missing video track fails
        // before the output file is created.
        MediaExtractor video = open(videoPath, "video/");
        MediaExtractor audio = open(audioPath, "audio/");
        MediaMuxer muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {
            // open selected only one track, so getSampleTrackIndex returns that track and its
            // format is the one added.
            int videoTrack = muxer.addTrack(video.getTrackFormat(video.getSampleTrackIndex()));
            // -1 stands for no audio track and never reaches the muxer, because the audio copy is
            // skipped when audio is null.
            int audioTrack = audio == null ? -1 : muxer.addTrack(audio.getTrackFormat(audio.getSampleTrackIndex()));
            // Every track has to be added before start, so both addTrack calls come first.
            muxer.start();
            copy(video, muxer, videoTrack);
            if (audio != null) copy(audio, muxer, audioTrack);
            muxer.stop();
        } finally {
            // release runs on success after stop, and also when adding a track or writing a sample
            // throws.
            muxer.release();
            video.release();
            if (audio != null) audio.release();
        }
    }

    /** Opens the file with its first track of the given kind selected; null when it has none. */
    private static MediaExtractor open(String path, String kind) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        // Only the first matching track is used; in a file with two audio tracks the second one is
        // ignored.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(kind)) {
                extractor.selectTrack(i);
                return extractor;
            }
        }
        extractor.release();
        // A missing video track is an error. A missing audio track gives null, which mux treats as
        // a file without sound.
        if (kind.startsWith("video")) throw new IOException("No video track in " + path);
        return null;
    }

    private static void copy(MediaExtractor extractor, MediaMuxer muxer, int track) {
        ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            // readSampleData returns a negative size once the selected track has no more samples,
            // and that ends the loop.
            info.size = extractor.readSampleData(buffer, 0);
            if (info.size < 0) break;
            info.offset = 0;
            info.presentationTimeUs = extractor.getSampleTime();
            // Only the sync flag is carried over, mapped to the key-frame flag that the muxer
            // takes.
            info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                    ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            muxer.writeSampleData(track, buffer, info);
            extractor.advance();
        }
    }
}
