package app.overlay.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import androidx.core.util.Consumer;

import com.weltetec.xt.media.MediaType;

/**
 * H.264 encoder fed through its input surface. Sizes are rounded down to even numbers, which
 * encoders require.
 */
public class VideoEncoder extends MediaEncoderBase {

    public final int width;
    public final int height;
    public Surface inputSurface;
    public int sourceTrackIndex;
    public int frameInterval = 1;
    public Consumer<Object> frameCallback;

    public VideoEncoder(int width, int height, int frameRate, int bitRate, EncoderListener listener) throws Exception {
        super(listener, MediaType.VIDEO);
        this.width = width / 2 * 2;
        this.height = height / 2 * 2;
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", this.width, this.height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // A missing or unknown bitrate falls back to 4 bits per pixel and second at 30 fps.
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate > 0 ? bitRate : this.width * this.height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate > 0 ? frameRate : 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, frameInterval);
        codec = MediaCodec.createEncoderByType("video/avc");
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = codec.createInputSurface();
        codec.start();
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The video track of the source, kept with the output. */
    public void setTrackIndex(int trackIndex) {
        sourceTrackIndex = trackIndex;
    }

    public void setFrameInterval(int seconds) {
        frameInterval = seconds;
    }

    /** Hears when the encoded file is complete. */
    public void setFrameCallback(Consumer<Object> callback) {
        frameCallback = callback;
    }

    public void notifyFrameDone(Object output) {
        if (frameCallback != null) {
            frameCallback.accept(output);
        }
    }

    @Override
    public synchronized void release() {
        super.release();
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }
}
