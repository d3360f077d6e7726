/*
 * Single-pass blur whose shape comes from a mask image chosen by shapeType. Each time uniforms are
 * applied, the matching bitmap is loaded from assets if it is absent or recycled, then passed to
 * the filter as its input bitmap. Radius, light and angle parameters are written to shader
 * uniforms as they arrive. onRelease recycles every cached bitmap, so the next apply reloads it.
 */
package gl.effect.blur;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.prilaren.utils.EncryptShaderUtil;

import app.config.DevicePerformance;
import gl.effect.EffectParams;
import gl.effect.SinglePassEffect;
import app.gl.GlUtil;

public class ImageShapeBlurEffect extends SinglePassEffect {

    /**
     * Fixed at construction. The values 0 to 9 select cat, diamond, dollar, flower, hollow circle,
     * leaf, music, rmb, star1 and star2 in that order; any other value selects no image.
     */
    public final int shapeType;

    public int angleLocation;
    public int radiusLocation;
    public int lightLocation;
    public int resolutionLocation;

    /**
     * Lazily loaded caches, one per shape; this class only ever fills the one that matches
     * shapeType.
     */
    public Bitmap catBitmap, diamondBitmap, dollarBitmap, flowerBitmap, hollowCircleBitmap;
    public Bitmap leafBitmap, musicBitmap, rmbBitmap, star1Bitmap, star2Bitmap;

    /**
     * The shader asset is picked once per instance: tiers two and three share one shader, and
     * every other device uses the other.
     */
    public ImageShapeBlurEffect(int shapeType) {
        // 着色器按设备档次选择
        super(GlUtil.getShaderString("tmp/" +
                (DevicePerformance.isTierThree() || DevicePerformance.isTierTwo() ?
                        "19c6c98754b2e3a1c370985f07a319c1" : "05f27f79bf119009adce8535af3400c5")));
        this.shapeType = shapeType;
    }

    /**
     * A cached bitmap that was recycled elsewhere counts as missing and is reloaded; an
     * out-of-range shapeType returns null.
     */
    public final Bitmap getShapeBitmap() {
        if (shapeType == 0) {
            if (catBitmap == null || catBitmap.isRecycled()) {
                catBitmap = EncryptShaderUtil.instance.getImageFromAsset("shape_blur/cat.png");
            }
            return catBitmap;
        } else if (shapeType == 1) {
            if (diamondBitmap == null || diamondBitmap.isRecycled()) {
                diamondBitmap = EncryptShaderUtil.instance.getImageFromAsset("shape_blur/diamond.png");
            }
            return diamondBitmap;
        } else if (shapeType == 2) {
            if (dollarBitmap == null || dollarBitmap.isRecycled()) {
                dollarBitmap = EncryptShaderUtil.instance.getImageFromAsset("shape_blur/dollar.png");
            }
            return dollarBitmap;
        } else if (shapeType == 3) {
            if (flowerBitmap == null || flowerBitmap.isRecycled()) {
                flowerBitmap = EncryptShaderUtil.instance.getImageFromAsset("shape_blur/flower.png");
            }
            return flowerBitmap;
        } else if (shapeType == 4) {
            if (hollowCircleBitmap == null || hollowCircleBitmap.isRecycled()) {
                hollowCircleBitmap = EncryptShaderUtil.instance.getImageFromAsset("shape_blur/hollow circle.png");
            }
            return hollowCircleBitmap;
        } else if (shapeType == 5) {
            if (leafBitmap == null || leafBitmap.isRecycled()) {
                leafBitmap = EncryptShaderUtil.instance.getImageFromAsset("shape_blur/leaf.png");
            }
            return leafBitmap;
        } else if (shapeType == 6) {
            if (musicBitmap == null || musicBitmap.isRecycled()) {
                musicBitmap = EncryptShaderUtil.instance.getImageFromAsset("shape_blur/music.png");
            }
            return musicBitmap;
        } else if (shapeType == 7) {
            if (rmbBitmap == null || rmbBitmap.isRecycled()) {
                rmbBitmap = EncryptShaderUtil.instance.getImageFromAsset("shape_blur/rmb.png");
            }
            return rmbBitmap;
        } else if (shapeType == 8) {
            if (star1Bitmap == null || star1Bitmap.isRecycled()) {
                star1Bitmap = EncryptShaderUtil.instance.getImageFromAsset("shape_blur/star1.png");
            }
            return star1Bitmap;
        } else if (shapeType == 9) {
            if (star2Bitmap == null || star2Bitmap.isRecycled()) {
                star2Bitmap = EncryptShaderUtil.instance.getImageFromAsset("shape_blur/star2.png");
            }
            return star2Bitmap;
        }
        return null;
    }

