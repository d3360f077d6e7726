/*
 * Runs a face retouch chain on the GPU: applyFaceEffect sizes the face region from faceRect and
 * the input, processFace sends the cropped region through blur, mask and blend passes, and
 * mixImages lays the result back over the input by strength. Each step obtains a texture from
 * framePool, binds it as the framebuffer, renders one pass, unbinds it and hands the texture to
 * its caller, who must release it. Intermediates are released as soon as their last reader has
 * rendered. The region fields and the crop rect of regionCropper are set in applyFaceEffect, so
 * the helpers depend on it having run first for the current frame.
 */
package app.render.beauty;

import android.graphics.RectF;

import app.gl.model.GlFilter;
import app.gl.model.GlTexture;
import app.gl.model.ShaderProgram;
import app.gl.model.TextureManager;
import app.gpu.filter.DualInputIntensityFilter;
import app.gpu.filter.IntensityBlurRenderer;
import app.gpu.filter.TexelOffsetFilter;
import app.gpu.filter.TextureRegionFilter;
import gl.blur.GaussianBlurFilter;
import app.render.ImageTransformFilter;
import app.texture.util.CountedTextureCache;
import app.util.Assertions;

public class BeautyPipeline {

    /**
     * Face bounds as fractions of the frame, since applyFaceEffect multiplies them by the frame
     * size; the same rect serves as crop rect, RectDrawer rect and shader uniforms.
     */
    public RectF faceRect;
    /**
     * Pixel size of the latest input frame, recorded by applyFaceEffect and used by loadTexture
     * and applyFaceRegion for full frame targets.
     */
    public int frameWidth;
    public int frameHeight;
    /**
     * Face region size in pixels, e.g. a 0.5 by 0.4 faceRect on a 1080 by 1920 frame gives 540 by
     * 768; crops, face patches and thumbnail heights derive from it.
     */
    public int regionWidth;
    public int regionHeight;
    public GlTexture maskTexture;
    public GlTexture faceTexture;

    public final RectDrawer rectDrawer = new RectDrawer();
    public final TextureRegionFilter regionCropper = new TextureRegionFilter();

    public final GlFilter fillPass = new GlFilter(
            "3b8e378ac7168fe76083f743e7b514b4",
            "f94cdccab50f62a3addbc8191c13c76b"
    );
    public final GlFilter blurPass = new GlFilter(
            "5d7890da49350902c84f16ce452b6e45",
            "0c416f257e91cc005375ab0868497d9c"
    );
    public final GlFilter compositePass = new GlFilter(
            "257601bd86c57707cece17c4fa787061",
            "f49ae7bbc960e287356cf68c2e1446e6"
    );
    public ImageTransformFilter imageTransformer;
    public final GaussianBlurFilter bilateralBlur = new GaussianBlurFilter();
    public final GlFilter combinePass = new GlFilter(
            "a30234f8e5b8fe045c647da0d6bde892",
            "910c55025dcf3fd124f05c24b2ae21d2"
    );

    public final GlFilter blendPass = new GlFilter(
            "9ea0472712333ce0bb366ea277686f48",
            "97e9920d3d2a60b5cf2341559e62e9d8"
    );
    public final GlFilter mergePass = new GlFilter(
            "bf4d72d22e75aaa5a307e2852d71d6f1",
            "0420e35a51564b9b3401dad62bc6d618"
    );

    public final IntensityBlurRenderer motionBlur = new IntensityBlurRenderer();
    public final GlFilter multiplyPass = new GlFilter(
            "257601bd86c57707cece17c4fa787061",
            "d86a41ac6a935e0b998a4cb2e4a0161a"
    );

    public final TexelOffsetFilter directionalFilter = new TexelOffsetFilter();
    public final GlFilter accumulatePass = new GlFilter(
            "2e025a438fa457b3a8b2dd9180c3e9ea",
            "ef65ecdc9b8de6fd201c07177257501e"
    );

    public final GlFilter skinTexturePass = new GlFilter(
            "abf078d78f3add8a9ffb7ac6c592e393",
            "9c6b70cba0bd42607d16eb7293b66bae"
    );

