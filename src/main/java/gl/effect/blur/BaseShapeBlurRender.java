/*
 * Base for shape blur renderers that drive a DirectionalBlurFilter created by the subclass. render
 * initializes the filter, derives an output size from the canvas size and blur radius, draws into
 * a new texture of that size, and returns it. setRenderSize and applyParams must run before
 * render, since they supply the canvas size and radius that computeOutputSize reads.
 */
package gl.effect.blur;

import android.graphics.Matrix;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

import app.filter.params.BufferUtils;
import gl.effect.EffectParams;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

public abstract class BaseShapeBlurRender implements ShapeRenderer {
    public DirectionalBlurFilter blurFilter;

    public final Matrix matrix = new Matrix();
    public final float[] vertexCoords = new float[8];

    /**
     * Both buffers start from the all-zero coordinate array; only vertexBuffer is rewritten here,
     * when a canvas size is rejected.
     */
    public final FloatBuffer vertexBuffer;
    public final FloatBuffer textureBuffer;

    public boolean fixedSize;
    public float radius;
    public float canvasWidth;
    public float canvasHeight;
    public int outputWidth;
    public int outputHeight;

    public BaseShapeBlurRender() {
        vertexBuffer = BufferUtils.toFloatBuffer(vertexCoords);
        textureBuffer = BufferUtils.toFloatBuffer(vertexCoords);
        // Called from the constructor, before any subclass field initializers have run.
        createFilter();
    }

    public void clearBackground() {
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    @Override
    public GlTexture render(GlTexture input, TextureManager textureManager) {
        init();
        computeOutputSize();
        GlTexture output = textureManager.createTextureSized(outputWidth, outputHeight);
        textureManager.bindOutput(output);
        draw(input.getTextureId(), textureManager);
        textureManager.unbindFramebuffer();
        return output;
    }

    @Override
    public void setRenderSize(float width, float height) {
        // A near-zero size zeroes the canvas and the vertex coordinates, so computeOutputSize then
        // yields a 0×0 output.
        if (width < 0.001f || height < 0.001f) {
            Log.e("BaseShapeBlurRender", "setRenderSize: Canvas' size is too small!");
            canvasWidth = 0;
            canvasHeight = 0;
            Arrays.fill(vertexCoords, 0);
            ((Buffer)vertexBuffer).clear();
            ((Buffer)vertexBuffer.put(vertexCoords)).position(0);
            return;
        }
        // Sizes are truncated to whole pixels, so 1080.7 becomes 1080.
        canvasWidth = (int) width;
        canvasHeight = (int) height;
    }

    public abstract void createFilter();

    public abstract void draw(int textureId, TextureManager textureManager);

    @Override
    public void init() {
        blurFilter.initIfNeeded();
    }

    @Override
    public void destroy() {
        if (blurFilter != null) {
            blurFilter.destroy();
            blurFilter = null;
        }
    }

    @Override
    public void applyParams(EffectParams params) {
        // A missing radius resets to 0, which turns off the downscaling in computeOutputSize.
        if (params.contains("uRadius")) {
            radius = params.getFloat("uRadius");
        } else {
            radius = 0f;
        }
    }

    public final void computeOutputSize() {
        // 画布较大时，根据半径把输出尺寸向 MAX_SIZE 缩小
        float originSize = Math.max(canvasWidth, canvasHeight);
        final float MAX_SIZE = 480f;

        float scale = 1f;
        if (originSize < MAX_SIZE || fixedSize) {
            // 画布太小或固定尺寸时不缩放
            outputWidth = (int) canvasWidth;
            outputHeight = (int) canvasHeight;
        } else {
            // Example: a 1920×1080 canvas with radius 0.5 gives maxSize 1920 + (480 − 1920) × 0.5
            // = 1200, scale 0.625 and a 1200×675 output. A radius of 1 or more shrinks the long
            // side to 480.
            float zoomFactor = radius >= 1 ? 1f : radius;
            float maxSize = originSize + (MAX_SIZE - originSize) * zoomFactor;
            scale = maxSize / originSize;
            outputWidth = Math.round(canvasWidth * scale);
            outputHeight = Math.round(canvasHeight * scale);
        }
    }
}
