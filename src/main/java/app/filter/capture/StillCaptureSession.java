package app.filter.capture;

import app.encode.EncoderConfig;
import app.encode.surface.InputSurface;
import app.filter.egl.EglCore;
import app.overlay.codec.AudioRecordEncoder;
import app.overlay.codec.VideoEncoder;

/**
 * One recorded segment of the camera: the frames the camera drawer draws into the encoder's input
 * surface go to an MP4 file, with the microphone's sound when asked. Runs on the drawer's GL
 * thread, whose EGL context draws into the encoder surface.
 */
public class StillCaptureSession {

    public EncoderConfig output;
    public VideoEncoder videoEncoder;
    public InputSurface inputSurface;
    public long startTimeNs = -1;
    public long lastFrameNs = -1;
    public boolean closed;

    public void configure(EglCore eglCore, int width, int height, String path, boolean withAudio) throws Exception {
        output = EncoderConfig.fromPath(path);
        videoEncoder = new VideoEncoder(width, height, 30, 0, output);
        inputSurface = new InputSurface(eglCore, videoEncoder.getInputSurface(), false);
        inputSurface.prepare();
        output.attachEncoders(videoEncoder, withAudio ? new AudioRecordEncoder(output) : null);
    }

    /**
     * Makes the encoder's surface the drawing target.
     */
    public void makeCurrent() {
        inputSurface.eglCore.makeCurrent(inputSurface.eglSurface);
    }

    /**
     * Hands what was drawn into the encoder surface to the encoder, stamped with the time since
     * the segment's first frame.
     */
    public void encodeFrame() {
        long now = System.nanoTime();
        if (startTimeNs < 0) {
            startTimeNs = now;
        }
        lastFrameNs = now;
        inputSurface.setPresentationTime(now - startTimeNs);
        inputSurface.swapBuffers();
        output.drain();
    }

    /**
     * Milliseconds recorded so far.
     */
    public long getTimeCost() {
        return startTimeNs < 0 ? 0 : (lastFrameNs - startTimeNs) / 1000000L;
    }

    /**
     * Ends the segment and keeps its file.
     */
    public void close() {
        if (!closed) {
            closed = true;
            output.stop(true);
        }
        releaseSurface();
    }

    /**
     * Drops an unfinished segment (its file is deleted); after close it only frees what is left.
     */
    public void cancel() {
        if (!closed && output != null) {
            closed = true;
            output.stop(false);
        }
        releaseSurface();
    }

    private void releaseSurface() {
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }
}