    public CountedTextureCache assetLoader;
    public final GlFilter faceRegionPass = new GlFilter(
            "17554c969fbd35cee6dc6afe7075ab8e",
            "09281a080ae7a2355e4202603da317dd"
    );

    public final DualInputIntensityFilter mixFilter = new DualInputIntensityFilter();
    /**
     * Supplies every intermediate and output texture; each obtainTexture result belongs to the
     * method that asked for it until released or returned.
     */
    public TextureManager framePool;
    /**
     * Passes faceRect's size and center to the shader in the same fractional units as faceRect.
     */
    private void applyRegionUniforms(GlTexture texture, ShaderProgram shader) {
        shader.setTextures(texture);
        shader.setUniform2f("size", faceRect.width(), faceRect.height());
        shader.setUniform2f("center", faceRect.centerX(), faceRect.centerY());
    }

    // Without face data the input is returned as a retained reference.
    public GlTexture applyFaceEffect(GlTexture inputTexture, float strength) {
        // All three face inputs must be set; the frame and region sizes are recomputed on each
        // call so they follow the current input.
        if (faceRect != null && maskTexture != null && faceTexture != null) {
            frameWidth = inputTexture.getWidth();
            frameHeight = inputTexture.getHeight();
            regionWidth = (int) (faceRect.width() * frameWidth);
            regionHeight = (int) (faceRect.height() * frameHeight);

            // Must happen before processFace, because cropToRegion, reached through buildSkinMask
            // and loadTexture, draws with this crop rect.
            regionCropper.setCropRect(faceRect);
            GlTexture facePatch = drawFaceRect(faceTexture);
            GlTexture faceProcessed = processFace(inputTexture, facePatch);
            facePatch.release();
            GlTexture mixed = mixImages(inputTexture, faceProcessed, strength);
            faceProcessed.release();
            return mixed;
        }
        // This branch is treated as unexpected: the assertion receives a constant false before the
        // input is handed back.
        Assertions.assertTrue(false);
        return inputTexture.retain();
    }

    /**
     * Renders all given textures through accumulatePass into a target sized like the first one; at
     * least one texture is required, since textures[0] is read.
     */
    public final GlTexture accumulate(GlTexture... textures) {
        GlTexture target = framePool.obtainTexture(textures[0].getWidth(), textures[0].getHeight());
        framePool.bindFrameBuffer(target);
        // The setter is installed just before render and replaces the one left on this shared
        // filter by any earlier call, so the textures bound are those of this call.
        accumulatePass.setUniformSetter(shader -> {
            shader.setTextures(textures);
        });
        accumulatePass.render();
        framePool.unbindFrameBuffer();
        return target;
    }

    /**
     * Crops the frame to the face region, then renders it together with a blurred 512 wide
     * thumbnail of itself and a blurred 320 by 320 copy of maskTexture; the output has the
     * region's size.
     */
    public final GlTexture buildSkinMask(GlTexture sourceFrame) {
        GlTexture croppedFrame = cropToRegion(sourceFrame);

        int sdThumbWidth = 512;
        // Keeps the region's aspect ratio: a 540 by 768 region gives round(768 × 512 / 540.0) =
        // round(728.2) = 728.
        int sdThumbHeight = Math.round(regionHeight * sdThumbWidth / (float) regionWidth);
        GlTexture sdThumb = gaussianBlur(croppedFrame, sdThumbWidth, sdThumbHeight, 1.0f);
        GlTexture blurredMask = gaussianBlur(maskTexture, 320, 320, 1.0f);

        GlTexture colorResult = framePool.obtainTexture(croppedFrame.getWidth(), croppedFrame.getHeight());
        framePool.bindFrameBuffer(colorResult);

        compositePass.setUniformSetter(shader ->
                shader.setTextures(croppedFrame, sdThumb, blurredMask)
        );
        compositePass.render();
        framePool.unbindFrameBuffer();

        // The three inputs of compositePass are freed only after its render, since it samples all
        // of them.
        croppedFrame.release();
        sdThumb.release();
        blurredMask.release();
        return colorResult;
    }

