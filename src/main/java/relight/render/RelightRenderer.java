/*
 * Turns the input texture gl into a relit image through a fixed chain of GPU passes, drawing each
 * stage into a framebuffer bound through helper. Above 6500 K the input is first blended with a
 * cached tone-map texture. The layers are pasted onto a canvas bounded by 512 by 512, and each
 * layer's face mesh, posed from its mask weights, is folded into a ping-pong pair of buffers.
 * Results tinted by the preset temperature are blended, blurred by softness and merged with the
 * input in the ambient pass. gl, context, layers, preset and helper must be set before render, and
 * reset frees the passes.
 */
package relight.render;

import static android.opengl.GLES20.GL_RGBA;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES30.GL_HALF_FLOAT;
import static android.opengl.GLES30.GL_RGBA16F;

import com.weltetec.xt.model.relight3d.preset.contents.TemperatureLightPresetContents;

import app.beauty.pass.FaceMaskFilter;
import app.beauty.pass.FaceMeshRenderer;
import app.beauty.pass.LightingFilter;
import app.beauty.pass.PositionOnlyFilter;
import app.beauty.pass.TextureQuadFilter;
import app.beauty.pass.ThreeTextureFilter;
import app.face.contour.FloatGeometry;
import app.filter.effect.ExposureIntensityFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.util.Assertions;
import gl.blur.BlurFilter;
import gl.blur.GlClearUtils;
import gl.mesh.MeshBuffers;
import relight.layer.MaskData;
import relight.layer.RenderLayer;
import vision.pose.FacePose;

import java.util.List;

/**
 * 重光照渲染器类
 */
public class RelightRenderer {

    public final ExposureIntensityFilter shadowPass = new ExposureIntensityFilter();
    public final PositionOnlyFilter highlightPass = new PositionOnlyFilter();
    public final TextureQuadFilter midtonePass = new TextureQuadFilter();
    public final FaceMeshRenderer lightPass = new FaceMeshRenderer();
    public final FaceMaskFilter maskPass = new FaceMaskFilter();
    public final LightingFilter colorPass = new LightingFilter();
    public final ThreeTextureFilter blendPass = new ThreeTextureFilter();
    public final BlurFilter blurPass = new BlurFilter();
    public final AmbientPass ambientPass = new AmbientPass();

    public final TextureCache cachePass = new TextureCache();

    public GlTexture gl;
    public MeshBuffers context;
    public List<RenderLayer> layers;
    public TemperatureLightPresetContents preset;
    public TextureManager helper;

    /**
     * Standard sRGB transfer curve: linear with slope 12.92 up to 0.0031308, otherwise a 1/2.4
     * power; for example 0.001 gives 0.01292 and 0.5 gives about 0.735. Nothing is clamped, so
     * negative input stays negative.
     */
    public static double gammaEncode(double value) {
        return value <= 0.0031308 ? 12.92 * value : 1.055 * Math.pow(value, 0.4166666666666667) - 0.055;
    }

    public final double[] xyzToRgb(double[] xyz) {
        // The nine coefficients are the well-known XYZ to linear sRGB (D65) matrix; fed a
        // chromaticity triple rather than absolute XYZ, the result is a relative color.
        double[] matrix = new double[]{3.24045, -1.53714, -0.49853, -0.96927, 1.87601, 0.041556, 0.055643, -0.20403, 1.05722};
        return FloatGeometry.multiplyMatrixVector3Double(xyz, matrix);
    }

    public final double[] applyGamma(double[] rgb) {
        return new double[]{gammaEncode(rgb[0]), gammaEncode(rgb[1]), gammaEncode(rgb[2])};
    }

    /**
     * Half-float RGBA16F targets are used only when the device can render into them, giving the
     * tint, blend and blur stages more precision; otherwise the helper's default texture is used.
     */
    public final GlTexture createTexture(int width, int height) {
        if (GlUtil.supportsHalfFloatColorBuffer()) {
            return helper.obtainFormatted(GL_TEXTURE_2D, 0, GL_RGBA16F, width, height, 0, GL_RGBA, GL_HALF_FLOAT);
        } else {
            return helper.obtain(width, height);
        }
    }
    /**
     * 释放资源
     */
    public void reset() {
        // Releases every pass and the cached tone-map texture; gl, context, layers and preset are
        // left to the caller.
        shadowPass.release();
        highlightPass.release();
        midtonePass.release();
        lightPass.releaseProgram();
        maskPass.release();
        colorPass.release();
        blendPass.release();
        blurPass.release();
        ambientPass.release();
        cachePass.destroy();
    }

