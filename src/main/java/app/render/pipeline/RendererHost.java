/*
 * Declares host controls for recording, mirroring, visibility, looping, pausing, output size and
 * lifecycle. stopRecording, onSurfaceReady and onDestroy do nothing; every other method throws.
 */
package app.render.pipeline;

public class RendererHost {
    public void startRecording() {
        // throw null raises a NullPointerException, so a call here fails at once.
        throw null;
    }

    public void stopRecording() {
    }

    public void setRecording(boolean onOff) {
        throw null;
    }

    public void releaseHost() {
        throw null;
    }

    public void setMirrored(boolean onOff) {
        throw null;
    }

    public void setVisible(boolean onOff) {
        throw null;
    }

    public void onSurfaceReady() {
    }

    public void prepareSurface() {
        throw null;
    }

    public void setLooping(boolean onOff) {
        throw null;
    }

    public void setPaused(boolean paused) {
        throw null;
    }

    public void stop() {
        throw null;
    }

    public void onDestroy() {
    }

    public void setOutputSize(int width, int height) {
        throw null;
    }
}
