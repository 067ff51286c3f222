// Stand-in for FFmpegKit's FFmpegKitConfig (com.arthenica:ffmpeg-kit), not served here: a "saf:"
// parameter names a readable local copy of the content, which FFmpegKit hands to ffmpeg.
package com.arthenica.ffmpegkit;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FFmpegKitConfig {

    private static final Map<String, String> safFiles = new ConcurrentHashMap<>();

    public static String getSafParameterForRead(Context context, Uri uri) {
        String path;
        if ("file".equals(uri.getScheme())) {
            path = uri.getPath();
        } else {
            // Unlike FFmpegKit, which hands ffmpeg an open file descriptor, this copies the whole
            // content into the cache directory first.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                File copy = File.createTempFile("saf", null, context.getCacheDir());
                try (OutputStream out = new FileOutputStream(copy)) {
                    in.transferTo(out);
                }
                path = copy.getAbsolutePath();
            } catch (Exception e) {
                return null;
            }
        }
        String parameter = "saf:" + safFiles.size();
        safFiles.put(parameter, path);
        return parameter;
    }

    static String resolve(String argument) {
        return safFiles.getOrDefault(argument, argument);
    }
}
