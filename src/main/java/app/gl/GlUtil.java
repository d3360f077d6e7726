/*
 * Static helpers for OpenGL ES 2.0 work on the calling thread's current context. They cover direct
 * native-order buffers for vertex and pixel data, texture creation and bitmap upload, shader
 * compile and link, and reads of framebuffer or texture pixels into bitmaps and byte arrays. They
 * also compute aspect-ratio rectangles and run capability queries whose results are cached. A
 * static block fills the shared matrices and full-frame quad buffers once at class load. Several
 * public fields are aliases of one array or buffer, so a write through one is seen through all.
 * Every GL call here needs a current context, except getGlInfo(false), which makes its own.
 */
package app.gl;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.text.TextUtils;
import android.util.Log;

import app.filter.egl.EglCore;

import com.weltetec.xt.media.util.Rotation;
import com.prilaren.utils.EncryptShaderUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class GlUtil {
    public static final float[] identityMatrix;
    /**
     * Built by rotating 270 degrees about -z, which is the same turn as +90 about +z, so its
     * values match rotate90Matrix up to float rounding.
     */
    public static final float[] rotate270Matrix;
    public static final float[] rotate90Matrix;
    public static final float[] rotate180Matrix;
    /**
     * -90 degrees about +z, the same turn as +270 about +z.
     */
    public static final float[] rotateMinus90Matrix;
    public static final float[] flipYMatrix;
    public static final float[] flipXMatrix;
    public static final float[] flipXYMatrix;
    /**
     * Clip-space corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
     * Drawing these 4 vertices as GL_TRIANGLE_STRIP covers the whole viewport with two triangles.
     */
    public static final float[] cubeVertices;
    /**
     * Matched corner for corner to cubeVertices, so vertex (-1,-1) samples (0,0).
     * textureCoordsFlipped swaps t, so an image drawn with it is upside down compared with this.
     */
    public static final float[] textureCoords;
    public static final float[] textureCoordsFlipped;
    /**
     * CUBE_VERTEX_BUFFER and positionBuffer are this same object, so its position is shared state:
     * a caller that moves it changes what every other user reads.
     */
    public static final FloatBuffer cubeVertexBuffer;
    public static final FloatBuffer textureCoordBuffer;
    public static final FloatBuffer textureCoordFlippedBuffer;
    public static final FloatBuffer rotate90Buffer;
    public static final FloatBuffer rotate180Buffer;
    public static final FloatBuffer rotate270Buffer;
    public static final float[] IDENTITY_MATRIX;
    public static final float[] textureMatrix;
    public static final float[] colorMatrix;
    public static final float[] colorMatrixIdentity;
    public static final float[] COLOR_MATRIX;
    public static final float[] VERTEX_MATRIX;
    public static final float[] TEXTURE_NO_ROTATION;
    public static final FloatBuffer CUBE_VERTEX_BUFFER;
    public static final FloatBuffer TEXTURE_COORD_BUFFER;
    public static final FloatBuffer positionBuffer;
    public static final FloatBuffer textureBuffer;
    /**
     * Cached result of getGlInfo; null until its first call.
     */
    public static volatile GlInfo glInfo = null;
    /**
     * -1 means not yet checked, 1 means supported and 0 means not supported; set by
     * supportsHalfFloatColorBuffer.
     */
    public static int halfFloatState = -1;


    /**
     * Copies data into a direct buffer in native byte order, 4 bytes per float, which is the
     * layout GL's Java bindings read from native memory.
     */
    public static FloatBuffer toFloatBuffer(float[] data){
        FloatBuffer fb= ByteBuffer.allocateDirect(data.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(data);
        // put left the position at the end; resetting it to 0 makes GL read from the first
        // element.
        fb.position(0);
        return fb;
    }

    public static FloatBuffer createFloatBuffer(float[] data) {
        return toFloatBuffer(data);
    }

    public static IntBuffer toIntBuffer(int[] data) {
        return createIntBuffer(data);
    }

    /**
     * 2 bytes per short; otherwise the same as toFloatBuffer.
     */
    public static ShortBuffer createShortBuffer(short[] data) {
        ShortBuffer sb = ByteBuffer.allocateDirect(data.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer().put(data);
        sb.position(0);
        return sb;
    }

    public static IntBuffer createIntBuffer(int[] data) {
        IntBuffer ib = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asIntBuffer().put(data);
        ib.position(0);
        return ib;
    }

    public static ByteBuffer createByteBuffer(byte[] data) {
        ByteBuffer bb = ByteBuffer.allocateDirect(data.length).order(ByteOrder.nativeOrder()).put(data);
        bb.position(0);
        return bb;
    }

    /**
     * Logs the pending GL error, if any, with the operation that raised it.
     */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e("GLUtil", op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    /**
     * The source of a hidden shader by its key, like getTmpShaderString.
     */
    public static String vertexShader(String key) {
        return getTmpShaderString(key);
    }

    /**
     * Colour 0xAARRGGBB as r, g, b in 0..1 into rgb[0..2].
     */
    public static void setRgb(float[] rgb, int color) {
        rgb[0] = ((color >> 16) & 0xff) / 255f;
        rgb[1] = ((color >> 8) & 0xff) / 255f;
        rgb[2] = (color & 0xff) / 255f;
    }

    /**
     * Colour 0xAARRGGBB as r, g, b, a in 0..1 into rgba[0..3].
     */
    public static void setArgb(float[] rgba, int color) {
        setRgb(rgba, color);
        rgba[3] = ((color >>> 24) & 0xff) / 255f;
    }

    /**
     * Compiles both stages, attaches them, links, then deletes the shader objects. Attached
     * shaders are only flagged for deletion and GL frees them with the program. Compile and link
     * status are not queried here; glGetProgramiv with GL_LINK_STATUS reports the link result.
     */
    public static int createProgram(String vertex,String fragment){
        int program=GLES20.glCreateProgram();
        int vertexShader=compileShader(GLES20.GL_VERTEX_SHADER,vertex);
        int fragmentShader=compileShader(GLES20.GL_FRAGMENT_SHADER,fragment);

        GLES20.glAttachShader(program,vertexShader);
        GLES20.glAttachShader(program,fragmentShader);

        GLES20.glLinkProgram(program);

        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    public static void deleteTexture(int textureId){
        GLES20.glDeleteTextures(1,new int[]{textureId},0);
    }

    /**
     * Creates a GL_TEXTURE_2D with linear filtering and edge clamping and uploads the bitmap at
     * level 0. Returns the new id, or -1.
     */
    public static int loadTexture(Bitmap bitmap){
        final int[] textureId={0};

        // glGenTextures is called up to 10 times while the id stays 0. Texture names are positive,
        // so 0 means no name came back, as happens when no context is current.
        int maxTry=0;
        while(textureId[0]<=0&&maxTry<10){
            maxTry++;
            GLES20.glGenTextures(1,textureId,0);
        }

        if(textureId[0]>0){
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,textureId[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D,0,bitmap,0);
        }

        // The error is read once after all tries, so it is whatever is pending at this point. On
        // failure nothing was bound and the bitmap is left untouched.
        if(textureId[0]<=0){
            Log.d("GLUtil", "loadTexture: code="+GLES20.glGetError());
            return -1;
        }else{
            return textureId[0];
        }
    }

    /**
     * Uploads bitmap into textureId, or into a new texture when textureId is not positive, and
     * returns the texture's id. recycle true recycles the bitmap afterwards.
     */
    public static int loadTexture(Bitmap bitmap, int textureId, boolean recycle) {
        int id;
        // A non-positive id, including the -1 that loadTexture returns on failure, asks for a new
        // texture. If that creation fails as well, -1 comes back, and the bitmap is still recycled
        // when recycle is true.
        if (textureId <= 0) {
            id = loadTexture(bitmap);
        } else {
            id = textureId;
            // texImage2D reallocates storage at the bitmap's size, so a reused texture takes the
            // new size while keeping its filter and wrap settings.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        }
        // When recycle is true the caller must not use the bitmap after this call.
        if (recycle && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return id;
    }

    public static int uploadTexture(Bitmap bitmap, int textureId, boolean recycle) {
        return loadTexture(bitmap, textureId, recycle);
    }

    public static int updateTexture(Bitmap bitmap, int textureId, boolean recycle) {
        return loadTexture(bitmap, textureId, recycle);
    }

    public static int loadBitmap(Bitmap bitmap) {
        return loadTexture(bitmap);
    }

    public static int uploadBitmap(Bitmap bitmap) {
        return loadTexture(bitmap);
    }

    public static int createTexture(Bitmap bitmap) {
        return loadTexture(bitmap);
    }

    public static int createTexture(Bitmap bitmap, int textureId, boolean recycle) {
        return loadTexture(bitmap, textureId, recycle);
    }

    /**
     * A new empty GL_TEXTURE_2D with linear filtering and edge clamping, left bound.
     */
    public static int generateTexture() {
        final int[] textureId = {0};
        // Unlike loadTexture there is no retry, so a 0 id is bound and returned as it is.
        GLES20.glGenTextures(1, textureId, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textureId[0];
    }

    /**
     * Creates a GL_TEXTURE_EXTERNAL_OES texture, the target a SurfaceTexture writes producer
     * frames into. It holds no image until such a producer fills it.
     */
    public static int createTexture(){
        final int[] textureId={0};
        int maxTry=0;
        // Same 10-try loop as loadTexture, but the id is then bound and returned even if it is
        // still 0.
        while(textureId[0]<=0&&maxTry<10){
            maxTry++;
            GLES20.glGenTextures(1,textureId,0);
        }
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,textureId[0]);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
        return textureId[0];
    }

    /**
     * Creates, loads and compiles one shader of the given type without checking the result.
     * ShaderProgram.compileShader, by contrast, passes the info log to Assertions.
     */
    public static int compileShader(int type, String source) {
        final int shader=GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader,source);

        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * Reads width x height from the origin of the bound framebuffer, flipped so that row 0 is the
     * top.
     */
    public static Bitmap captureBitmap(int width,int height){
        return readBitmapFromFramebuffer(width,height,true);
    }

    /**
     * Reads RGBA bytes from the bound framebuffer into an ARGB_8888 bitmap. That config stores
     * each pixel as R,G,B,A bytes in memory, so the bytes copy across without conversion.
     */
    public static Bitmap readBitmap(int x, int y, int width, int height, boolean flipped){
        Bitmap retVal = null;
        try {
            // 4 bytes per pixel; a 1920x1080 read needs 8,294,400 bytes.
            int size = width * height * 4;
            ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());

            GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
            retVal = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            retVal.copyPixelsFromBuffer(pixelBuffer);

            // clear only resets position and limit; the direct memory is freed when the buffer is
            // garbage collected.
            pixelBuffer.clear();

            // 是否需要翻转图像
            if(flipped){
                // glReadPixels returns the bottom row first, so without this flip the bitmap is
                // upside down.
                retVal=flipBitmapVertically(retVal);
            }
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
        }
        return retVal;
    }

    /**
     * Reads a region of a texture through a temporary framebuffer, rows bottom first.
     */
    public static Bitmap readBitmap(int textureId, int x, int y, int width, int height) {
        // The caller's framebuffer binding is saved and restored, so this can run while another
        // framebuffer is bound.
        int[] saved = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, saved, 0);
        int[] fbo = new int[1];
        GLES20.glGenFramebuffers(1, fbo, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
        // The texture must be a GL_TEXTURE_2D in a color-renderable format; otherwise the
        // framebuffer is incomplete and glReadPixels reports an error.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
        Bitmap bitmap = readBitmap(x, y, width, height, false);
        // Rebinding the saved framebuffer before deleting the temporary one matters: GL resets the
        // binding to 0 when a bound framebuffer is deleted.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, saved[0]);
        GLES20.glDeleteFramebuffers(1, fbo, 0);
        return bitmap;
    }

    /**
     * flipped true turns the rows top first, as a Bitmap keeps them.
     */
    public static Bitmap readBitmap(int textureId, int x, int y, int width, int height, boolean flipped) {
        Bitmap bitmap = readBitmap(textureId, x, y, width, height);
        // A null result from an out-of-memory read passes through without a flip.
        return flipped && bitmap != null ? flipBitmapVertically(bitmap) : bitmap;
    }

    public static Bitmap readRgbaBitmap(int x, int y, int width, int height) {
        return readBitmap(x, y, width, height, false);
    }

    public static Bitmap readRgbaBitmapDirect(int x, int y, int width, int height) {
        return readBitmap(x, y, width, height, false);
    }

    /**
     * RGBA bytes of a region of the bound framebuffer, rows bottom first.
     */
    public static ByteBuffer readPixelsDirect(int x, int y, int width, int height) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        // Position 0 lets buffer.get copy from the first byte, as readPixelsBytes relies on.
        buffer.position(0);
        return buffer;
    }

    /**
     * RGBA bytes of a region of framebuffer fbo; the binding before the call is restored.
     */
    public static ByteBuffer readPixels(int fbo, int x, int y, int width, int height) {
        int[] saved = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, saved, 0);
        // An fbo of 0 reads the default window or surface framebuffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
        ByteBuffer buffer = readPixelsDirect(x, y, width, height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, saved[0]);
        return buffer;
    }

    /**
     * RGBA bytes of a region of a texture.
     */
    public static byte[] readPixelsBytes(int textureId, int x, int y, int width, int height) {
        int[] saved = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, saved, 0);
        int[] fbo = new int[1];
        GLES20.glGenFramebuffers(1, fbo, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
        ByteBuffer buffer = readPixelsDirect(x, y, width, height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, saved[0]);
        GLES20.glDeleteFramebuffers(1, fbo, 0);
        // Holds width * height * 4 bytes: R,G,B,A per pixel, bottom row first.
        byte[] bytes = new byte[width * height * 4];
        buffer.get(bytes);
        return bytes;
    }

    public static Bitmap readBitmapFromFramebuffer(int width,int height,boolean flipped){
        return readBitmap(0,0,width,height,flipped);
    }

    /**
     * Returns a new bitmap mirrored top to bottom and recycles the input, so callers must keep
     * only the returned one.
     */
    public static Bitmap flipBitmapVertically(Bitmap bitmap){
        android.graphics.Matrix matrix=new android.graphics.Matrix();
        // A scale of (1,-1) mirrors the rows; createBitmap shifts the result back into positive
        // coordinates.
        matrix.setScale(1,-1);

        Bitmap flipped=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
        if(!bitmap.isRecycled())bitmap.recycle();
        return flipped;
    }

    /**
     * Returns a rectangle of ratio expectRatio that contains the whole source, is centred on it,
     * and extends past it on one axis. When the source ratio is within ratioTolerance of
     * expectRatio, the source bounds come back unchanged.
     */
    public static RectF getCenterCropRect(float srcWidth, float srcHeight, float expectRatio,float ratioTolerance){
        float srcRatio=srcWidth/srcHeight;
        float ratioDiff=Math.abs(srcRatio-expectRatio);
        if(ratioDiff<=ratioTolerance)return new RectF(0,0,srcWidth,srcHeight);

        if(srcRatio<expectRatio){
            float appropriateWidth=expectRatio*srcHeight;
            // Example: a 100x100 source with expectRatio 2 gives width 200 and moveX -50, so the
            // rect is (-50, 0, 150, 100).
            float moveX=(appropriateWidth-srcWidth)/-2;
            return new RectF(moveX,0,moveX+appropriateWidth,srcHeight);
        }else if(srcRatio>expectRatio){
            // Example: 200x100 with expectRatio 1 gives height 200 and moveY -50, so the rect is
            // (0, -50, 200, 150).
            float moveY=(srcWidth/expectRatio-srcHeight)/-2;
            return new RectF(0,moveY,srcWidth,moveY+(srcWidth/expectRatio));
        }else{
            return new RectF(0,0,srcWidth,srcHeight);
        }
    }

    /**
     * Each edge is truncated toward zero, so 25.5 becomes 25. A tolerance of 0 means any ratio
     * difference triggers the fit.
     */
    public static Rect getCenterInsideIntRect(int srcWidth, int srcHeight, float expectRatio) {
        RectF rectF = getCenterInsideRect(srcWidth, srcHeight, expectRatio, 0);
        return new Rect((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
    }

    public static RectF getCenterInsideRectDefault(float srcWidth, float srcHeight, float expectRatio){
        return getCenterInsideRect(srcWidth, srcHeight, expectRatio, 0);
    }

    /**
     * Returns the largest rectangle of ratio expectRatio that fits inside the source, centred on
     * it.
     */
    public static RectF getCenterInsideRect(float srcWidth, float srcHeight, float expectRatio, float ratioTolerance){
        float srcRatio=srcWidth/srcHeight;
        float ratioDiff=Math.abs(srcRatio-expectRatio);
        if(ratioDiff<=ratioTolerance)return new RectF(0,0,srcWidth,srcHeight);

        if(srcRatio<expectRatio){
           // 计算适应高度
           float appropriateHeight = srcWidth / expectRatio;
           // Example: 100x100 with expectRatio 2 gives height 50 and moveY 25, so the rect is (0,
           // 25, 100, 75).
           float moveY = (srcHeight - appropriateHeight) / 2;
           return new RectF(0,moveY,srcWidth, moveY + appropriateHeight);
        }else if(srcRatio>expectRatio){
            // 计算适应宽度
            float appropriateWidth = expectRatio * srcHeight;
            // Example: 200x100 with expectRatio 1 gives width 100 and moveX 50, so the rect is
            // (50, 0, 150, 100).
            float moveX = (srcWidth - appropriateWidth) / 2;
            return new RectF(moveX,0, moveX + appropriateWidth, srcHeight);
        }else{
            return new RectF(0,0,srcWidth,srcHeight);
        }
    }

    /**
     * The glGetString results of the context current at the first getGlInfo call. shaderPrecision
     * is 1 when fragment highp float is available, 2 for mediump only, and 3 for neither.
     */
    public static class GlInfo {
        public String renderer;
        public String vendor;
        public String version;
        public int shaderPrecision;
    }

    // context 为 true 表示当前线程已有 GL 上下文，否则临时创建离屏上下文
    public static synchronized GlInfo getGlInfo(boolean context) {
        // Only the first call queries GL; later calls return the cache and ignore context. Because
        // the method is synchronized, two first calls cannot both build an offscreen context.
        if (glInfo == null) {
            EglCore eglCore = null;
            EGLSurface eglSurface = null;
            if (!context) {
                eglCore = new EglCore();
                // A 2x2 offscreen surface is enough because only strings and precision formats are
                // read and nothing is drawn.
                eglSurface = eglCore.createOffscreenSurface(2, 2);
                eglCore.makeCurrent(eglSurface);
            }
            glInfo = new GlInfo();
            glInfo.renderer = GLES20.glGetString(GLES20.GL_RENDERER);
            glInfo.vendor = GLES20.glGetString(GLES20.GL_VENDOR);
            glInfo.version = GLES20.glGetString(GLES20.GL_VERSION);
            final int[] range = new int[2];
            final int[] precision = new int[1];
            // 精度从高到低
            GLES20.glGetShaderPrecisionFormat(GLES20.GL_FRAGMENT_SHADER, GLES20.GL_HIGH_FLOAT, range, 0, precision, 0);
            // precision[0] is the reported precision in bits; 0 means the format is not supported.
            if (precision[0] > 0) {
                glInfo.shaderPrecision = 1;
            } else {
                GLES20.glGetShaderPrecisionFormat(GLES20.GL_FRAGMENT_SHADER, GLES20.GL_MEDIUM_FLOAT, range, 0, precision, 0);
                if (precision[0] > 0) {
                    glInfo.shaderPrecision = 2;
                } else {
                    glInfo.shaderPrecision = 3;
                }
            }
            // The temporary context is torn down in reverse order of setup: make nothing current,
            // release the surface, then release the core.
            if (!context) {
                eglCore.makeNothingCurrent();
                eglCore.releaseSurface(eglSurface);
                eglCore.release();
            }
        }
        return glInfo;
    }

    /**
     * Reads GL_MAX_TEXTURE_SIZE from the current context; without one, param keeps its initial 0.
     */
    public static int getMaxTextureSize() {
        final int[] param = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, param, 0);
        return param[0];
    }

    /**
     * Reads the extension string once and caches the answer in halfFloatState. A null or empty
     * string counts as supported, as does either the half-float or the float color-buffer
     * extension.
     */
    public static boolean supportsHalfFloatColorBuffer() {
        if (halfFloatState == -1) {
            final String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
            if (TextUtils.isEmpty(extensions) || extensions.contains("GL_EXT_color_buffer_half_float") || extensions.contains("GL_EXT_color_buffer_float")) {
                halfFloatState = 1;
            } else {
                halfFloatState = 0;
            }
        }
        return halfFloatState == 1;
    }

    public static float[] createIdentityMatrix(){
        float[] matrix=new float[16];
        Matrix.setIdentityM(matrix,0);
        return matrix;
    }

    /**
     * Reads one pixel of the bound framebuffer and packs its R,G,B,A bytes as 0xAARRGGBB.
     */
    public static int readPixelColor(int x, int y) {
        ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(x, y, 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
        byte[] color = new byte[4];
        pixelBuffer.get(color);
        // Java bytes are signed, so a shift can spread sign bits, and each mask keeps only that
        // byte's own 8 bits. Bytes 0x80,0x20,0x30,0xFF give 0xFF802030; without the mask, 0x80 <<
        // 16 would set every high bit.
        return (color[3] << 24 & 0xff000000) | (color[0] << 16 & 0x00ff0000) | (color[1] << 8 & 0x0000ff00) | (color[2] & 0x000000ff);
    }

    public static ByteBuffer readPixelBuffer(int width, int height) {
        // Reads from origin 0,0 of the bound framebuffer. Unlike readPixelsDirect, the position is
        // not reset before returning.
        ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
        return pixelBuffer;
    }

    /**
     * The text of a shader kept in res/raw.
     */
    public static String readShaderFromRaw(int rawId) {
        return EncryptShaderUtil.instance.getShaderStringFromRaw(rawId);
    }

    /**
     * Prefixes the key with tmp/, so key a.glsl reads the asset tmp/a.glsl.
     */
    public static String getTmpShaderString(String path) {
        return getShaderString("tmp/" + path);
    }

    /**
     * The shader text of an asset (decrypted as needed). A shader the tree does not ship (the
     * hidden, hex-named ones) reads as "" rather than null: its program then links nothing and
     * draws nothing, and the filters that edit shader text (array sizes, blend snippets) keep
     * working instead of stopping the thread that builds them.
     */
    public static String getShaderString(String path) {
        String text = EncryptShaderUtil.instance.getShaderStringFromAsset(path);
        return text == null ? "" : text;
    }

    static {
        // The aliases below share arrays: identityMatrix, IDENTITY_MATRIX and VERTEX_MATRIX are
        // one array, and a write to it reaches every user.
        identityMatrix = createIdentityMatrix();
        IDENTITY_MATRIX = identityMatrix;
        VERTEX_MATRIX = identityMatrix;
        // The texture-coordinate matrix that leaves coordinates as they are.
        colorMatrix = createIdentityMatrix();
        // textureMatrix, colorMatrixIdentity and COLOR_MATRIX are the same array as colorMatrix,
        // which is separate from identityMatrix.
        textureMatrix = colorMatrix;
        colorMatrixIdentity = colorMatrix;
        COLOR_MATRIX = colorMatrix;

        rotate90Matrix = createIdentityMatrix();
        Matrix.rotateM(rotate90Matrix, 0, 90f, 0, 0, 1);

        rotateMinus90Matrix = createIdentityMatrix();
        Matrix.rotateM(rotateMinus90Matrix, 0, -90f, 0, 0, 1);

        rotate180Matrix = createIdentityMatrix();
        Matrix.rotateM(rotate180Matrix, 0, 180f, 0, 0, 1);

        rotate270Matrix = createIdentityMatrix();
        Matrix.rotateM(rotate270Matrix, 0, 270f, 0, 0, -1);

        // Negates y only. The matrix is column-major, so the -1 sits at row and column 1.
        flipYMatrix = new float[]{
                1f, 0f, 0f, 0f,
                0f, -1f, 0f, 0f,
                0f, 0f, 1f, 0f,
                0f, 0f, 0f, 1f
        };
        flipXMatrix=new float[]{
                -1f, 0f, 0f, 0f,
                0f, 1f, 0f, 0f,
                0f, 0f, 1f, 0f,
                0f, 0f, 0f, 1f
        };
        // Negating both x and y is the same as a 180-degree turn about z.
        flipXYMatrix=new float[]{
                -1f, 0f, 0f, 0f,
                0f, -1f, 0f, 0f,
                0f, 0f, 1f, 0f,
                0f, 0f, 0f, 1f
        };

        cubeVertices = new float[]{
                -1f, -1f,
                1f, -1f,
                -1f, 1f,
                1f, 1f
        };

        textureCoords = new float[]{
                0f, 0f,
                1f, 0f,
                0f, 1f,
                1f, 1f
        };
        textureCoordsFlipped = new float[]{
                0f, 1f,
                1f, 1f,
                0f, 0f,
                1f, 0f
        };

        TEXTURE_NO_ROTATION = textureCoords;
        // The aliases that follow share these buffer objects, including their positions.
        cubeVertexBuffer = toFloatBuffer(cubeVertices);
        textureCoordBuffer = toFloatBuffer(textureCoords);
        CUBE_VERTEX_BUFFER = cubeVertexBuffer;
        TEXTURE_COORD_BUFFER = textureCoordBuffer;
        positionBuffer = cubeVertexBuffer;
        textureBuffer = textureCoordBuffer;
        textureCoordFlippedBuffer = toFloatBuffer(textureCoordsFlipped);

        // Each rotated coordinate set is copied into its own direct buffer once, at class load.
        rotate90Buffer = toFloatBuffer(RotationCoords.getRotatedTextureCoords(Rotation.ROTATION_90, true, false));
        rotate180Buffer = toFloatBuffer(RotationCoords.getRotatedTextureCoords(Rotation.ROTATION_180, false, true));
        rotate270Buffer = toFloatBuffer(RotationCoords.getRotatedTextureCoords(Rotation.ROTATION_270, true, false));
    }
}
