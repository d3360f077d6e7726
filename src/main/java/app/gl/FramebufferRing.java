package app.gl;

/**
 * A ring of offscreen framebuffers. Each acquire binds the next one at the given size, so the
 * textures of the last size - 1 targets stay readable while the next is drawn into.
 */
public class FramebufferRing {
    public final TextureFramebuffer[] targets;
    public int current = -1;

    public FramebufferRing(int size) {
        targets = new TextureFramebuffer[size];
        for (int i = 0; i < size; i++) {
            targets[i] = new TextureFramebuffer();
        }
    }

    /**
     * Binds the next framebuffer of the ring for drawing at width x height.
     */
    public void acquire(int width, int height) {
        current = (current + 1) % targets.length;
        targets[current].setup(width, height);
    }

    /**
     * The texture of the framebuffer bound by the last acquire, or 0 before any.
     */
    public int getCurrentTexture() {
        return current < 0 ? 0 : targets[current].getTextureId();
    }

    /**
     * Binds back what was bound before the last acquire.
     */
    public void restore() {
        if (current >= 0) {
            targets[current].restoreFramebuffer();
        }
    }

    public void release() {
        for (TextureFramebuffer target : targets) {
            target.release();
        }
        current = -1;
    }
}
