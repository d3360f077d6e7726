package app.filter.egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

/**
 * An EGL display and context, with the surfaces made for it. flags: FLAG_RECORDABLE asks for a
 * config that a MediaCodec input surface accepts, FLAG_TRY_GLES3 asks for an ES 3 context first
 * and falls back to ES 2.
 */
public class EglCore {
    public static final int FLAG_RECORDABLE = 1;
    public static final int FLAG_TRY_GLES3 = 2;
    public static final int EGL_RECORDABLE_ANDROID = 0x3142;

    public EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    public EGLContext context = EGL14.EGL_NO_CONTEXT;
    public EGLConfig config;
    public int glVersion;

    public EglCore() {
        this(null, 0);
    }

    public EglCore(EGLContext sharedContext, int flags) {
        if (sharedContext == null) {
            sharedContext = EGL14.EGL_NO_CONTEXT;
        }
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            display = EGL14.EGL_NO_DISPLAY;
            throw new RuntimeException("unable to initialize EGL14");
        }
        if ((flags & FLAG_TRY_GLES3) != 0) {
            EGLConfig config3 = chooseConfig(flags, 3);
            if (config3 != null) {
                EGLContext context3 = createContext(sharedContext, config3, 3);
                if (EGL14.eglGetError() == EGL14.EGL_SUCCESS && context3 != null) {
                    config = config3;
                    context = context3;
                    glVersion = 3;
                }
            }
        }
        if (context == EGL14.EGL_NO_CONTEXT) {
            EGLConfig config2 = chooseConfig(flags, 2);
            if (config2 == null) {
                throw new RuntimeException("unable to find a suitable EGLConfig");
            }
            context = createContext(sharedContext, config2, 2);
            checkEglError("eglCreateContext");
            config = config2;
            glVersion = 2;
        }
    }

    private EGLContext createContext(EGLContext sharedContext, EGLConfig config, int version) {
        int[] attribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, version, EGL14.EGL_NONE};
        return EGL14.eglCreateContext(display, config, sharedContext, attribs, 0);
    }

    private EGLConfig chooseConfig(int flags, int version) {
        int renderableType = version >= 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT;
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, renderableType,
                EGL14.EGL_NONE, 0,
                EGL14.EGL_NONE
        };
        if ((flags & FLAG_RECORDABLE) != 0) {
            attribs[attribs.length - 3] = EGL_RECORDABLE_ANDROID;
            attribs[attribs.length - 2] = 1;
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, configs.length, numConfigs, 0)) {
            return null;
        }
        return configs[0];
    }

    public EGLContext getContext() {
        return context;
    }

    public EGLContext getEglContext() {
        return context;
    }

    public int getGlVersion() {
        return glVersion;
    }

    public EGLSurface createWindowSurface(Object surface) {
        int[] attribs = {EGL14.EGL_NONE};
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, attribs, 0);
        checkEglError("eglCreateWindowSurface");
        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
        return eglSurface;
    }

    public EGLSurface createOffscreenSurface(int width, int height) {
        int[] attribs = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        EGLSurface eglSurface = EGL14.eglCreatePbufferSurface(display, config, attribs, 0);
        checkEglError("eglCreatePbufferSurface");
        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
        return eglSurface;
    }

    public EGLSurface createPbufferSurface(int width, int height) {
        return createOffscreenSurface(width, height);
    }

    public void makeCurrent(EGLSurface eglSurface) {
        EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);
    }

    public void makeCurrent(EGLSurface drawSurface, EGLSurface readSurface) {
        EGL14.eglMakeCurrent(display, drawSurface, readSurface, context);
    }

    public void makeNothingCurrent() {
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
    }

    public void detachCurrent() {
        makeNothingCurrent();
    }

    public boolean isCurrent(EGLSurface eglSurface) {
        return context.equals(EGL14.eglGetCurrentContext())
                && eglSurface.equals(EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW));
    }

    public boolean swapBuffers(EGLSurface eglSurface) {
        return EGL14.eglSwapBuffers(display, eglSurface);
    }

    public void setPresentationTime(EGLSurface eglSurface, long nsecs) {
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, nsecs);
    }

    public int querySurface(EGLSurface eglSurface, int what) {
        int[] value = new int[1];
        EGL14.eglQuerySurface(display, eglSurface, what, value, 0);
        return value[0];
    }

    /**
     * Waits until the GL commands issued so far have run.
     */
    public void finishRendering() {
        GLES20.glFinish();
    }

    public void releaseSurface(EGLSurface eglSurface) {
        EGL14.eglDestroySurface(display, eglSurface);
    }

    public void destroySurface(EGLSurface eglSurface) {
        releaseSurface(eglSurface);
    }

    public void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        config = null;
    }

    private void checkEglError(String msg) {
        int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }
}
