// Stand-in for FFmpegKit's FFmpegSession (com.arthenica:ffmpeg-kit), not served here: one ffmpeg run.
package com.arthenica.ffmpegkit;

public class FFmpegSession {

    /**
     * Holds only the return code, while FFmpegKit's session also keeps logs.
     */
    volatile ReturnCode returnCode;

    public ReturnCode getReturnCode() {
        return returnCode;
    }
}
