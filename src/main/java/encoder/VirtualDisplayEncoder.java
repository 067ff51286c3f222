/*
 * Sets up an H.264 encoder that takes its input from a Surface, and mirrors the screen into that
 * surface through a virtual display of the projection. prepare creates the codec and the input
 * surface, which start needs for the display. onResume asks for a key frame after a pause,
 * endInput ends the stream at the surface, and release frees the display, then the base session,
 * then the surface. The codec field and the rest of the lifecycle come from CaptureSession.
 */
package encoder;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Bundle;
import android.view.Surface;

import java.io.IOException;

/**
 * H.264 encoder fed by a virtual display of the projection, which mirrors the screen onto the
 * codec's input surface while recording.
 */
public class VirtualDisplayEncoder extends CaptureSession {

    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int FRAME_RATE = 30;

    private final MediaProjection projection;
    private final int width;
    private final int height;
    private final int densityDpi;
    private Surface inputSurface;
    private VirtualDisplay virtualDisplay;

    public VirtualDisplayEncoder(ScreenEncoder muxer, SessionListener listener, MediaProjection projection,
                                 int width, int height, int densityDpi) {
        super(muxer, listener);
        this.projection = projection;
        // Encoders take even sizes only.
        this.width = width & ~1;
        this.height = height & ~1;
        this.densityDpi = densityDpi;
    }

    @Override
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
        // COLOR_FormatSurface tells the encoder its frames arrive through a Surface rather than
        // through input buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // A quarter of the pixels per second: 1080 × 2340 × 30 / 4 gives 18,954,000 bits per
        // second. Even 3840 × 2160 × 30 stays within int range.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * FRAME_RATE / 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // Asks for a key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec = MediaCodec.createEncoderByType(MIME);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface must be created after configure and before the codec starts.
        inputSurface = codec.createInputSurface();
    }

    @Override
    void start() {
        super.start();
        // Android 14 refuses a virtual display of a projection that has no callback.
        projection.registerCallback(new MediaProjection.Callback() {
        }, null);
        // AUTO_MIRROR makes the display show the default screen's content, so every screen frame
        // is drawn into the codec's surface.
        virtualDisplay = projection.createVirtualDisplay("ScreenEncoder", width, height, densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, inputSurface, null, null);
    }

    @Override
    void onResume() {
        // Frames were dropped while paused, so the next one must not depend on them.
        Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        codec.setParameters(params);
    }

    @Override
    void endInput() {
        // A Surface-fed encoder ends its input with this call instead of queuing an end-of-stream
        // buffer.
        codec.signalEndOfInputStream();
    }

    @Override
    void release() {
        // The display is released first, so it stops drawing into the surface before the codec and
        // the surface go away.
        if (virtualDisplay != null) virtualDisplay.release();
        super.release();
        if (inputSurface != null) inputSurface.release();
    }
}
