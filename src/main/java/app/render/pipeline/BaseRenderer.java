/*
 * Runs a chain of RenderPass objects over one texture per frame, and keeps the sizes, the shared
 * TextureManager, the keyed attachments and the capture pass that passes reach through
 * RenderContext. initialize must run before renderFrame does any work. It builds the manager, lets
 * the subclass add its passes through createPasses, then appends a CapturePass at the end.
 * renderFrame then takes one of three paths: the subclass's pre and post passes when dualPass is
 * set, the post pass over a held captured frame, or every pass in order with each output becoming
 * the next input. Size and flag changes go through the subclass's postToThread or postToGl, and
 * release undoes initialize.
 */
package app.render.pipeline;

import android.opengl.GLES20;
import android.util.Size;

import app.gl.FramebufferRing;
import app.gl.GlResources;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.util.Assertions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 多个 {@link RenderPass} 组合的渲染器基类，提供尺寸、纹理管理、周期回收和视口处理.
 */
public abstract class BaseRenderer implements RenderContext {
    /**
     * Content size in pixels, changed only by updateSize and handed to every pass as its input
     * size.
     */
    public int contentWidth;
    public int contentHeight;
    /**
     * View size, handed to each pass as its output size by updateSize.
     */
    public int viewWidth, viewHeight;

    /**
     * Stops initialize from running twice and makes renderFrame return early until it is set;
     * release clears it.
     */
    public boolean initialized;
    /**
     * Passes in the order renderFrame runs them; the capture pass is added after createPasses, so
     * it comes last.
     */
    public final List<RenderPass> passes = new ArrayList<>(16);

    public TextureManager passManager;
    /**
     * Objects shared between passes by key; attach keeps at most one key per concrete class.
     */
    public final HashMap<Object, RenderPass> attachments = new HashMap<>();

    public FramebufferRing glHelper;

    public CapturePass capturePass;
    public boolean dualPass;

    /**
     * With initGl false no FramebufferRing is built and glHelper stays null, while
     * getMaxTextureSize and setViewport both dereference it.
     */
    public void initialize(boolean initGl) {
        if (initialized) {
            return;
        }
        if (initGl) {
            glHelper = new FramebufferRing(3);
        }
        passManager = new TextureManager();
        // The passes reach this renderer through GlResources on this (the GL) thread.
        GlResources.bind(this);
        // createPasses runs after the manager exists and GlResources is bound, so passes built
        // there can use both.
        createPasses();
        capturePass = new CapturePass(this);
        passes.add(capturePass);
        initialized = true;
    }

    public abstract void createPasses();

    @Override
    public TextureManager getPassManager() {
        return passManager;
    }

    public abstract RenderPass getPrePass();

    public abstract RenderPass getPostPass();

    public void addPass(RenderPass pass) {
        passes.add(pass);
    }

    public void requestCapture(boolean onOff) {
        if (capturePass == null) {
            return;
        }
        // The flag changes later on the worker thread; applyCapture re-reads the field because
        // release may have cleared it before the task runs.
        postToThread(() -> applyCapture(onOff));
    }

    private void applyCapture(boolean onOff) {
        CapturePass capturePass = this.capturePass;
        if (capturePass == null) {
            return;
        }
        capturePass.setCapturing(onOff);
    }

    /**
     * Unlike requestCapture this acts on the calling thread, and only when the requested state
     * differs from the current one.
     */
    public void setCapture(boolean onOff) {
        CapturePass capturePass = this.capturePass;
        if (capturePass != null && capturePass.isCapturing() != onOff) {
            this.capturePass.setCapturing(onOff);
        }
    }

    /**
     * 依次通过各 Pass 处理活动纹理，输出结果由最后一个 Pass 决定。
     */
    public void renderFrame(int drawWidth, int drawHeight) {
        // An uninitialized renderer or a zero or negative draw size skips the whole frame,
        // onFrameStart included.
        if (!initialized || drawWidth <= 0 || drawHeight <= 0) {
            return;
        }
        // Every pass gets onFrameStart once per frame, before any process call, whichever path
        // follows.
        for (RenderPass pass : passes) {
            pass.onFrameStart();
        }
        // Dual mode feeds a null input to the pre pass and its result to the post pass, releases
        // both outputs and never walks the pass list.
        if (dualPass) {
            GlTexture pre = getPrePass().process(null, drawWidth, drawHeight);
            GlTexture post = getPostPass().process(pre, drawWidth, drawHeight);
            pre.release();
            post.release();
            return;
        }
        // While capturing with a stored frame, that texture goes straight to the post pass instead
        // of through the chain; the capture pass keeps its own reference, so only the post pass
        // output is released here.
        if (capturePass.isCapturing() && capturePass.hasFrame()) {
            GlTexture captured = capturePass.getLastTexture();
            getPostPass().process(captured, drawWidth, drawHeight).release();
            return;
        }
        // The chain starts from a texture with id -1 at the draw size.
        GlTexture activeTexture = GlTexture.create(-1, drawWidth, drawHeight);
        passManager.clearUsedIds();
        for (RenderPass rp : passes) {
            // Each process call returns a texture with a reference added for the caller, and the
            // loop then releases its reference to the input. The input's live count is sampled
            // first so the check below can see whether the pass itself retained or released that
            // input.
            int inTextureCount = activeTexture.getLiveCount();
            System.currentTimeMillis();
            GlTexture out = rp.process(activeTexture, drawWidth, drawHeight);
            // When a pass returns a different texture, the input's count must be unchanged. A rise
            // or a drop is reported through Assertions with the pass's class name.
            if (!activeTexture.equals(out)) {
                if (activeTexture.getLiveCount() > inTextureCount) {
                    Assertions.assertTrueWithMessage(false, "!!! FBOAdapter 输入纹理可能存在内存泄漏，请检查#" + rp.getClass().getName());
                } else if (activeTexture.getLiveCount() < inTextureCount) {
                    Assertions.assertTrueWithMessage(false, "!!! FBOAdapter 输入纹理在pass内被释放了，请检查#" + rp.getClass().getName());
                }
            }
            activeTexture.release();
            activeTexture = out;
        }
        // Drops the last pass's output; clearUsedIds at the start and growPool here bracket each
        // full chain run on the manager.
        activeTexture.release();
        passManager.growPool();
    }

