/*
 * Slims arms in two GPU passes, driven by normalized landmark points. updateWarp turns the
 * landmarks into 26 floats in warpParams, using width and height from setSize and the spread
 * factors from setSlimX/setSlimY, so those setters must be called first. renderWarp first draws
 * slimArmProgram into a 512x512 intermediate texture from warpParams, armScale and the resolution.
 * It then draws warpProgram, which samples the input image and that intermediate, into a new
 * texture of the requested output size. The intermediate is released inside renderWarp; the
 * returned texture belongs to the caller. Both programs share one vertex shader, and
 * releasePrograms deletes them both.
 */
package app.filter.bodyshape;

import android.graphics.PointF;
import android.opengl.GLES20;

import app.face.landmark2.GeometryUtil;
import app.face.contour.PointGeometry;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.config.DevicePerformance;

import java.util.Arrays;

/**
 * 手臂瘦身算法
 */
public class SlimArmWarp {
    /**
     * The value is fixed once per process by device tier (256 on tier one, otherwise 512) and is
     * sent to the warp program as the warpSize uniform.
     */
    public static final int WARP_SIZE = DevicePerformance.isTierOne() ? 256 : 512;
    /**
     * Four scale values, written by the X/Y/Z/W setters at indices 0 to 3 and uploaded whole as
     * slim_arm_scale.
     */
    public final float[] armScale = new float[4];

    public final int slimArmProgram;
    public final int warpProgram;
    public int width;
    public int height;
    /**
     * Index 0 sets the spread around the first landmark group and index 1 the spread around the
     * second. Both start at 0, which gives a zero offset until the setters run.
     */
    public final float[] slimFactors = new float[2];
    /**
     * Layout: slots 0 to 12 describe the first group and 13 to 25 the second. Each group holds
     * three points as x,y pairs, then an offset, then two angles mapped over 0 to π, then a box as
     * left, right, top, bottom.
     */
    public final float[] warpParams = new float[26];