    /**
     * Renders inputTexture through motionBlur into a 360 wide target with the region's aspect
     * ratio, e.g. a 720 by 960 region gives ceil(360 / 720.0 × 960) = 480 rows.
     */
    public final GlTexture applyMotionBlur(GlTexture inputTexture, float strength) {
        int sdThumbWidth = 360;
        int sdThumbHeight = (int) Math.ceil(sdThumbWidth / (float) regionWidth * regionHeight);

        GlTexture output = framePool.obtainTexture(sdThumbWidth, sdThumbHeight);
        framePool.bindFrameBuffer(output);

        float texelSize = 0.0013888889F;
        // The horizontal step is texelSize times the region's width over its height, e.g. 540/768
        // of texelSize for a 540 by 768 region.
        float blurIntensityX = texelSize * regionWidth / regionHeight;
        motionBlur.render(inputTexture.getTextureId(), texelSize, blurIntensityX, strength);
        framePool.unbindFrameBuffer();
        return output;
    }

    /**
     * Separable blur that also resizes: the first pass blurs vertically into tempPass, the second
     * horizontally into result, both at resWidth by resHeight whatever the input size. A radius of
     * 1 at 512 wide gives a horizontal step of 1/512.
     */
    public final GlTexture gaussianBlur(GlTexture input, int resWidth, int resHeight, float radius) {
        GlTexture tempPass = framePool.obtainTexture(resWidth, resHeight);
        GlTexture result = framePool.obtainTexture(resWidth, resHeight);

        framePool.bindFrameBuffer(tempPass);
        blurPass.setUniformSetter(shader -> {
            shader.setTextures(input);
            shader.setUniform2f("blurStep", 0, radius / resHeight);
        });
        blurPass.render();
        framePool.unbindFrameBuffer();

        framePool.bindFrameBuffer(result);
        blurPass.setUniformSetter(shader -> {
            shader.setTextures(tempPass);
            shader.setUniform2f("blurStep", radius / resWidth, 0);
        });
        blurPass.render();
        framePool.unbindFrameBuffer();

        // tempPass is not sampled after the second render, so it goes back at once; result belongs
        // to the caller.
        tempPass.release();
        return result;
    }

    /**
     * The region size and crop rect come from applyFaceEffect; before it runs, the size fields
     * still hold their default zero.
     */
    public final GlTexture cropToRegion(GlTexture tex) {
        GlTexture cropped = framePool.obtainTexture(regionWidth, regionHeight);
        framePool.bindFrameBuffer(cropped);
        regionCropper.drawTexture(tex.getTextureId());
        framePool.unbindFrameBuffer();
        return cropped;
    }

    /**
     * Renders the faceRect part of source stretched over a region sized target through RectDrawer.
     */
    public final GlTexture drawFaceRect(GlTexture source) {
        GlTexture drawn = framePool.obtainTexture(regionWidth, regionHeight);
        framePool.bindFrameBuffer(drawn);
        rectDrawer.draw(source, faceRect);
        framePool.unbindFrameBuffer();
        return drawn;
    }

    /**
     * Same pattern as accumulate with multiplyPass; inputs of different sizes are all rendered
     * into a target sized like sources[0].
     */
    public final GlTexture multiplyAll(GlTexture... sources) {
        GlTexture result = framePool.obtainTexture(sources[0].getWidth(), sources[0].getHeight());
        framePool.bindFrameBuffer(result);
        multiplyPass.setUniformSetter(shader -> shader.setTextures(sources));
        multiplyPass.render();
        framePool.unbindFrameBuffer();
        return result;
    }

    /**
     * Two passes at a fixed 360 by 360: a vertical offset of radius/360 first, then the same
     * offset horizontally, e.g. 0.25/360 for the first call in processFace.
     */
    public final GlTexture directionalBlur(GlTexture input, float radius) {
        GlTexture pass0 = framePool.obtainTexture(360, 360);
        GlTexture pass1 = framePool.obtainTexture(360, 360);

        framePool.bindFrameBuffer(pass0);
        directionalFilter.drawTexelOffset(input.getTextureId(), 0, radius / 360);
        framePool.unbindFrameBuffer();

        framePool.bindFrameBuffer(pass1);
        directionalFilter.drawTexelOffset(pass0.getTextureId(), radius / 360, 0);
        framePool.unbindFrameBuffer();

        pass0.release();
        return pass1;
    }