    /**
     * 渲染
     */
    public GlTexture render() {
        // The temperature must lie in 1667 to 25000 K, because temperatureToRgb asserts that range
        // later in this method.
        final int relightTemperature = this.preset.temperature;
        final int w = gl.getWidth();
        final int h = gl.getHeight();
        GlTexture shadowTexture;
        // At 6500 K or below, shadowTexture is just a retained reference to the input, so the
        // release at the end balances in both branches.
        if (relightTemperature <= 6500) {
            shadowTexture = gl.retain();
        } else {
            shadowTexture = helper.obtain(w, h);
            helper.bindFrameBuffer(shadowTexture);
            // Maps 6500 to 25000 K onto a 0 to 1 blend weight; for example 15750 K gives (15750 -
            // 6500) / 18500 = 0.5.
            float t = FloatGeometry.clampFloat((relightTemperature - 6500) / 18500.0F, 0, 1);
            shadowPass.drawDual(gl.getId(), cachePass.getTexture(preset.toneMapId).getId(), t, 0);
            helper.unbindFrameBuffer();
        }
        float[] sz0 = FloatGeometry.fitWithinArray(new float[]{(float) w, (float) h}, new float[]{1024, 1024});
        GlTexture midtone512 = helper.obtain((int) sz0[0], (int) sz0[1]);
        helper.bindFrameBuffer(midtone512);
        // No inputs are set here; the pass draws its own output into midtone512, which later feeds
        // the first tint draw and fixes the size of the face buffers.
        highlightPass.draw();
        helper.unbindFrameBuffer();
        float[] sz1 = FloatGeometry.fitWithinArray(new float[]{(float) w, (float) h}, new float[]{512, 512});
        // Rounding before the int casts keeps a size such as 511.6 at 512 instead of truncating it
        // to 511.
        sz1[0] = Math.round(sz1[0]);
        sz1[1] = Math.round(sz1[1]);
        GlTexture layersTexture = helper.obtain((int) sz1[0], (int) sz1[1]);
        helper.bindFrameBuffer(layersTexture);
        // Cleared to transparent so that areas no layer covers keep zero alpha when this canvas
        // serves as the blend and ambient mask.
        GlClearUtils.clearColor(0, 0, 0, 0);
        helper.unbindFrameBuffer();
        for (int i = 0; i < layers.size(); ++i) {
            GlTexture t = layers.get(i).transform.getTexture();
            float[] m = layers.get(i).transform.matrix;
            // Layer rectangles are stored normalized, so they are scaled to canvas pixels; a left
            // of 0.25 and width of 0.5 on a 512-wide canvas give x0 = 128 and width0 = 256.
            float x0 = FloatGeometry.rectLeft(m) * sz1[0];
            float y0 = FloatGeometry.rectTop(m) * sz1[1];
            float width0 = FloatGeometry.rectWidth(m) * sz1[0];
            float height0 = FloatGeometry.rectHeight(m) * sz1[1];
            float[] region = new float[]{x0, y0, width0, height0};
            helper.bindFrameBuffer(layersTexture);
            midtonePass.drawTexturedQuad(t, region, layersTexture.getWidth(), layersTexture.getHeight());
            helper.unbindFrameBuffer();
            // Each texture from getTexture is released as soon as it has been drawn.
            t.release();
        }

        // A single 200 by 200 target receives the posed mesh render and is overwritten for every
        // layer.
        GlTexture faceNormalMap = helper.obtain(200, 200);
        GlTexture faceLitTexture = helper.obtain(midtone512.getWidth(), midtone512.getHeight());
        helper.bindFrameBuffer(faceLitTexture);
        // The accumulation starts from opaque mid-gray, so with no layers the face result stays
        // flat gray.
        GlClearUtils.clearColor(0.5f, 0.5f, 0.5f, 1);
        helper.unbindFrameBuffer();
        GlTexture test = faceLitTexture;
        // test holds the current source and faceLitTexture a fresh target; they swap after each
        // layer so every mask draw reads the previous result.
        faceLitTexture = helper.obtain(midtone512.getWidth(), midtone512.getHeight());
        for (RenderLayer layer : layers) {
            MaskData mask = layer.mask;
            float[] m = layer.transform.matrix;
            float centerX = FloatGeometry.rectCenterX(m) * w;
            float centerY = FloatGeometry.rectCenterY(m) * h;
            float hw = FloatGeometry.rectWidth(m) * w * 1.6f;
            float hh = FloatGeometry.rectHeight(m) * h * 1.6f;
            // A square crop 1.6 times the layer's larger side, centered on the layer; a 0.2 by 0.3
            // rectangle on a 1000 by 800 image gives hw = 320, hh = 384 and side = 384.
            float side = Math.max((float) Math.ceil(hw), (float) Math.ceil(hh));
            float[] rect = new float[4];
            rect[0] = centerX - side * 0.5f;
            rect[1] = centerY - side * 0.5f;
            rect[2] = side;
            rect[3] = side;
            float[] normalizedRect = new float[4];
            normalizedRect[0] = rect[0] / w;
            normalizedRect[1] = rect[1] / h;
            normalizedRect[2] = rect[2] / w;
            // Dividing by w and h separately means the pixel square becomes non-square in
            // normalized units whenever w and h differ.
            normalizedRect[3] = rect[3] / h;
            // The pose is rebuilt from the mask weights for each layer, so every layer's mask must
            // carry weights.
            float[] viewMatrix = FacePose.poseFromSetB(mask.weights, w, h).matrix;
            // 近平面上每个像素对应的尺寸
            float fov = (float) Math.tan((float) Math.acos(2.0 / Math.sqrt(5.0)) * 0.5) * 1.0F / (float) (w * 0.5);
            // Crop edges become offsets from the image center in near-plane units, with y flipped
            // because image rows grow downward, giving an off-center frustum that covers only the
            // crop.
            float l = (FloatGeometry.rectLeft(rect) - w * 0.5f) * fov;
            float r = (FloatGeometry.rectRight(rect) - w * 0.5f) * fov;
            float b = (h * 0.5f - FloatGeometry.rectBottom(rect)) * fov;
            float t = (h * 0.5f - FloatGeometry.rectTop(rect)) * fov;
            // Near 1 and far 2000 bracket the mesh; the frustum matches normalizedRect, which
            // tells the mask pass where that crop sits.
            float[] projMatrix = FloatGeometry.frustumMatrix(1, 2000, l, r, t, b);
            lightPass.outputTexture = faceNormalMap;
            lightPass.meshBuffers = context;
            lightPass.viewMatrix = viewMatrix;
            lightPass.projMatrix = projMatrix;
            lightPass.render();
            GlTexture layerTexture = layer.transform.getTexture();
            // The mask pass combines the previous result, the mesh render placed by
            // normalizedRect, and the layer texture placed by its own matrix.
            maskPass.sourceTexture = test;
            maskPass.secondTexture = faceNormalMap;
            maskPass.faceNormalRect = normalizedRect;
            maskPass.thirdTexture = layerTexture;
            maskPass.faceMaskRect = m;
            helper.bindFrameBuffer(faceLitTexture);
            maskPass.draw();
            helper.unbindFrameBuffer();
            layerTexture.release();
            // After the loop test holds the latest result and faceLitTexture the spare buffer,
            // which is released below.
            GlTexture tempSwap = test;
            test = faceLitTexture;
            faceLitTexture = tempSwap;
        }
        faceNormalMap.release();
        faceLitTexture.release();
        // Same rounded 512-bounded size as the layer canvas, so every later intermediate matches
        // it.
        float[] size = FloatGeometry.fitWithinArray(new float[]{(float) w, (float) h}, new float[]{512, 512});
        size[0] = Math.round(size[0]);
        size[1] = Math.round(size[1]);
        GlTexture layered512Face = layersTexture;
        GlTexture layeredFaceTex = test;
        GlTexture layeredWorldStyleAndFaceStyle = createTexture((int) size[0], (int) size[1]);
        GlTexture layeredWorld = createTexture((int) size[0], (int) size[1]);
        float[] tintColor = temperatureToRgb(preset.temperature);
        float[] lightRotMat = new float[6];
        lightRotMat[2] = -1;
        lightRotMat[5] = -1;
        // Tint color and intensity go into the first four values, with the remaining four zeroed.
        colorPass.params = new float[]{tintColor[0], tintColor[1], tintColor[2], preset.intensity, 0, 0, 0, 0};
        colorPass.directions = lightRotMat;
        helper.bindFrameBuffer(layeredWorldStyleAndFaceStyle);
        // The same tint settings are drawn twice: once over midtone512 and once over the
        // accumulated face result.
        colorPass.drawTexture(midtone512.getId());
        helper.unbindFrameBuffer();
        helper.bindFrameBuffer(layeredWorld);
        colorPass.drawTexture(layeredFaceTex.getId());
        helper.unbindFrameBuffer();
        // Both inputs are freed right after their tinted copies exist, keeping only 512-bounded
        // buffers alive.
        layeredFaceTex.release();
        midtone512.release();
        GlTexture styledLight = createTexture((int) size[0], (int) size[1]);
        blendPass.sourceTexture = layeredWorldStyleAndFaceStyle;
        blendPass.secondTexture = layeredWorld;
        // The layer canvas is kept as layered512Face because it is still needed as the ambient
        // mask.
        blendPass.thirdTexture = layered512Face;
        helper.bindFrameBuffer(styledLight);
        blendPass.draw();
        helper.unbindFrameBuffer();
        layeredWorldStyleAndFaceStyle.release();
        layeredWorld.release();
        GlTexture disk = createTexture((int) size[0], (int) size[1]);
        GlTexture batcher = createTexture((int) size[0], (int) size[1]);
        int boxRadius = 8;
        // The sample step grows with softness: softness 0 gives (0 + 8) / 8 = 1 texel and softness
        // 1 gives 50 / 8 = 6.25 texels, which on a 512-wide buffer is a stepX of about 0.0122.
        float blurRadius = ((preset.softness * 42.F + boxRadius)) / (boxRadius);
        float stepX = blurRadius / size[0];
        float stepY = blurRadius / size[1];
        blurPass.inputTexture = styledLight;
        // batcher is scratch space for the blur and is released as soon as apply returns.
        blurPass.middleTexture = batcher;
        blurPass.outputTexture = disk;
        blurPass.radius = boxRadius;
        blurPass.stepX = stepX;
        blurPass.stepY = stepY;
        blurPass.apply();
        batcher.release();
        styledLight.release();


        // The final pass runs at full input resolution, taking the input, the light texture chosen
        // above, the blurred tint as both shadow and highlight, and the layer canvas as mask.
        GlTexture result = helper.obtain(w, h);
        ambientPass.input = gl;
        ambientPass.light = shadowTexture;
        ambientPass.shadow = disk;
        ambientPass.highlight = disk;
        ambientPass.mask = layered512Face;
        ambientPass.strength = preset.ambientStrength;
        ambientPass.inverted = false;
        helper.bindFrameBuffer(result);
        ambientPass.draw();
        helper.unbindFrameBuffer();
        // Each remaining intermediate is released here; only result survives, and the caller owns
        // it.
        disk.release();
        layered512Face.release();
        shadowTexture.release();
        return result;
    }

