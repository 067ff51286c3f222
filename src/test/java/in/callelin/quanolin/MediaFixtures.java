/*
 * Makes real media files for the tests by running ffmpeg as a child process and measures their
 * length with ffprobe, so both tools must be on the machine's PATH.
 */
package in.callelin.quanolin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Real media files for the tests, made by the machine's ffmpeg. */
final class MediaFixtures {

    static File ffmpeg(File out, String... inputArgs) throws Exception {
        out.getParentFile().mkdirs();
        // -nostdin keeps ffmpeg from reading the test's input, -y overwrites an existing file, and
        // only errors are logged.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-y", "-loglevel", "error"));
        command.addAll(Arrays.asList(inputArgs));
        command.add(out.getAbsolutePath());
        // inheritIO sends ffmpeg's errors to the test's console; a non-zero exit fails the
        // fixture.
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) throw new IllegalStateException("ffmpeg failed for " + out);
        return out;
    }

    static File photo(File out) throws Exception {
        // One frame of solid colour, 64 by 48 pixels; ffmpeg chooses the container from the file
        // extension.
        return ffmpeg(out, "-f", "lavfi", "-i", "color=c=red:s=64x48", "-frames:v", "1");
    }

    /** A 3 s video with sound. */
    static File video(File out) throws Exception {
        // A test pattern at 10 fps with a sine tone; a keyframe every 5 frames, and -shortest ends
        // at the shorter stream.
        return ffmpeg(out, "-f", "lavfi", "-i", "testsrc=d=3:s=160x120:r=10", "-f", "lavfi", "-i", "sine=d=3",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-g", "5", "-c:a", "aac", "-shortest");
    }

    /** A 3 s tone. */
    static File audio(File out) throws Exception {
        return ffmpeg(out, "-f", "lavfi", "-i", "sine=d=3", "-c:a", "libmp3lame");
    }

    /** Duration in seconds, read by ffprobe. */
    static double duration(File file) throws Exception {
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", file.getAbsolutePath()).start();
        // Standard output is read in full before waitFor; with csv=p=0 it holds only the number,
        // and an empty reply makes parseDouble throw.
        String text = new String(process.getInputStream().readAllBytes()).trim();
        process.waitFor();
        return Double.parseDouble(text);
    }
}
