// Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit), not served here: hands each command on to the
// machine's `ffmpeg` program and reports its real return code.
package com.arthenica.ffmpegkit;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpegKit {

    // Runs ffmpeg with the arguments on a worker thread; the callback gets the session there.
    public static FFmpegSession executeWithArgumentsAsync(String[] arguments, FFmpegSessionCompleteCallback completeCallback) {
        FFmpegSession session = new FFmpegSession();
        new Thread(() -> {
            List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-hide_banner"));
            int code;
            try {
                // A null argument (content that could not be read) fails the session like any error.
                for (String argument : arguments) {
                    command.add(FFmpegKitConfig.resolve(argument));
                }
                Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                // Unlike FFmpegKit, which keeps the output in the session's logs, the output here
                // is only logged on failure and is not kept in the session.
                String output = new String(process.getInputStream().readAllBytes());
                code = process.waitFor();
                if (code != 0) {
                    Log.w("FFmpegKit", output);
                }
            } catch (Exception e) {
                Log.w("FFmpegKit", e);
                code = 1;
            }
            session.returnCode = new ReturnCode(code);
            if (completeCallback != null) {
                completeCallback.apply(session);
            }
        }, "ffmpeg").start();
        return session;
    }
}