    /**
     * 色温转换为 gamma 编码后的 RGB 颜色
     */
    public final float[] temperatureToRgb(int temperature) {
        // Chromaticity from the locus goes through the matrix and the gamma curve; no
        // normalization or clamping is applied.
        double[] rgb = applyGamma(xyzToRgb(planckianLocus(temperature)));
        float[] color = new float[3];
        color[0] = (float) rgb[0];
        color[1] = (float) rgb[1];
        color[2] = (float) rgb[2];
        return color;
    }

    /**
     * 色温对应的色度坐标 (x, y, 1 - x - y)，分段多项式近似
     */
    public final double[] planckianLocus(double temperature) {
        // 1667 to 25000 K is the only range the piecewise approximation below covers; anything
        // outside fails the assertion.
        Assertions.assertTrue(1667.0 <= temperature && temperature <= 25000.0);
        double x = 0.0;
        double y = 0.0;
        // x is a cubic in 1/T, with one set of coefficients below 4000 K and another from 4000 K
        // up.
        if (temperature < 4000.0) {
            x = -2.6612390000000003E8 / (temperature * temperature * temperature) - 234358.90000000002 / (temperature * temperature) + 877.6956 / temperature + 0.17991;
        } else {
            x = -3.0258469E9 / (temperature * temperature * temperature) + 2.1070379E6 / (temperature * temperature) + 222.63469999999998 / temperature + 0.24039;
        }

        // y is a cubic in x, split into three ranges at 2222 K and 4000 K.
        if (temperature < 2222.0) {
            y = -1.1063814 * (x * x * x) - 1.3481102 * (x * x) + 2.18555832 * x - 0.20219683;
        } else if (temperature < 4000.0) {
            y = -0.9549476 * (x * x * x) - 1.37418593 * (x * x) + 2.09137015 * x - 0.16748867;
        } else {
            y = 3.081758 * (x * x * x) - 5.8733867 * (x * x) + 3.75112997 * x - 0.37001483;
        }

        // z makes the triple sum to 1; at 6500 K the result is about (0.3135, 0.3237, 0.3628).
        double z = 1.0 - x - y;
        return new double[]{x, y, z};
    }

}
