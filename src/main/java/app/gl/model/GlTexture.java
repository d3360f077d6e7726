package app.gl.model;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import android.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A GL texture with a reference count. A texture made here (from a bitmap or a size) starts with
 * one reference, its maker's, and deletes its GL name when the last one is released; one taken
 * from a {@link TexturePool} goes back to the pool instead. A wrapper around a name owned
 * elsewhere ({@link #wrap}) starts with none and never deletes it.
 */
public class GlTexture {

    public static class TextureOptions {
        public static final TextureOptions DEFAULT = new TextureOptions(GLES20.GL_LINEAR, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE);
        public static final TextureOptions LINEAR = DEFAULT;
        public static final TextureOptions NEAREST = new TextureOptions(GLES20.GL_NEAREST, GLES20.GL_NEAREST, GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE);
        // The image being edited and the textures it is blended with.
        public static final TextureOptions SOURCE = DEFAULT;
        public static final TextureOptions PRIMARY = DEFAULT;
        public static final TextureOptions SECONDARY = DEFAULT;
        public static final TextureOptions MASK = DEFAULT;

        public final int minFilter;
        public final int magFilter;
        public final int wrapS;
        public final int wrapT;

        public TextureOptions(int minFilter, int magFilter, int wrapS, int wrapT) {
            this.minFilter = minFilter;
            this.magFilter = magFilter;
            this.wrapS = wrapS;
            this.wrapT = wrapT;
        }
    }

    public interface OnRecycleListener {
        void onRecycle(GlTexture texture);
    }

    public int id;
    public final int target;
    public final int level;
    public final int internalFormat;
    public final int width;
    public final int height;
    public final int border;
    public final int format;
    public final int type;
    public TextureOptions options = TextureOptions.DEFAULT;
    public float cropX, cropY;

    public int refCount;
    public final boolean owned;
    public TexturePool pool;
    public OnRecycleListener recycleListener;

    GlTexture(int id, int target, int width, int height, boolean owned) {
        this.id = id;
        this.target = target;
        this.level = 0;
        this.internalFormat = GLES20.GL_RGBA;
        this.width = width;
        this.height = height;
        this.border = 0;
        this.format = GLES20.GL_RGBA;
        this.type = GLES20.GL_UNSIGNED_BYTE;
        this.owned = owned;
        this.refCount = owned ? 1 : 0;
    }

    /**
     * Allocates a texture of the given format, filled from pixels or left undefined when null.
     */
    public GlTexture(int target, int level, int internalFormat, int width, int height, int border, int format, int type, Buffer pixels) {
        this.target = target;
        this.level = level;
        this.internalFormat = internalFormat;
        this.width = width;
        this.height = height;
        this.border = border;
        this.format = format;
        this.type = type;
        this.owned = true;
        this.refCount = 1;
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        this.id = ids[0];
        GLES20.glBindTexture(target, id);
        setParameters(options);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glTexImage2D(target, level, internalFormat, width, height, border, format, type, pixels);
        GLES20.glBindTexture(target, 0);
    }

    public GlTexture(int width, int height) {
        this(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
    }

    public GlTexture(Bitmap bitmap) {
        this(0, GLES20.GL_TEXTURE_2D, bitmap.getWidth(), bitmap.getHeight(), true);
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        this.id = ids[0];
        GLES20.glBindTexture(target, id);
        setParameters(options);
        GLUtils.texImage2D(target, 0, bitmap, 0);
        GLES20.glBindTexture(target, 0);
    }

    /**
     * Wraps a texture name owned elsewhere; releasing the wrapper never deletes it.
     */
    public static GlTexture wrap(int id, int width, int height) {
        return new GlTexture(id, GLES20.GL_TEXTURE_2D, width, height, false);
    }

    public static GlTexture create(int id, int width, int height) {
        return wrap(id, width, height);
    }

    public static GlTexture fromId(int id, int width, int height) {
        return wrap(id, width, height);
    }

    public static GlTexture fromTextureId(int id, int width, int height) {
        return wrap(id, width, height);
    }

    public static GlTexture placeholder(int id, int width, int height) {
        return wrap(id, width, height);
    }

    public GlTexture retain() {
        refCount++;
        return this;
    }

    public GlTexture copy() {
        return retain();
    }

    public GlTexture duplicate() {
        return retain();
    }

    public GlTexture cloneTexture() {
        return retain();
    }

    public GlTexture detach() {
        return retain();
    }

    /**
     * Drops one reference. At zero a pooled texture returns to its pool and an owned one is
     * deleted.
     */
    public void release() {
        if (refCount <= 0) {
            return;
        }
        refCount--;
        if (refCount > 0) {
            return;
        }
        if (pool != null) {
            pool.recycle(this);
        } else if (owned && id > 0) {
            delete();
        }
    }

    final void delete() {
        GLES20.glDeleteTextures(1, new int[]{id}, 0);
        id = 0;
    }

    public void recycle() {
        release();
    }

    public void releaseRef() {
        release();
    }

    public int getRefCount() {
        return refCount;
    }

    public int getLiveCount() {
        return refCount;
    }

    public int getId() {
        return id;
    }

    public int getTextureId() {
        return id;
    }

    public int id() {
        return id;
    }

    public int textureId() {
        return id;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int getTarget() {
        return target;
    }

    public int getLevel() {
        return level;
    }

    public int getInternalFormat() {
        return internalFormat;
    }

    public int getBorder() {
        return border;
    }

    public int getFormat() {
        return format;
    }

    public int getType() {
        return type;
    }

    public TextureOptions getOptions() {
        return options;
    }

    public float getCropX() {
        return cropX;
    }

    public float getCropY() {
        return cropY;
    }

    /**
     * Sets the sampling options of this texture; it is left bound on the active unit.
     */
    public void applyOptions(TextureOptions options) {
        this.options = options;
        GLES20.glBindTexture(target, id);
        setParameters(options);
    }

    final void setParameters(TextureOptions options) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, options.minFilter);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, options.magFilter);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, options.wrapS);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, options.wrapT);
    }

    public void bind() {
        GLES20.glBindTexture(target, id);
    }

    public void bind(int unit) {
        bindToUnit(unit);
    }

    /**
     * Binds to a unit given as GL_TEXTUREn.
     */
    public void bindToUnit(int unit) {
        GLES20.glActiveTexture(unit);
        GLES20.glBindTexture(target, id);
    }

    /**
     * Reads the texture's pixels back through a temporary framebuffer, rows bottom first as GL
     * stores them.
     */
    public Bitmap toBitmap() {
        return toBitmap(false);
    }

    /**
     * flipped true turns the rows top first, as a Bitmap keeps them.
     */
    public Bitmap toBitmap(boolean flipped) {
        Framebuffer framebuffer = new Framebuffer();
        framebuffer.attachColorTexture(this);
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        framebuffer.unbind();
        framebuffer.delete();
        if (flipped) {
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            matrix.setScale(1, -1);
            Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            bitmap.recycle();
            return upright;
        }
        return bitmap;
    }

    public Bitmap readBitmap() {
        return toBitmap();
    }
}
