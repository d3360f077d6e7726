/*
 * Keeps at most one decoded texture, keyed by a resource name, so repeated requests with the same
 * key reuse it. getTexture drops the held texture when the key changes, loads the new one from an
 * asset or a resource path, and returns a retained reference. release and destroy free it.
 */
package relight.render;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.weltetec.xt.util.BitmapUtil;

import app.config.RelightResources;
import app.gl.model.GlTexture;
import app.util.Assertions;

/**
 * 纹理缓存类
 */
public class TextureCache {

    public String key = null;
    public GlTexture texture = null;

    public final void release() {
        if (texture != null) texture.release();
        key = null;
        texture = null;
    }

    public void destroy() {
        release();
    }

    public GlTexture getTexture(String key) {
        // A null or empty key falls back to the built-in name, which is loaded from a bundled
        // asset rather than a resource path.
        if (TextUtils.isEmpty(key)) {
            key = "sewen_lengbaipi__jpg";
        }
        if (this.key != null && !this.key.equals(key)) {
            release();
        }
        if (this.key == null) {
            this.key = key;
            Bitmap bitmap;
            if (key.equals("sewen_lengbaipi__jpg")) {
                bitmap = BitmapUtil.getBitmapFromAsset("f06138a79e9af95c0704c6e37c1e74ea");
            } else {
                String path = RelightResources.getResourcePath(key);
                bitmap = BitmapUtil.decodeFileBitmap(path);
            }
            // load texture
            if (bitmap != null) {
                texture = new GlTexture(bitmap);
                // The bitmap is recycled once the texture has been built from it.
                bitmap.recycle();
            }
        }
        // The caller gets its own retained reference while the cache keeps the original.
        if (texture != null) return texture.retain();
        Assertions.assertTrueWithMessage(false, "texture不该为空");
        // If loading failed the key stays set, so later calls with that key skip loading and
        // return this 512 by 512 wrap of id 0.
        return GlTexture.wrap(0, 512, 512);
    }

}
