package app.gl.model;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps released textures for reuse: obtain hands back an idle texture of the same format and
 * size when there is one, else allocates a new one. At most maxSize idle textures are kept; the
 * oldest are deleted beyond that. All calls need a current GL context.
 */
public class TexturePool {
    public final ArrayList<GlTexture> idle = new ArrayList<>();
    public int maxSize = 20;
    public boolean released;

    public GlTexture obtain(int target, int level, int internalFormat, int width, int height, int border, int format, int type,
                           GlTexture.TextureOptions options, GlTexture.OnRecycleListener listener) {
        GlTexture texture = null;
        for (Iterator<GlTexture> it = idle.iterator(); it.hasNext(); ) {
            GlTexture t = it.next();
            if (t.target == target && t.level == level && t.internalFormat == internalFormat && t.width == width
                    && t.height == height && t.border == border && t.format == format && t.type == type) {
                it.remove();
                texture = t;
                break;
            }
        }
        if (texture == null) {
            texture = new GlTexture(target, level, internalFormat, width, height, border, format, type, null);
        }
        texture.pool = this;
        texture.recycleListener = listener;
        texture.refCount = 1;
        if (texture.options != options) {
            texture.applyOptions(options);
        }
        return texture;
    }

    /**
     * Takes a texture back, whatever its count; a texture already idle is left as it is.
     */
    public void recycle(GlTexture texture) {
        if (idle.contains(texture)) {
            return;
        }
        texture.refCount = 0;
        GlTexture.OnRecycleListener listener = texture.recycleListener;
        texture.recycleListener = null;
        if (listener != null) {
            listener.onRecycle(texture);
        }
        if (released) {
            delete(texture);
            return;
        }
        idle.add(texture);
        trim();
    }

    private void trim() {
        while (idle.size() > maxSize) {
            delete(idle.remove(0));
        }
    }

    private static void delete(GlTexture texture) {
        texture.pool = null;
        if (texture.id > 0) {
            texture.delete();
        }
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        trim();
    }

    public void increaseMaxSize(int amount) {
        setMaxSize(maxSize + amount);
    }

    /**
     * Deletes the idle textures; the pool stays usable.
     */
    public void clear() {
        for (GlTexture texture : idle) {
            delete(texture);
        }
        idle.clear();
    }

    /**
     * Deletes the idle textures, and textures recycled later are deleted too.
     */
    public void release() {
        released = true;
        clear();
    }
}
