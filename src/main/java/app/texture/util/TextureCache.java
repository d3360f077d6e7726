package app.texture.util;

import android.graphics.Bitmap;

import com.weltetec.xt.util.BitmapUtil;

import app.gl.model.GlTexture;
import app.util.Assertions;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An LRU texture cache capped at 60 MiB. sizeBytes must always equal the summed textureSize of
 * every entry.
 */
public class TextureCache {

    /**
     * Access order (true) makes iteration start at the least recently used entry, which
     * evictOverflow removes first.
     */
    public final LinkedHashMap<String, GlTexture> entries = new LinkedHashMap<>(16, 0.75f, true);
    public long sizeBytes = 0;

    public GlTexture load(String dir, String name) {
        // The key is plain concatenation of dir and name, so dir needs its trailing separator for
        // keys to stay distinct.
        String key = dir + name;
        GlTexture texture = entries.get(key);

        if (texture == null) {
            Bitmap bitmap = BitmapUtil.decodeFileBitmap(new File(dir, name).getPath());
            if (bitmap != null) {
                texture = new GlTexture(bitmap);
                bitmap.recycle();

                // The map holds its own retained reference and the one from construction goes to
                // the caller, so an image over the limit by itself, evicted at once, stays valid.
                entries.put(key, texture.retain());
                sizeBytes += textureSize(texture);
                evictOverflow();
                return texture;
            }
        }

        if (texture != null) {
            // A hit gets its own retained reference to release; the map keeps its one.
            return texture.retain();
        } else {
            Assertions.assertTrueWithMessage(false, "纹理加载失败， 返回空纹理");
            // On failure callers get a 10x10 wrapper around texture id 0 instead of null.
            return GlTexture.wrap(0, 10, 10);
        }
    }

    public final void evictOverflow() {
        Iterator<Map.Entry<String, GlTexture>> iterator = entries.entrySet().iterator();
        // The limit is 60 * 1024 * 1024 = 62,914,560 bytes.
        while (sizeBytes > 60 * 1024 * 1024 && iterator.hasNext()) {
            Map.Entry<String, GlTexture> entry = iterator.next();
            iterator.remove();
            GlTexture texture = entry.getValue();
            sizeBytes -= textureSize(texture);
            texture.release();
        }
    }

    public void clear() {
        for (GlTexture texture : entries.values()) {
            sizeBytes -= textureSize(texture);
            texture.release();
        }
        entries.clear();
        Assertions.assertTrue(sizeBytes == 0);
    }

    public static int textureSize(GlTexture texture) {
        // This assumes 4 bytes per pixel, so 1024x1024 counts as 4,194,304 bytes.
        return texture.width() * texture.height() * 4;
    }
}
