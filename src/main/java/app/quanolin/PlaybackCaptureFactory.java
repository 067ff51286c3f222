/*
 * Each create call returns a new AudioPlaybackCaptureConfiguration.Builder tied to the given
 * MediaProjection, for capturing other apps' playback audio.
 */
package app.quanolin;

import android.media.AudioPlaybackCaptureConfiguration;
import android.media.projection.MediaProjection;

public abstract class PlaybackCaptureFactory {

    public static AudioPlaybackCaptureConfiguration.Builder create(MediaProjection projection) {

        return new AudioPlaybackCaptureConfiguration.Builder(projection);
    }
}