    public final GlTexture blendAll(GlTexture... sources) {
        GlTexture result = framePool.obtainTexture(sources[0].getWidth(), sources[0].getHeight());
        framePool.bindFrameBuffer(result);
        blendPass.setUniformSetter(shader -> shader.setTextures(sources));
        blendPass.render();
        framePool.unbindFrameBuffer();
        return result;
    }

    /**
     * Renders a narrow (radius 1, sigma 0.8) and a wide (radius 6, sigma 2) bilateral blur of
     * source with referenceMask; the two blurs run one after another because they share
     * bilateralBlur.
     */
    public final GlTexture mergeBlurs(GlTexture source, GlTexture referenceMask) {
        GlTexture narrow = runBilateralBlur(source, 1, 0.8f);
        GlTexture wide = runBilateralBlur(source, 6, 2.0f);

        GlTexture merged = framePool.obtainTexture(source.getWidth(), source.getHeight());
        framePool.bindFrameBuffer(merged);
        mergePass.setUniformSetter(shader -> shader.setTextures(narrow, wide, referenceMask));
        mergePass.render();
        framePool.unbindFrameBuffer();

        narrow.release();
        wide.release();
        return merged;
    }

    /**
     * bilateralBlur is one shared instance whose fields are overwritten on each call, so each call
     * must finish apply() before the next one sets them. stepX and stepY are one texel, e.g.
     * 1/540 for a 540-wide source.
     */
    public final GlTexture runBilateralBlur(GlTexture src, int radius, float sigma) {
        int width = src.getWidth();
        int height = src.getHeight();

        GlTexture tempSurface = framePool.obtainTexture(width, height);
        GlTexture result = framePool.obtainTexture(width, height);

        bilateralBlur.inputTexture = src;
        bilateralBlur.middleTexture=tempSurface;
        bilateralBlur.outputTexture=result;
        bilateralBlur.radius = radius;
        bilateralBlur.sigma = sigma;
        bilateralBlur.stepX = 1.0f/width;
        bilateralBlur.stepY = 1.0f/height;
        bilateralBlur.apply();

        tempSurface.release();
        return result;
    }
    /**
     * Prepares two bilateral blurs of colorFrame, the second with sigma equal to radius/3, 8/3 ≈
     * 2.67, and renders them with the two extra textures through combinePass at colorFrame's size.
     */
    public final GlTexture combineMasks(GlTexture colorFrame, GlTexture smoothedColor, GlTexture rawColor) {
        GlTexture preparedA = runBilateralBlur(colorFrame, 2, 1);
        GlTexture preparedB = runBilateralBlur(colorFrame, 8, 8f / 3f);

        GlTexture result = framePool.obtainTexture(colorFrame.getWidth(), colorFrame.getHeight());
        framePool.bindFrameBuffer(result);
        combinePass.setUniformSetter(shader ->
                shader.setTextures(preparedA, preparedB, smoothedColor, rawColor)
        );
        combinePass.render();
        framePool.unbindFrameBuffer();

        preparedA.release();
        preparedB.release();
        return result;
    }

    /**
     * Draws a cached image through imageTransformer into a full frame target, then crops it to the
     * face region so it lines up with the cropped frame. The cache entry is released after drawing
     * and the full frame copy after cropping.
     */
    public final GlTexture loadTexture(String assetPath) {
        GlTexture tex = assetLoader.get(assetPath);
        GlTexture prepared = framePool.obtainTexture(frameWidth, frameHeight);
        framePool.bindFrameBuffer(prepared);
        imageTransformer.draw(tex.getTextureId(), null);
        framePool.unbindFrameBuffer();
        tex.release();
        GlTexture cropped = cropToRegion(prepared);
        prepared.release();
        return cropped;
    }