    public int getHeight() {
        return contentHeight;
    }

    public Size getSize() {
        return new Size(contentWidth, contentHeight);
    }

    public int getWidth() {
        return contentWidth;
    }

    public Size getViewSize() {
        return new Size(viewWidth, viewHeight);
    }

    /**
     * Teardown runs in this order: the ring, each pass's onRelease, the capture pass field, the
     * manager's framebuffer, both collections and the GlResources binding. Afterwards initialize
     * can run again.
     */
    public void release() {
        if (glHelper != null) {
            glHelper.release();
            glHelper = null;
        }
        for (RenderPass pass : passes) {
            pass.onRelease();
        }
        if (capturePass != null) {
            capturePass.onRelease();
            capturePass = null;
        }
        if (passManager != null) {
            passManager.releaseFramebuffer();
            passManager = null;
        }
        passes.clear();
        attachments.clear();
        GlResources.unbind(this);
        initialized = false;
    }

    /**
     * Uses the content size as the view size too; the change takes effect later, in the worker
     * task.
     */
    public void resize(int width, int height) {
        resizeAsync(width, height, width, height);
    }

    public void resizeAsync(int width, int height, int viewWidth, int viewHeight) {
        postToThread(() -> applySize(width, height, viewWidth, viewHeight));
    }

    /**
     * Runs on the calling thread and returns without touching any pass when all four values equal
     * the stored ones.
     */
    public void updateSize(int width, int height, int viewWidth, int viewHeight) {
        boolean changed = contentWidth != width || contentHeight != height
                || this.viewWidth != viewWidth || this.viewHeight != viewHeight;
        if (!changed) {
            return;
        }
        contentWidth = width;
        contentHeight = height;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;

        for (RenderPass pass : passes) {
            pass.setSize(width, height, viewWidth, viewHeight);
        }
    }

    private void applySize(int width, int height, int viewWidth, int viewHeight) {
        updateSize(width, height, viewWidth, viewHeight);
    }

    public void setDualPass(boolean dualPass) {
        // The flag is set by a task given to postToGl, not on the calling thread.
        postToGl(() -> storeDualPass(dualPass));
    }

    private void storeDualPass(boolean dualPass) {
        this.dualPass = dualPass;
    }

    @Override
    @SuppressWarnings("unchecked")
    public<T> T findByClass(Class<T> clazz) {
        // Compares each key's exact runtime class, so subclasses do not match; returns the first
        // hit in HashMap iteration order, or null.
        for (Map.Entry<Object, RenderPass> entry : attachments.entrySet()) {
            if (entry.getKey().getClass().equals(clazz)) {
                return (T)entry.getKey();
            }
        }
        return null;
    }

    @Override
    public void attach(Object key, RenderPass pass) {
        for (Object existingKey : attachments.keySet()) {
            // A key whose exact class is already present is ignored even if it is a different
            // object, so the first attachment of a class stays.
            if (existingKey.getClass().equals(key.getClass())) {
                return;
            }
        }
        attachments.put(key, pass);
    }

    @Override
    public RenderPass getAttachment(Object key) {
        return attachments.get(key);
    }

    @Override
    public void detach(Object key) {
        attachments.remove(key);
    }

    @Override
    public abstract void postToThread(Runnable runnable);

    @Override
    public abstract void postToGl(Runnable runnable);

    @Override
    @Deprecated
    public int getMaxTextureSize() {
        // Delegates to glHelper.getCurrentTexture(), so this needs initialize(true).
        return glHelper.getCurrentTexture();
    }

    @Override
    @Deprecated
    public void setViewport(int width, int height) {
        // Calls glHelper.acquire with the same size before setting the viewport from the origin.
        glHelper.acquire(width, height);
        GLES20.glViewport(0, 0, width, height);
    }
}
