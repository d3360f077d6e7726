/*
 * Keeps one rendered mask texture per type, subtype and color, and grows it one stroke at a time.
 * updateMask loads the landmarks into a FaceMesh and hands the mesh, the texture pool and the
 * currently stored texture to a BrushStrokeFilter. The texture it renders then replaces the stored
 * one. The cache owns every stored texture and releases it when it is replaced, when its entries
 * or its type are released, when the frame size changes, or on release. setPool and setSize must
 * be called before updateMask, because updateMask reads the pool, width and height.
 */
package app.face.mask;

import android.graphics.PointF;
import android.util.Size;

import app.face.contour.PointGeometry;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

import java.util.HashMap;
import java.util.Map;

public class FaceMaskCache {
    /**
     * Nested by type, then subtype, then color; after releaseEntries a color key can map to null.
     */
    public final Map<Integer, Map<Integer, Map<Integer, GlTexture>>> cache = new HashMap<>();
    public TextureManager pool;
    public BrushStrokeFilter renderer;
    public FaceMesh mesh;
    public int width;
    public int height;

    public FaceMaskCache() {
        // Both fields are still null when the constructor runs, so both objects are always created
        // here.
        if (renderer == null) {
            renderer = new BrushStrokeFilter();
        }

        if (mesh == null) {
            mesh = new FaceMesh();
        }
    }

    public boolean updateMask(
            int type,
            int subtype,
            int color,
            float[] landmarks,
            PointF p1,
            PointF p2,
            float sizeFactor,
            boolean fill
    ) {
        // Returns false and leaves the cache untouched when there is nothing to draw with; a color
        // of -1 counts as no color.
        if (landmarks == null || color == -1 || pool == null) return false;

        // Nothing is drawn when the two points coincide
        float scaleFactor = PointGeometry.distanceBetween(p1, p2);
        if (scaleFactor <= 0f) return false;

        Size frameSize = new Size(width, height);
        mesh.setLandmarks(landmarks, frameSize);
        renderer.setMesh(mesh);
        renderer.setFrameBuffer(pool);

        // Get the current texture for the provided type, subtype and color
        GlTexture srcTexture = null;

        // Missing levels are created here so that the rendered result can be stored below.
        Map<Integer, Map<Integer, GlTexture>> typeMap = cache.get(type);
        if (typeMap == null) {
            typeMap = new HashMap<>();
            cache.put(type, typeMap);
        }

        Map<Integer, GlTexture> typeGroup = typeMap.get(subtype);
        if (typeGroup != null) {
            srcTexture = typeGroup.get(color);
        } else {
            typeGroup = new HashMap<>();
            typeMap.put(subtype, typeGroup);
        }

        // The stored texture, or null on the first stroke for this key, becomes the renderer's
        // source.
        renderer.setSrcTexture(srcTexture);
        GlTexture result = renderer.render(p1, p2, sizeFactor, frameSize, fill);

        // Release the previous texture before storing the new one
        if (srcTexture != null) srcTexture.release();
        // The release above must come after render, because render reads srcTexture; the cache
        // owns result until it is replaced or cleared.
        typeGroup.put(color, result);
        return true;
    }

    public void releaseEntries(int type, int subtype) {
        Map<Integer, Map<Integer, GlTexture>> sub = cache.get(type);
        if (sub == null) return;
        Map<Integer, GlTexture> group = sub.get(subtype);
        if (group == null) return;

        // Keys are kept with a null value, so getMask returns null and the next updateMask starts
        // with no source; put on an existing key is not a structural change, so iterating keySet
        // stays valid.
        for (Integer color : group.keySet()) {
            GlTexture texture = group.get(color);
            if (texture != null) texture.release();
            group.put(color, null);
        }
    }

    /**
     * Releases every texture under the type and empties its subtype maps, but the now empty type
     * map stays in cache.
     */
    public void releaseKey(int type) {
        Map<Integer, Map<Integer, GlTexture>> typeMap = cache.get(type);
        if (typeMap == null) return;
        for (Integer subtype : typeMap.keySet()) {
            Map<Integer, GlTexture> group = typeMap.get(subtype);
            if (group == null) continue;
            for (Integer color : group.keySet()) {
                GlTexture texture = group.get(color);
                if (texture != null) texture.release();
            }
            group.clear();
        }
        typeMap.clear();
    }

    public GlTexture getMask(int type, int subtype, int color) {
        Map<Integer, Map<Integer, GlTexture>> mapType = cache.get(type);
        if (mapType == null) return null;
        Map<Integer, GlTexture> group = mapType.get(subtype);
        if (group == null) return null;
        return group.get(color);
    }

    public void setSize(int width, int height) {
        // Stored textures were rendered at the old size, so any change drops them all: going from
        // 720x1280 to 1080x1920 clears the cache, while setting 720x1280 again keeps it.
        if (width != this.width || height != this.height) {
            clearCache();
        }

        this.width = width;
        this.height = height;
    }

    /**
     * Afterwards renderer and mesh are null, and updateMask dereferences both.
     */
    public void release() {
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }

        if (mesh != null) {
            mesh.release();
            mesh = null;
        }

        clearCache();
    }

    public final void clearCache() {
        for (Map<Integer, Map<Integer, GlTexture>> typeMap : cache.values()) {
            if (typeMap == null) continue;

            for (Map<Integer, GlTexture> typeGroup : typeMap.values()) {
                // Skips the null values left by releaseEntries.
                for (GlTexture texture : typeGroup.values()) {
                    if (texture != null) texture.release();
                }
                typeGroup.clear();
            }
            typeMap.clear();
        }
        cache.clear();
    }

    public void setPool(TextureManager pool) {
        this.pool = pool;
    }
}
