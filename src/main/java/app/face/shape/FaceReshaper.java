package app.face.shape;

import com.weltetec.xt.model.image.RoundSideFaceInfo;

import app.face.contour.FloatGeometry;
import app.face.landmark2.FaceTemplateData;
import app.face.landmark2.ShrinkMath;
import app.filter2.ShowFilter;
import app.filter2.ShrinkFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import vision.pose.FacePose;

/**
 * GPU pipeline that applies 5 sequential face reshape warps on a face image.
 *
 * Pipeline order:
 *   fixForward → jawline → mouth → doubleChin → jaw
 *
 * Usage:
 * <pre>
 * FaceReshaper reshaper = new FaceReshaper();
 * GlTexture result = reshaper.reshapeFace(texMgr, inputTex, landmarks, ...);
 * // result is caller's to release
 * reshaper.release();
 * </pre>
 */
public class FaceReshaper {

    // ---- Stage 1: Fix Forward ----
    public ShrinkFilter poseHelper = new ShrinkFilter();

    // ---- Stage 2: Jawline ----
    public FaceMeshBlurFilter jawlineFilter = new FaceMeshBlurFilter();

    // ---- Stage 3: Mouth ----
    public LipWarpFilter mouthFilter = new LipWarpFilter();

    // ---- Stage 4: Double Chin ----
    public JawWarpFilter doubleChinFilter = new JawWarpFilter();

    // ---- Stage 5: Jaw ----
    public LiquidFilter jawFilter = new LiquidFilter();

    // ---- Drawer (final passthrough) ----
    public ShowFilter drawer = new ShowFilter();

    /**
     * Apply all 5 reshape warps sequentially.
     *
     * @param inputTex    input texture (NOT owned — caller manages)
     * @param landmarkNorm  flat float[] of normalized landmarks (-1 to 1 range)
     * @param personFaceRectNorm normalized points, converted to pixel space for the jawline and mouth warps
     * @param sideFaceInfo side-face info for warp strengths
     * @param blurRadius passed on to the jawline warp
     * @param textureManager for creating FBOs between stages
     * @return output GlTexture with all warps applied (caller's to release)
     */
    public GlTexture reshapeFace(TextureManager textureManager,
                                  GlTexture inputTex,
                                  float[] landmarkNorm,
                                  float[] personFaceRectNorm,
                                  RoundSideFaceInfo.PersonSideFaceInfo sideFaceInfo,
                                  int blurRadius) {
        // Take a reference to the input for the fix-forward stage.
        GlTexture poseBaseInput = inputTex.retain();

        // Stage 1: Fix Forward (ShrinkFilter on inputTex — caller retains ownership)
        GlTexture afterForward = fixForward(textureManager, poseBaseInput,
                landmarkNorm, sideFaceInfo);
        // fixForward takes its own reference, so this extra one can be dropped as soon as it
        // returns. inputTex itself stays with the caller.
        poseBaseInput.release();

        // Face direction: the estimated pose matrix applied to (0, 0, -1, 0).
        float[] modelViewChangeVector4 = new float[] { 0f, 0f, -1f, 0f };
        // Pose estimation takes 0..1 texture coordinates with y flipped, not the -1..1 landmarks.
        // The image size comes from the unwarped input.
        float[] poseMatrix = FacePose.poseFromSetA(toTexCoords(landmarkNorm),
                inputTex.width(), inputTex.height()).matrix;
        // With w = 0 the matrix's translation column has no effect, so only the rotated direction
        // comes out.
        float[] warpedFaceDir4 = FloatGeometry.multiplyMatrixVector4(poseMatrix, modelViewChangeVector4);
        // Only xyz is kept. The same 3-vector goes to all four later warps, under the names
        // warpStrength, offset, expression and offsets.
        float[] warpStrength = new float[] { warpedFaceDir4[0], warpedFaceDir4[1], warpedFaceDir4[2] };

        // Convert normalized coords to pixel coordinates for filters
        float[] pixelLandmarks = toPixelCoordsInt(landmarkNorm, inputTex.width(), inputTex.height());
        float[] pixelFaceRect = toPixelCoords(personFaceRectNorm, inputTex.width(), inputTex.height());

        // Copy the fixForward output into a new texture for the following stages.
        GlTexture afterForwardCopy = textureManager.createTextureSized(afterForward.width(), afterForward.height());
        // Identity draw into a same-size texture. When the fix-forward strength is 0, afterForward
        // is inputTex with an extra reference, so copying means the caller's texture never reaches
        // the later stages.
        textureManager.bindOutput(afterForwardCopy);
        drawer.draw(afterForward.id(), GlUtil.IDENTITY_MATRIX, GlUtil.COLOR_MATRIX);
        textureManager.unbindFramebuffer();
        afterForward.release();

        // Stage 2: Jawline
        GlTexture afterJawline = reshapeJawline(textureManager, afterForwardCopy, pixelLandmarks, pixelFaceRect, warpStrength, sideFaceInfo, blurRadius);
        // Each stage retains its input, so this reference can be released straight away. A stage
        // with zero strength returns that same texture, which still holds one reference.
        afterForwardCopy.release();

        // Stage 3: Mouth
        GlTexture afterMouth = reshapeMouth(textureManager, afterJawline, pixelLandmarks, pixelFaceRect, warpStrength, sideFaceInfo);
        afterJawline.release();

        // Stage 4: Double Chin
        GlTexture afterDoubleChin = reshapeDoubleChin(textureManager, afterMouth, pixelLandmarks, warpStrength, sideFaceInfo);
        afterMouth.release();

        // Stage 5: Jaw
        GlTexture afterJaw = reshapeJaw(textureManager, afterDoubleChin, pixelLandmarks, warpStrength, sideFaceInfo);
        afterDoubleChin.release();

        // Copy the jaw output into the texture returned to the caller.
        GlTexture finalTex = textureManager.createTextureSized(afterJaw.width(), afterJaw.height());
        textureManager.bindOutput(finalTex);
        drawer.draw(afterJaw.id(), GlUtil.IDENTITY_MATRIX, GlUtil.COLOR_MATRIX);
        textureManager.unbindFramebuffer();
        afterJaw.release();

        return finalTex;
    }