    public final GlTexture mixImages(GlTexture first, GlTexture second, float intensity) {
        GlTexture blended = framePool.obtainTexture(first.getWidth(), first.getHeight());
        framePool.bindFrameBuffer(blended);
        mixFilter.drawIntensity(first.getTextureId(), second.getTextureId(), intensity);
        framePool.unbindFrameBuffer();
        return blended;
    }

    public final GlTexture applySkinSmoothing(GlTexture processed, GlTexture blurred) {

        GlTexture result = framePool.obtainTexture(processed.getWidth(), processed.getHeight());
        framePool.bindFrameBuffer(result);
        skinTexturePass.setUniformSetter(shader -> {
            shader.setTextures(processed, blurred);
            shader.setUniform1f("skinTextureIntensity", 0.3f);
        });
        skinTexturePass.render();
        framePool.unbindFrameBuffer();
        return result;
    }

    /**
     * Renders the region sized effect into a full frame target, passing faceRect's size and center
     * as uniforms through applyRegionUniforms.
     */
    public final GlTexture applyFaceRegion(GlTexture effect) {
        GlTexture result = framePool.obtainTexture(frameWidth, frameHeight);
        framePool.bindFrameBuffer(result);
        faceRegionPass.setUniformSetter(shader -> applyRegionUniforms(effect, shader));
        faceRegionPass.render();
        framePool.unbindFrameBuffer();

        return result;
    }

    /**
     * Each intermediate is freed right after its last reader renders: skinMask feeds combineMasks,
     * gaussianBlur and blendAll; blended feeds mergeBlurs, both motion blurs and multiplyAll;
     * textureA is kept until multiplyAll and textureB until accumulate. Freeing one sooner would
     * return a pooled texture to framePool while a later pass still samples it.
     */
    public final GlTexture processFace(GlTexture frame, GlTexture croppedFace) {
        GlTexture skinMask = buildSkinMask(frame);
        GlTexture textureA = loadTexture("shader/texture/face_mask_3.png");
        GlTexture textureB = loadTexture("shader/texture/face_mask_4.png");

        GlTexture combinedMask = combineMasks(skinMask, textureB, croppedFace);
        GlTexture smoothMask = runBilateralBlur(combinedMask, 2, 1);
        // Same 512 wide, aspect preserving thumbnail size that buildSkinMask uses.
        GlTexture lowMask = gaussianBlur(skinMask,
                512, Math.round(regionHeight * 512 / (float) regionWidth), 1);

        GlTexture blended = blendAll(skinMask, lowMask, smoothMask);

        skinMask.release();
        combinedMask.release();
        smoothMask.release();
        lowMask.release();

        GlTexture merged = mergeBlurs(blended, textureA);

        GlTexture motion1 = applyMotionBlur(blended, 60);
        GlTexture motion2 = applyMotionBlur(motion1, 10);

        GlTexture multiplied = multiplyAll(blended, motion1, motion2, textureA, croppedFace);

        blended.release();
        motion1.release();
        motion2.release();
        textureA.release();

        GlTexture dir1 = directionalBlur(multiplied, 0.25f);
        GlTexture dir2 = directionalBlur(dir1, 0.5f);

        GlTexture accumulated = accumulate(multiplied, dir1, dir2, textureB);

        dir1.release();
        dir2.release();
        textureB.release();
        multiplied.release();

        GlTexture smoothed = applySkinSmoothing(accumulated, merged);
        accumulated.release();
        merged.release();

        GlTexture faceMasked = applyFaceRegion(smoothed);
        smoothed.release();
        return faceMasked;
    }

    /**
     * Frees each filter and drawer the class constructs itself; the textures, framePool,
     * assetLoader and imageTransformer come from outside and are not released here.
     */
    public void release() {
        rectDrawer.release();
        regionCropper.release();
        fillPass.destroy();
        blurPass.destroy();
        compositePass.destroy();
        bilateralBlur.release();
        combinePass.destroy();
        blendPass.destroy();
        mergePass.destroy();
        motionBlur.release();
        multiplyPass.destroy();
        directionalFilter.release();
        accumulatePass.destroy();
        skinTexturePass.destroy();
        faceRegionPass.destroy();
        mixFilter.release();
    }
}
