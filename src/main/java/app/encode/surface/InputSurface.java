package app.encode.surface;

import android.opengl.EGLSurface;
import android.view.Surface;

import app.filter.egl.EglCore;

/**
 * The encoder's input surface as an EGL window surface: frames drawn while it is current go to the
 * encoder when swapped, stamped with the presentation time set before.
 */
public class InputSurface {

    public final EglCore eglCore;
    public Surface surface;
    public final boolean releaseSurface;
    public EGLSurface eglSurface;

    public InputSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        this.eglCore = eglCore;
        this.surface = surface;
        this.releaseSurface = releaseSurface;
    }

    /** Creates the EGL surface and makes it current on the calling (render) thread. */
    public void prepare() {
        eglSurface = eglCore.createWindowSurface(surface);
        eglCore.makeCurrent(eglSurface);
    }

    /** Nanoseconds. */
    public void setPresentationTime(long nsecs) {
        eglCore.setPresentationTime(eglSurface, nsecs);
    }

    public boolean swapBuffers() {
        return eglCore.swapBuffers(eglSurface);
    }

    public void release() {
        if (eglSurface != null) {
            eglCore.releaseSurface(eglSurface);
            eglSurface = null;
        }
        if (releaseSurface && surface != null) {
            surface.release();
        }
        surface = null;
    }
}