    /**
     * The angle is passed through unchanged, unlike DirectionalBlurFilter, which sends π minus the
     * angle.
     */
    public void setAngle(float angle) {
        setUniformFloat(angleLocation, angle);
    }

    public void setLight(float light) {
        setUniformFloat(lightLocation, light);
    }

    /**
     * The shader receives 90% of the parameter, so 1.0 arrives as 0.9.
     */
    public void setRadius(float radius) {
        setUniformFloat(radiusLocation, radius * 0.9f);
    }

    @Override
    public void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
        // The resolution uniform is kept in pixels and follows every size change.
        setUniformVec2(resolutionLocation, new float[]{width, height});
    }

    @Override
    public void applyParams(EffectParams params) {
        // Each key is optional, and an absent key leaves the uniform's previous value. No
        // conversion is applied apart from the radius scaling in setRadius.
        if (params.contains("uRadius")) {
            setRadius(params.getFloat("uRadius"));
        }
        if (params.contains("uLight")) {
            setLight(params.getFloat("uLight"));
        }
        if (params.contains("uAngle")) {
            setAngle(params.getFloat("uAngle"));
        }
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // Each bitmap is nulled after recycling, so getShapeBitmap reloads it instead of handing
        // back a recycled image.
        if (catBitmap != null && !catBitmap.isRecycled()) {
            catBitmap.recycle();
            catBitmap = null;
        }
        if (diamondBitmap != null && !diamondBitmap.isRecycled()) {
            diamondBitmap.recycle();
            diamondBitmap = null;
        }
        if (dollarBitmap != null && !dollarBitmap.isRecycled()) {
            dollarBitmap.recycle();
            dollarBitmap = null;
        }
        if (flowerBitmap != null && !flowerBitmap.isRecycled()) {
            flowerBitmap.recycle();
            flowerBitmap = null;
        }
        if (hollowCircleBitmap != null && !hollowCircleBitmap.isRecycled()) {
            hollowCircleBitmap.recycle();
            hollowCircleBitmap = null;
        }
        if (leafBitmap != null && !leafBitmap.isRecycled()) {
            leafBitmap.recycle();
            leafBitmap = null;
        }
        if (musicBitmap != null && !musicBitmap.isRecycled()) {
            musicBitmap.recycle();
            musicBitmap = null;
        }
        if (rmbBitmap != null && !rmbBitmap.isRecycled()) {
            rmbBitmap.recycle();
            rmbBitmap = null;
        }
        if (star1Bitmap != null && !star1Bitmap.isRecycled()) {
            star1Bitmap.recycle();
            star1Bitmap = null;
        }
        if (star2Bitmap != null && !star2Bitmap.isRecycled()) {
            star2Bitmap.recycle();
            star2Bitmap = null;
        }
    }

    @Override
    public void onLocateUniforms() {
        super.onLocateUniforms();
        // These names must match the shader's uniforms; a name the shader lacks yields -1.
        resolutionLocation = GLES20.glGetUniformLocation(getProgram(), "uResolution");
        radiusLocation = GLES20.glGetUniformLocation(getProgram(), "uRadius");
        lightLocation = GLES20.glGetUniformLocation(getProgram(), "uLight");
        angleLocation = GLES20.glGetUniformLocation(getProgram(), "uAngle");
    }

    @Override
    public void onApplyUniforms() {
        super.onApplyUniforms();
        // The bitmap is fetched on every apply, so a released cache is reloaded here. For an
        // unknown shapeType, null is passed through unchanged.
        Bitmap bitmap = getShapeBitmap();
        setInputBitmap(bitmap);
    }
}