    // ---- Individual stage methods ----

    /**
     * Stage 1: Fix Forward — mesh-based warp for face pose correction.
     *
     * @return output texture (caller owns). If warp not triggered, input texture retain() returned.
     */
    public GlTexture fixForward(TextureManager textureManager,
                                 GlTexture inputTex,
                                 float[] landmarkNorm,
                                 RoundSideFaceInfo.PersonSideFaceInfo si) {
        // Retain first so both paths hand back a reference the caller must release. The zero path
        // returns this one, and the warp path releases it after drawing.
        GlTexture input = inputTex.retain();
        // Exact-zero test: any other value, negative included, runs the warp.
        if (si.fixForward == 0) return input;

        float shrinkFaceFactor = si.fixForward;
        int width = input.width();
        int height = input.height();

        FaceTemplateData ftd = ShrinkMath.buildTemplate(
                landmarkNorm,
                width, height,
                0f, 0f, shrinkFaceFactor);

        // Vertex positions come from getYCoords and texture coordinates from getXCoords. Keep this
        // pairing.
        poseHelper.setVertices(ftd.getYCoords());
        poseHelper.setTexCoords(ftd.getXCoords());
        poseHelper.setIndices(ftd.getTriangles());

        // The output has the same size as the input, so the pixel coordinates computed earlier
        // stay valid for the next stages.
        GlTexture out = textureManager.createTextureSized(width, height);
        textureManager.bindOutput(out);
        poseHelper.draw(input.id(), width, height);
        textureManager.unbindFramebuffer();
        input.release();
        return out;
    }

    /** Stage 2: Jawline warp. */
    public GlTexture reshapeJawline(TextureManager textureManager,
                                     GlTexture inputTex,
                                     float[] landmarks,
                                     float[] faceRect,
                                     float[] warpStrength,
                                     RoundSideFaceInfo.PersonSideFaceInfo sideFaceInfo,
                                     int blurRadius) {
        GlTexture input = inputTex.retain();
        float jawline = sideFaceInfo.jawline;
        if (jawline == 0) return input;

        // These filter fields are overwritten on every call, so calls sharing one reshaper must
        // not overlap.
        jawlineFilter.landmarks = landmarks;
        jawlineFilter.faceRect = faceRect;
        jawlineFilter.warpStrength = warpStrength;
        jawlineFilter.strength = jawline;

        GlTexture out = jawlineFilter.renderWarp(textureManager, input, blurRadius);
        input.release();
        return out;
    }

    /** Stage 3: Mouth reshape — lip warp effect. */
    public GlTexture reshapeMouth(TextureManager textureManager,
                                   GlTexture inputTex,
                                   float[] landmarks,
                                   float[] faceRect,
                                   float[] warpStrength,
                                   RoundSideFaceInfo.PersonSideFaceInfo sideFaceInfo) {
        GlTexture input = inputTex.retain();
        float mouth = sideFaceInfo.mouth;
        if (mouth == 0) return input;

        mouthFilter.landmarks = landmarks;
        mouthFilter.sourcePoints = faceRect;
        mouthFilter.offset = warpStrength;
        mouthFilter.intensity = mouth;

        GlTexture out = mouthFilter.drawLipWarp(textureManager, input);
        input.release();
        return out;
    }

