package app.encode;

import android.opengl.EGLContext;

import app.encode.surface.InputSurface;
import app.filter.egl.EglCore;
import app.overlay.codec.AacEncoder;
import app.overlay.codec.VideoEncoder;

/**
 * The output of a re-encode (the import compress): an MP4 file fed by a surface-input H.264
 * encoder, drawn through this encoder's own EGL context on the calling thread, and by an AAC
 * encoder for the source's audio.
 */
public class Encoder {

    public EncoderConfig output;
    public VideoEncoder videoEncoder;
    public AacEncoder audioEncoder;
    public EglCore eglCore;
    public InputSurface inputSurface;

    /**
     * width and height are the target size (rounded down to even); a bitrate of 0 or less lets the
     * video encoder pick one from the size.
     */
    public void configure(String outputPath, int width, int height, int frameRate, int bitrate,
                          boolean hasAudio, int videoTrack) throws Exception {
        output = EncoderConfig.fromPath(outputPath);
        try {
            videoEncoder = new VideoEncoder(width, height, frameRate, bitrate, output);
            videoEncoder.setTrackIndex(videoTrack);
            audioEncoder = hasAudio ? new AacEncoder(output) : null;
        } catch (Exception e) {
            if (videoEncoder != null) {
                videoEncoder.release();
            }
            output.stop(false);
            output = null;
            throw e;
        }
    }

    /**
     * Makes the encoder's input surface current on the calling thread and starts encoding.
     */
    public void start() {
        eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
        inputSurface = new InputSurface(eglCore, videoEncoder.getInputSurface(), false);
        inputSurface.prepare();
        output.attachEncoders(videoEncoder, audioEncoder);
    }

    public EGLContext getEglContext() {
        return eglCore != null ? eglCore.getEglContext() : null;
    }

    public int getWidth() {
        return videoEncoder.getWidth();
    }

    public int getHeight() {
        return videoEncoder.getHeight();
    }

    /**
     * Submits what was drawn to the input surface, stamped ptsNs (nanoseconds).
     */
    public void encodeFrame(long ptsNs) {
        inputSurface.setPresentationTime(ptsNs);
        output.drain();
        inputSurface.swapBuffers();
    }

    /**
     * False while the audio encoder has no free input buffer; a failed sample counts as consumed.
     */
    public boolean enqueueAudio(byte[] pcm, long ptsUs) {
        if (audioEncoder == null) {
            return true;
        }
        try {
            return audioEncoder.enqueueRaw(pcm, pcm.length, ptsUs);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /** Microseconds of the last encoded video frame, -1 before the first. */
    public long getTimestamp() {
        return videoEncoder != null ? videoEncoder.lastPtsUs : -1;
    }

    public void drainFrame() {
        output.drain();
    }

    /** The input is complete: the file is finished and kept. */
    public void stop() {
        output.stop(true);
    }

    /** Drops an unfinished file, then frees the surfaces. */
    public void cancel() {
        if (output != null && !output.saved) {
            output.stop(false);
        }
        release();
    }

    public void release() {
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }
}
