package app.gl.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.texture.util.TextureCache;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The render passes take their output textures from the renderer's TextureManager and release
 * them when the next pass has read them: a released texture goes back to the pool and is handed
 * out again for the same size and format.
 */
@RunWith(RobolectricTestRunner.class)
public class TexturePoolTest {

    @Test
    public void releasedPassOutputIsReusedForTheSameSizeOnly() {
        TextureManager manager = new TextureManager();
        GlTexture first = manager.createTextureSized(64, 32);
        first.retain();
        first.release();
        assertEquals("still held once by its pass", 1, first.getRefCount());
        first.release();

        GlTexture same = manager.createTextureSized(64, 32);
        assertSame(first, same);
        assertEquals(1, same.getRefCount());
        GlTexture other = manager.createTextureSized(32, 64);
        assertNotSame(same, other);
        assertTrue(other.getId() != same.getId());
    }

    @Test
    public void poolKeepsAtMostItsCapAndDeletesAfterRelease() {
        TexturePool pool = new TexturePool();
        pool.setMaxSize(2);
        GlTexture a = obtain(pool, 8);
        GlTexture b = obtain(pool, 9);
        GlTexture c = obtain(pool, 10);
        a.release();
        b.release();
        c.release();
        assertEquals(2, pool.idle.size());
        assertEquals("the oldest idle texture is deleted", 0, a.getId());

        pool.release();
        assertEquals(0, b.getId());
        GlTexture d = obtain(pool, 11);
        d.release();
        assertEquals("after release a recycled texture is deleted", 0, d.getId());
        assertTrue(pool.idle.isEmpty());
    }

    @Test
    public void growPoolRaisesTheCapOnlyPastItsUse() {
        TextureManager manager = new TextureManager();
        for (int i = 0; i < 20; i++) {
            manager.createTextureSized(4 + i, 4);
        }
        manager.growPool();
        assertEquals("a frame within the cap leaves it", 50, manager.texturePool.getMaxSize());
        for (int i = 0; i < 33; i++) {
            manager.createTextureSized(100 + i, 4);
        }
        manager.growPool();
        assertEquals("53 used of 50 raises it by the shortfall", 53, manager.texturePool.getMaxSize());
        for (int i = 0; i < 20; i++) {
            manager.createTextureSized(200 + i, 4);
        }
        manager.growPool();
        assertEquals("73 used of 53 raises it by at most 10%", 58, manager.texturePool.getMaxSize());
    }

    @Test
    public void ownedTextureIsDeletedAtItsLastReleaseAndAWrapperNever() {
        GlTexture owned = new GlTexture(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertTrue(owned.getId() > 0);
        owned.retain();
        owned.release();
        assertTrue(owned.getId() > 0);
        owned.release();
        assertEquals(0, owned.getId());

        GlTexture wrapper = GlTexture.wrap(7, 4, 4).retain();
        wrapper.release();
        wrapper.release();
        assertEquals(7, wrapper.getId());
        assertEquals(0, wrapper.getRefCount());
    }

    @Test
    public void imageOverTheCacheLimitStillReachesItsCallerAlive() throws Exception {
        // 4000 x 4000 x 4 = 64,000,000 bytes, over the 60 MiB limit by itself.
        File dir = File.createTempFile("cache", "");
        dir.delete();
        dir.mkdirs();
        Bitmap big = Bitmap.createBitmap(4000, 4000, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "big.png"))) {
            big.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        big.recycle();

        TextureCache cache = new TextureCache();
        GlTexture texture = cache.load(dir.getPath() + "/", "big.png");
        assertTrue("the caller's texture is not deleted", texture.getId() > 0);
        assertEquals(1, texture.getRefCount());
        assertTrue(cache.entries.isEmpty());
        assertEquals(0, cache.sizeBytes);
        new File(dir, "big.png").delete();
        dir.delete();
    }

    private static GlTexture obtain(TexturePool pool, int width) {
        return pool.obtain(android.opengl.GLES20.GL_TEXTURE_2D, 0, android.opengl.GLES20.GL_RGBA, width, width, 0,
                android.opengl.GLES20.GL_RGBA, android.opengl.GLES20.GL_UNSIGNED_BYTE, GlTexture.TextureOptions.DEFAULT, null);
    }
}