    /** Stage 4: Double chin warp. */
    public GlTexture reshapeDoubleChin(TextureManager textureManager,
                                        GlTexture inputTex,
                                        float[] landmarks,
                                        float[] warpStrength,
                                        RoundSideFaceInfo.PersonSideFaceInfo sideFaceInfo) {
        GlTexture input = inputTex.retain();
        float doubleChin = sideFaceInfo.doubleChin;
        if (doubleChin == 0) return input;

        doubleChinFilter.landmarks = landmarks;
        doubleChinFilter.expression = warpStrength;
        doubleChinFilter.strength = doubleChin;

        GlTexture out = doubleChinFilter.drawWarp(textureManager, input);
        input.release();
        return out;
    }

    /** Stage 5: Jaw warp. */
    public GlTexture reshapeJaw(TextureManager textureManager,
                                 GlTexture inputTex,
                                 float[] landmarks,
                                 float[] warpStrength,
                                 RoundSideFaceInfo.PersonSideFaceInfo sideFaceInfo) {
        GlTexture input = inputTex.retain();
        float jaw = sideFaceInfo.jaw;
        if (jaw == 0) return input;

        jawFilter.landmarks = landmarks;
        jawFilter.offsets = warpStrength;
        jawFilter.strength = jaw;

        GlTexture out = jawFilter.warp(textureManager, input);
        input.release();
        return out;
    }

    // ---- Coordinate conversion helpers ----

    /**
     * Convert normalized coordinates (-1 to 1) to pixel coordinates (0 to width/height).
     *
     * @param normalized flat float[] of {x,y,x,y,...} in -1..1 range
     * @param width texture width in pixels
     * @param height texture height in pixels
     * @return flat float[] of {px,py,...} in pixel space
     */
    public final float[] toPixelCoords(float[] normalized, float width, float height) {
        float[] pixels = new float[normalized.length];
        // With an odd length the last slot is never written and stays 0.
        for (int i = 0; i < normalized.length / 2; i++) {
            float nx = normalized[i * 2];
            float ny = normalized[i * 2 + 1];
            // Our FBO mapping uses y_top = 0, y_bottom = height.
            // Normalized input uses y=+1 as top and y=-1 as bottom.
            pixels[i * 2] = ((nx + 1f) / 2f) * width;
            // Example with width 1000 and height 800: nx = -1 maps to 0 and nx = 0 to 500. ny = 1
            // maps to 0 (top) and ny = -1 maps to 800.
            pixels[i * 2 + 1] = (1f - ((ny + 1f) / 2f)) * height;
        }
        return pixels;
    }

    /**
     * Convert normalized coordinates to texture coordinates (0 to 1) for pose estimation.
     */
    public final float[] toTexCoords(float[] normalized) {
        float[] texCoords = new float[normalized.length];
        int n = normalized.length / 2;
        for (int i = 0; i < n; i++) {
            texCoords[i * 2] = (normalized[i * 2] + 1f) / 2f;
            // Example: ny = 0.5 gives 1 - 0.75 = 0.25, so up in normalized space is toward 0.
            texCoords[i * 2 + 1] = 1f - ((normalized[i * 2 + 1] + 1f) / 2f);
        }
        return texCoords;
    }

    /**
     * Same mapping as toPixelCoords; the int sizes are widened to float before multiplying.
     */
    public final float[] toPixelCoordsInt(float[] normalized, int width, int height) {
        float[] pixels = new float[normalized.length];
        for (int i = 0; i < normalized.length / 2; i++) {
            float nx = normalized[i * 2];
            float ny = normalized[i * 2 + 1];
            pixels[i * 2] = ((nx + 1f) / 2f) * width;
            pixels[i * 2 + 1] = (1f - ((ny + 1f) / 2f)) * height;
        }
        return pixels;
    }

    // ---- Cleanup ----

    /** Release all internal GL programs and resources. Does NOT release input textures. */
    public void release() {
        // The null guards make a second release do nothing. After release the fields are null, so
        // reshapeFace can no longer be called.
        if (jawlineFilter != null) { jawlineFilter.release(); jawlineFilter = null; }
        if (mouthFilter != null) { mouthFilter.release(); mouthFilter = null; }
        if (doubleChinFilter != null) { doubleChinFilter.release(); doubleChinFilter = null; }
        if (jawFilter != null) { jawFilter.release(); jawFilter = null; }
        if (poseHelper != null) { poseHelper.release(); poseHelper = null; }
        if (drawer != null) { drawer.release(); drawer = null; }
    }
}
