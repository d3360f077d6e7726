/*
 * Caches GL textures decoded from image files, keyed by path. It hands out retained references
 * while keeping one of its own. The access-ordered LinkedHashMap iterates from the least recently
 * used entry, so trimToLimits evicts from that end until the entry count and the estimated byte
 * total are both within limits. After release, any newly loaded texture leaves the map at once,
 * but the caller still gets its own reference.
 */
package app.texture.util;

import android.graphics.Bitmap;

import com.weltetec.xt.util.BitmapUtil;

import app.gl.model.GlTexture;
import app.util.Assertions;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CountedTextureCache {
    public final LinkedHashMap<String, GlTexture> entries = new LinkedHashMap<>(4, 0.75f, true);

    /**
     * A negative limit means no limit; the no-argument constructor leaves both limits at -1.
     */
    public long maxBytes = -1;
    public long sizeBytes = 0;
    public int maxCount = -1;
    public int count = 0;
    public boolean released = false;

    public CountedTextureCache(int maxCount, long maxBytes) {
        this.maxCount = maxCount;
        this.maxBytes = maxBytes;
    }

    public Bitmap decodeBitmap(String assetRelativePath) {
        Bitmap bitmap = BitmapUtil.decodeFileBitmap(assetRelativePath);
        Assertions.requireNonNullWithMessage(bitmap, "重写该方法");
        return bitmap;
    }

    public GlTexture loadTexture(String assetRelativePath) {
        Bitmap bitmap = decodeBitmap(assetRelativePath);
        if (bitmap != null) {
            GlTexture texture = new GlTexture(bitmap);
            bitmap.recycle();
            return texture;
        } else {
            return null;
        }
    }

    public GlTexture get(String assetRelativePath) {
        GlTexture texture = entries.get(assetRelativePath);

        if (texture != null) {
            return texture.retain();
        } else {
            texture = loadTexture(assetRelativePath);
            if (texture != null) {
                // On a miss the map keeps a retained reference and the caller gets the one from
                // construction, so each side releases its own.
                entries.put(assetRelativePath, texture.retain());
                sizeBytes += textureSize(texture);
                count += 1;
                // Example: with maxCount 2, loading A, then B, then C makes count 3 and evicts A.
                // Had A been fetched again after B, B would be evicted instead.
                trimToLimits();
                return texture;
            }
        }

        Assertions.assertTrueWithMessage(false, "纹理加载失败， 返回空纹理");
        // If loading fails, a 10x10 wrapper around texture id 0 is returned and is not cached.
        return GlTexture.wrap(0, 10, 10);
    }

    public final boolean isOverLimit() {
        return (maxBytes >= 0 && sizeBytes > maxBytes)
                || (maxCount >= 0 && count > maxCount);
    }

    public final void trimToLimits() {
        if (released) {
            clearAll();
        } else if (isOverLimit()) {
            Iterator<Map.Entry<String, GlTexture>> iterator = entries.entrySet().iterator();
            while (isOverLimit() && iterator.hasNext()) {
                Map.Entry<String, GlTexture> entry = iterator.next();
                iterator.remove();
                GlTexture texture = entry.getValue();
                sizeBytes -= textureSize(texture);
                count -= 1;
                texture.release();
            }
        }
    }

    public void release() {
        released = true;
        clearAll();
    }

    public void clearAll() {
        for (GlTexture texture : entries.values()) {
            sizeBytes -= textureSize(texture);
            count -= 1;
            texture.release();
        }
        entries.clear();

        Assertions.assertTrue(count == 0);
        Assertions.assertTrue(sizeBytes == 0);
    }

    public static int textureSize(GlTexture texture) {
        // Estimated at 4 bytes per pixel, so a 512x512 texture counts as 1,048,576 bytes.
        return texture.width() * texture.height() * 4;
    }

    public CountedTextureCache() {
    }
}