    public SlimArmWarp() {
        // One vertex shader source is linked into both programs; only the fragment shaders differ.
        String vertexShader = GlUtil.getTmpShaderString("f645725ee0b348ba4d83eb151bb5fcb7");
        slimArmProgram = GlUtil.createProgram(
                vertexShader,
                GlUtil.getTmpShaderString("230256242cf8d06ede569ec27d24a45d")
        );
        warpProgram = GlUtil.createProgram(
                vertexShader,
                GlUtil.getTmpShaderString("29d135aae76abc59d02f04cf1ab8a9f4")
        );
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * data holds x,y pairs in 0..1, so index 5 reads data[10] and data[11]. When y is positive, x
     * is raised to at least 1e-6, so a point such as (0, 0.4) still passes later "x > 0" checks;
     * with a 720x1280 size it becomes (0.000001, 512). A point at (0, 0) keeps x at 0 and is
     * treated as missing.
     */
    public PointF scalePoint(float[] data, int index) {
        PointF point = new PointF(data[index * 2] * width, data[index * 2 + 1] * height);
        if (point.y > 0) {
            point.x = Math.max(point.x, 0.000001f);
        }
        return point;
    }

    public final void calParam(float[] data) {
        PointF p6 = scalePoint(data, 6);
        PointF p5 = scalePoint(data, 5);
        PointF p8 = scalePoint(data, 8);
        PointF p7 = scalePoint(data, 7);
        PointF p10 = scalePoint(data, 10);
        PointF p9 = scalePoint(data, 9);
        PointF p12 = scalePoint(data, 12);
        PointF p11 = scalePoint(data, 11);
        PointF p4 = scalePoint(data, 4);
        PointF p3 = scalePoint(data, 3);

        // 两个端点稍微向外延伸
        PointF center, out;
        if (p6.x > 0 && p5.x > 0) {
            center = PointGeometry.lerpPoints(p6, p5, -0.03f);
            out = PointGeometry.lerpPoints(p6, p5, 1.03f);
        } else {
            // If either endpoint is missing, the raw points are used and no extension is applied.
            center = p6;
            out = p5;
        }
        // The length is measured between the unextended points. It scales both group offsets, e.g.
        // a length of 200 with slimFactors[0] = 0.65 gives an offset of 130.
        float allEdge = GeometryUtil.distanceBetween(p6, p5);

        {
            float offset = allEdge * slimFactors[0];

            // The minimum side starts at MAX_VALUE and the maximum side at 0, so right and bottom
            // never drop below 0. Each point widens the box by the offset, e.g. x values 100, 150
            // and 200 with offset 20 give left 80 and right 220.
            float top = Float.MAX_VALUE;
            float bottom = 0;
            float left = Float.MAX_VALUE;
            float right = 0;
            PointF[] pointF = {center, p8, p10};
            for (PointF f : pointF) {
                left = Math.min(left, f.x - offset);
                right = Math.max(right, f.x + offset);
                top = Math.min(top, f.y - offset);
                bottom = Math.max(bottom, f.y + offset);
            }

            warpParams[0] = pointF[0].x;
            warpParams[1] = pointF[0].y;
            warpParams[2] = pointF[1].x;
            warpParams[3] = pointF[1].y;
            warpParams[4] = pointF[2].x;
            warpParams[5] = pointF[2].y;
            warpParams[6] = offset;

            // A missing reference point is replaced by a point one unit from center along y (below
            // for p12, above for p4), so the angle computation always has a non-zero vector.
            if (!(p12.x > 0)) p12 = new PointF(center.x, center.y + 1);
            if (!(p4.x > 0)) p4 = new PointF(center.x, center.y - 1);

            // Both angles are measured against the direction from center to p8, then mapped over
            // the range 0 to π before they are stored.
            PointF v = PointGeometry.subtract(p8, center);
            PointF v1 = PointGeometry.subtract(p12, center);
            PointF v2 = PointGeometry.subtract(p4, center);
            float a1 = PointGeometry.angleBetween(v1, v);
            float a2 = PointGeometry.angleBetween(v2, v);

            warpParams[7] = PointGeometry.inverseLerp(0, (float) Math.PI, a1);
            warpParams[8] = PointGeometry.inverseLerp(0, (float) Math.PI, a2);
            warpParams[9] = left;
            warpParams[10] = right;
            warpParams[11] = top;
            warpParams[12] = bottom;
        }

        {
            // This block mirrors the first one, but for the out endpoint with p7, p9, p11 and p3,
            // and it uses slimFactors[1] for the offset.
            float offset = allEdge * slimFactors[1];

            float top = Float.MAX_VALUE;
            float bottom = 0;
            float left = Float.MAX_VALUE;
            float right = 0;
            PointF[] pointF = {out, p7, p9};
            for (PointF f : pointF) {
                left = Math.min(left, f.x - offset);
                right = Math.max(right, f.x + offset);
                top = Math.min(top, f.y - offset);
                bottom = Math.max(bottom, f.y + offset);
            }

            warpParams[13] = pointF[0].x;
            warpParams[14] = pointF[0].y;
            warpParams[15] = pointF[1].x;
            warpParams[16] = pointF[1].y;
            warpParams[17] = pointF[2].x;
            warpParams[18] = pointF[2].y;
            warpParams[19] = offset;

            if (!(p11.x > 0)) p11 = new PointF(out.x, out.y + 1);
            if (!(p3.x > 0)) p3 = new PointF(out.x, out.y - 1);

            PointF v = PointGeometry.subtract(p7, out);
            PointF v1 = PointGeometry.subtract(p11, out);
            PointF v2 = PointGeometry.subtract(p3, out);
            float a1 = PointGeometry.angleBetween(v1, v);
            float a2 = PointGeometry.angleBetween(v2, v);

            warpParams[20] = PointGeometry.inverseLerp(0, (float) Math.PI, a1);
            warpParams[21] = PointGeometry.inverseLerp(0, (float) Math.PI, a2);
            warpParams[22] = left;
            warpParams[23] = right;
            warpParams[24] = top;
            warpParams[25] = bottom;
        }
    }

    /**
     * Input is mapped to 0.3 + 0.7 * slimX, so 0 gives 0.3, 0.5 gives 0.65 and 1 gives 1.0. The
     * new value applies only at the next updateWarp.
     */
    public void setSlimX(int type, float slimX) {
        this.slimFactors[0] = slimX * 0.7f + 0.3f;
    }

    public void setSlimY(int type, float slimY) {
        this.slimFactors[1] = slimY * 0.7f + 0.3f;
    }

    /**
     * Sets all four scale slots to 0.
     */
    public void resetArmScale() {
        Arrays.fill(armScale, 0f);
    }

    public void setArmScaleZ(float scale) {
        armScale[2] = scale;
    }

    public void setArmScaleW(float scale) {
        armScale[3] = scale;
    }

    public void setArmScaleX(float scale) {
        armScale[0] = scale;
    }

    public void setArmScaleY(float scale) {
        armScale[1] = scale;
    }

    /**
     * This must run whenever the landmarks, size or slim factors change; renderWarp only uploads
     * whatever warpParams already holds.
     */
    public void updateWarp(float[] ldata) {
        calParam(ldata);
    }

    public GlTexture renderWarp(final int inputTexId,
                                final int outputWidth, final int outputHeight,
                                final TextureManager textureManager) {
        // The intermediate is always 512x512, whatever the output size. The order matters: this
        // pass must finish before drawWarp samples the result.
        GlTexture warpTexture = textureManager.createTextureWithOptions(
                GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 512, 512,
                0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, GlTexture.TextureOptions.DEFAULT
        );
        textureManager.bindOutput(warpTexture);
        drawSlimArm();
        textureManager.unbindFramebuffer();

        // The final pass renders at the caller's size. The intermediate is released afterwards,
        // and the caller is responsible for releasing the returned texture.
        GlTexture resultTex = textureManager.createTextureSized(outputWidth, outputHeight);
        textureManager.bindOutput(resultTex);
        drawWarp(inputTexId, warpTexture.getTextureId());
        textureManager.unbindFramebuffer();

        textureManager.releaseTexture(warpTexture);
        return resultTex;
    }

    /**
     * Both programs are deleted, so the draw methods must not be called again on this instance.
     */
    public void releasePrograms() {
        GLES20.glDeleteProgram(slimArmProgram);
        GLES20.glDeleteProgram(warpProgram);
    }

    /**
     * Locations are queried on every call rather than cached. This pass samples no texture and
     * computes its output from uniforms alone.
     */
    public final void drawSlimArm() {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(slimArmProgram);

        int uResolution = GLES20.glGetUniformLocation(slimArmProgram, "resolution");
        int uSlimArm = GLES20.glGetUniformLocation(slimArmProgram, "slim_arm_param");
        int uSlimArmScale = GLES20.glGetUniformLocation(slimArmProgram, "slim_arm_scale");

        float[] mvpMatrix = GlUtil.identityMatrix;
        // Both matrix uniforms receive the identity matrix, so the quad and its texture
        // coordinates pass through untransformed.
        int uTextureMatrix = GLES20.glGetUniformLocation(slimArmProgram, "vertexMatrix");
        int uMatrix = GLES20.glGetUniformLocation(slimArmProgram, "textureMatrix");
        int aPosition = GLES20.glGetAttribLocation(slimArmProgram, "position");
        int aTextureCoord = GLES20.glGetAttribLocation(slimArmProgram, "texCoord");

        GLES20.glUniform2f(uResolution, width, height);
        // All 26 floats go up as a float array; its length must match the array the shader
        // declares.
        GLES20.glUniform1fv(uSlimArm, warpParams.length, warpParams, 0);
        GLES20.glUniform1fv(uSlimArmScale, armScale.length, armScale, 0);

        GLES20.glUniformMatrix4fv(uMatrix, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(uTextureMatrix, 1, false, mvpMatrix, 0);

        GLES20.glEnableVertexAttribArray(aPosition);
        GLES20.glEnableVertexAttribArray(aTextureCoord);

        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 2 * 4, GlUtil.cubeVertexBuffer);
        GLES20.glVertexAttribPointer(aTextureCoord, 2, GLES20.GL_FLOAT, false, 2 * 4, GlUtil.textureCoordBuffer);

        //绘制矩形
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aTextureCoord);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

    public final void drawWarp(int inputTextureId, int warpTextureId) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(warpProgram);
        //初始化无旋转数据
        float[] mvpMatrix = GlUtil.identityMatrix;

        int uWarpSize = GLES20.glGetUniformLocation(warpProgram, "warpSize");
        int uTextureMatrix = GLES20.glGetUniformLocation(warpProgram, "vertexMatrix");
        int uMatrix = GLES20.glGetUniformLocation(warpProgram, "textureMatrix");
        int uInputMaskTex = GLES20.glGetUniformLocation(warpProgram, "inputImageTexture");
        int uInputMaskTex2 = GLES20.glGetUniformLocation(warpProgram, "inputImageTexture2");
        int aPosition = GLES20.glGetAttribLocation(warpProgram, "position");
        int aTextureCoord = GLES20.glGetAttribLocation(warpProgram, "texCoord");

        // The int constant is uploaded as a float uniform.
        GLES20.glUniform1f(uWarpSize, WARP_SIZE);
        GLES20.glUniformMatrix4fv(uMatrix, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(uTextureMatrix, 1, false, mvpMatrix, 0);

        // The source image goes on unit 0 and the map from the first pass on unit 1, matching the
        // sampler indices set just after each bind.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTextureId);
        GLES20.glUniform1i(uInputMaskTex, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, warpTextureId);
        GLES20.glUniform1i(uInputMaskTex2, 1);

        GLES20.glEnableVertexAttribArray(aPosition);
        GLES20.glEnableVertexAttribArray(aTextureCoord);
        //顶点坐标每次读取两个顶点值，之后的坐标一次向后移动两个顶点值
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 2 * 4, GlUtil.cubeVertexBuffer);
        GLES20.glVertexAttribPointer(aTextureCoord, 2, GLES20.GL_FLOAT, false, 2 * 4, GlUtil.textureCoordBuffer);

        //绘制矩形
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aTextureCoord);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

}
