/*
 * Renders an input texture through a shape blur effect into a new texture whose size comes from
 * the canvas size and the blur radius. setRenderSize records the canvas size, and applyParams
 * records the radius and forwards the parameters to the inner effect. render then computes the
 * output size, draws into a fresh texture and returns it. The inner effect is created and
 * initialized in the constructor, initialized again on each render, and released and nulled in
 * destroy.
 */
package gl.effect.blur;

import android.graphics.Matrix;
import android.opengl.GLES20;
import android.util.Log;

import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import gl.effect.EffectParams;
import app.filter.params.BufferUtils;

import java.nio.FloatBuffer;
import java.util.Arrays;

/**
 * 多形状模糊渲染器
 */
public class MultiShapeBlurRender implements ShapeRenderer {

    //尺寸不小于这个最大边时，按模糊半径把纹理向这个尺寸缩小
    private static final int MAX_SMALL_SIZE = 480;
    //是否禁用缩放
    public boolean disableScaling;

    /**
     * Taken from uRadius, and reset to 0 when that key is absent, which keeps the output at full
     * canvas size.
     */
    public float radius;

    public float canvasWidth;
    public float canvasHeight;
    public int outputWidth;
    public int outputHeight;

    public final Matrix matrix;
    //原始顶点
    public final float[] vertices;
    //原始的顶点数据
    public final FloatBuffer vertexBuffer;
    public final FloatBuffer textureBuffer;

    public ImageShapeBlurEffect blurRenderer;

    public MultiShapeBlurRender(int shapeType) {
        matrix = new Matrix();
        // Both buffers start from the same eight zeros. Within this class, only the zero-size path
        // of setRenderSize rewrites vertexBuffer.
        vertices = new float[8];
        vertexBuffer = BufferUtils.createFloatBuffer(vertices);
        textureBuffer = BufferUtils.createFloatBuffer(vertices);

        blurRenderer = new ImageShapeBlurEffect(shapeType);
        blurRenderer.init();
    }

    public void clearScreen() {
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    @Override
    public GlTexture render(GlTexture texture, TextureManager textureManager) {
        // init runs on every render, passing through to the inner effect's init before it draws.
        init();
        computeTextureSize();
        GlTexture outputTexture = textureManager.createTextureSized(outputWidth, outputHeight);
        textureManager.bindOutput(outputTexture);
        clearScreen();
        blurRenderer.onSizeChanged(outputWidth, outputHeight);
        // Draws with the shared buffers from BufferUtils, not with this instance's own
        // vertexBuffer and textureBuffer.
        blurRenderer.draw(texture.getTextureId(), BufferUtils.vertexBuffer, BufferUtils.textureBuffer);
        textureManager.unbindFramebuffer();
        return outputTexture;
    }

    @Override
    public void setRenderSize(float width, float height) {
        // A side under 0.001 collapses the canvas to 0x0. computeTextureSize then sees a longer
        // side below 480 and produces a 0x0 output.
        if (width < 0.001f || height < 0.001f) {
            // 可能画布大小的宽或者高是0
            Log.e("MultiShapeBlurRender", "setRenderSize: Canvas' size is too small!");
            this.canvasWidth = 0;
            this.canvasHeight = 0;
            Arrays.fill(vertices, 0);
            vertexBuffer.clear();
            vertexBuffer.put(vertices).position(0);
            return;
        }

        // Fractions are cut off, so 1080.7 becomes 1080.
        this.canvasWidth = (float) ((int) width);
        this.canvasHeight = (float) ((int) height);
    }

    @Override
    public void init() {
        if (blurRenderer != null) {
            blurRenderer.init();
        }
    }

    @Override
    public void destroy() {
        if (blurRenderer != null) {
            blurRenderer.destroy();
            blurRenderer = null;
        }
    }

    @Override
    public void applyParams(EffectParams params) {
        if (params.contains("uRadius")) {
            this.radius = params.getFloat("uRadius");
        } else {
            radius = 0;
        }
        if (blurRenderer != null) {
            blurRenderer.applyParams(params);
        }
    }

    /**
     * 计算外部纹理相关内部纹理的大小
     */
    public final void computeTextureSize() {
        float size = Math.max(canvasWidth, canvasHeight);
        // Scaling applies only when the longer canvas side is at least 480 and disableScaling is
        // false; otherwise the output is the canvas size.
        if (!(size < MAX_SMALL_SIZE) && !disableScaling) {
            //缩小
            float value = radius / 3f;
            float percent = value >= 1 ? 1 : value;
            float pl = ((MAX_SMALL_SIZE - size) * percent);
            float max = size + pl;
            float scale = max / size;
            outputWidth = Math.round(canvasWidth * scale);
            outputHeight = Math.round(canvasHeight * scale);
        } else {
            this.outputWidth = (int) canvasWidth;
            this.outputHeight = (int) canvasHeight;
        }
        Log.e("blur_size", "canvasW: " + canvasWidth + "...  texW: " + outputWidth);
    }

}
