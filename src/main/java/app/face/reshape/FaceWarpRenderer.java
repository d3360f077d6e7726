/*
 * Reshapes an input texture in two GL passes. drawFace renders, from the stored face angle,
 * landmark points and intensities, into a square texture WARP_SIZE on a side. drawWarp then draws
 * the input on unit 0 with that square texture on unit 1 into a new texture of the frame's own
 * size, which renderFrame returns after handing the square one back to the TextureManager. Setters
 * and the draws share these fields, so values set before renderFrame apply to that frame, and
 * release frees both programs.
 */
package app.face.reshape;

import android.opengl.GLES20;

import app.config.DevicePerformance;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

public class FaceWarpRenderer extends ReshapeRendererBase {

    /**
     * Side of the square intermediate texture: 256 on tier-one devices, 512 otherwise, fixed once
     * when the class loads.
     */
    public static final int WARP_SIZE = DevicePerformance.isTierOne() ? 256 : 512;

    public float[] vertexCoords = new float[]{
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    public float[] texCoords = new float[]{
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    public short[] indices = new short[]{
            0, 1, 2,
            1, 2, 3
    };

    /**
     * Buffer capacity equals the array length (4 bytes per float, 2 per short), so drawFace can
     * put the full array and rewind to 0.
     */
    public FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();
    public FloatBuffer texCoordBuffer = ByteBuffer.allocateDirect(texCoords.length * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();
    public ShortBuffer indexBuffer = ByteBuffer.allocateDirect(indices.length * 2)
            .order(ByteOrder.nativeOrder())
            .asShortBuffer();

    /**
     * Locations for the first program only; drawWarp looks up the warp program's locations on each
     * call instead.
     */
    public int notSupportGl3Location;
    public int textureLocation;
    public int aspectRatioLocation;
    public int faceRadianLocation;
    public int pointsLocation;
    public int reshapeIntensitysLocation;
    public int reshapeIntensitys2Location;

    public float faceRadian;
    /**
     * 53 x,y pairs; the count sent as vec2 values is points.length / 2 of the stored array.
     */
    public float[] points = new float[106];
    public final float[] reshapeIntensities = new float[59];
    public final float[] reshapeIntensities2 = new float[59];

    /**
     * Second program, built from its own shader pair with GlUtil.createProgram and kept apart from
     * programId, so release deletes it explicitly.
     */
    public final int warpProgram;

    public FaceWarpRenderer() {
        String vertexShader = loadShaderAsset("tmp/", "9435fc9bc0571bfaeac66202a369983b");
        String fragmentShader = loadShaderAsset("tmp/", "4250fd3f32f5140f54ca9fd85ba082cd");
        initProgram(vertexShader, fragmentShader);
        String warpVertex = GlUtil.getTmpShaderString("f645725ee0b348ba4d83eb151bb5fcb7");
        String warpFragment = GlUtil.getTmpShaderString("29d135aae76abc59d02f04cf1ab8a9f4");
        warpProgram = GlUtil.createProgram(warpVertex, warpFragment);
    }

    @Override
    public void initLocations() {
        positionLocation = GLES20.glGetAttribLocation(programId, "aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(programId, "aTexCoord");
        notSupportGl3Location = GLES20.glGetUniformLocation(programId, "notSupportGl3");
        textureLocation = GLES20.glGetUniformLocation(programId, "sTexture");
        aspectRatioLocation = GLES20.glGetUniformLocation(programId, "aspectRatio");
        faceRadianLocation = GLES20.glGetUniformLocation(programId, "faceRadian");
        pointsLocation = GLES20.glGetUniformLocation(programId, "points");
        reshapeIntensitysLocation = GLES20.glGetUniformLocation(programId, "reshapeIntensitys");
        reshapeIntensitys2Location = GLES20.glGetUniformLocation(programId, "reshapeIntensitys2");
    }

    @Override
    public GlTexture renderFrame(int textureId, int w, int h, TextureManager textureManager) {
        // 先在固定尺寸的纹理上生成形变数据,再按原尺寸应用到输入纹理
        GlTexture textureA = textureManager.createTextureWithOptions(
                GLES20.GL_TEXTURE_2D,
                0,
                GLES20.GL_RGBA,
                WARP_SIZE, WARP_SIZE,
                0,
                GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE,
                GlTexture.TextureOptions.DEFAULT
        );
        textureManager.bindOutput(textureA);
        // The aspect ratio passed comes from the frame's w and h, not WARP_SIZE, so the square
        // pass still gets the frame's proportions.
        drawFace(w, h);
        textureManager.unbindFramebuffer();

        // The output matches the input frame size; the caller receives it, while textureA is
        // released right after the warp reads it.
        GlTexture output = textureManager.createTextureSized(w, h);
        textureManager.bindOutput(output);
        drawWarp(textureId, textureA.getTextureId());
        textureManager.unbindFramebuffer();
        // Released only after drawWarp has drawn from it, since that draw samples textureA on unit
        // 1.
        textureManager.releaseTexture(textureA);

        return output;
    }

    @Override
    public void release() {
        // The base class is released first, then warpProgram, which this class created itself.
        super.release();
        GLES20.glDeleteProgram(warpProgram);
    }

    @Override
    public void setFaceRadian(float radian) {
        this.faceRadian = radian;
    }

    @Override
    public void setPoints(float[] points) {
        this.points = points;
    }

    @Override
    public void setReshapeIntensities(float[] intensitys, float[] intensitys2) {
        // 将强度从[0,1]映射到[-1,1]
        Arrays.fill(reshapeIntensities, 0);
        // Each input needs at least 59 entries. Example: 1.0 maps to (1.0 - 0.5) * 2 = 1, and 0.25
        // maps to -0.5.
        for (int i = 0; i < reshapeIntensities.length; i++) {
            reshapeIntensities[i] = (intensitys[i] - 0.5f) * 2;
        }
        Arrays.fill(reshapeIntensities2, 0);
        for (int i = 0; i < reshapeIntensities2.length; i++) {
            reshapeIntensities2[i] = (intensitys2[i] - 0.5f) * 2;
        }
    }

    @Override
    public void setTexCoords(float[] texCoords) {
        // Reallocates only on a length change so capacity tracks the array; a null array leaves
        // the old buffer in place.
        if (texCoords != null && texCoords.length != this.texCoords.length) {
            texCoordBuffer = ByteBuffer.allocateDirect(texCoords.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
        }
        this.texCoords = texCoords;
    }

    @Override
    public void setVertexCoords(float[] vertexCoords) {
        if (vertexCoords != null && vertexCoords.length != this.vertexCoords.length) {
            vertexBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
        }
        this.vertexCoords = vertexCoords;
    }

    @Override
    public void setIndices(short[] indices) {
        if (indices != null && indices.length != this.indices.length) {
            indexBuffer = ByteBuffer.allocateDirect(indices.length * 2)
                    .order(ByteOrder.nativeOrder())
                    .asShortBuffer();
        }
        this.indices = indices;
    }

    /**
     * No input texture is bound in this pass; its result comes from the uniforms and the quad
     * geometry, drawn into whatever target is bound.
     */
    public final void drawFace(int w, int h) {
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(programId);

        boolean notSupportGl3 = !DevicePerformance.isGlVersionAtLeast3();
        GLES20.glUniform1i(notSupportGl3Location, notSupportGl3 ? 1 : 0);
        // Height over width of the full frame, e.g. 1080 wide by 1920 high gives about 1.778.
        GLES20.glUniform1f(aspectRatioLocation, (float) h / w);
        GLES20.glUniform1f(faceRadianLocation, faceRadian);
        GLES20.glUniform2fv(pointsLocation, points.length / 2, GlUtil.createFloatBuffer(points));

        GLES20.glUniform1fv(reshapeIntensitysLocation, reshapeIntensities.length, GlUtil.createFloatBuffer(reshapeIntensities));
        GLES20.glUniform1fv(reshapeIntensitys2Location, reshapeIntensities2.length, GlUtil.createFloatBuffer(reshapeIntensities2));

        // 绑定顶点坐标和纹理坐标
        vertexBuffer.put(vertexCoords).position(0);
        // The put above writes from the position left at 0 by the last rewind, and position(0)
        // rewinds again so GL reads from the first vertex.
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);

        texCoordBuffer.put(texCoords).position(0);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);

        // 绘制
        indexBuffer.clear();
        // clear resets position and limit so the indices are written from the start each frame.
        indexBuffer.put(indices);
        indexBuffer.position(0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length,
                GLES20.GL_UNSIGNED_SHORT, indexBuffer);

        // 禁用顶点属性
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * textureId is the input frame on unit 0 and textureId2 the square WARP_SIZE texture on unit
     * 1; the result is a full-screen strip drawn into the bound target.
     */
    public final void drawWarp(int textureId, int textureId2) {
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(warpProgram);

        // uniform变量
        int size = GLES20.glGetUniformLocation(warpProgram, "warpSize");
        // warpSize gets the side of the intermediate texture as a float, e.g. 512.0 on devices
        // that are not tier one.
        GLES20.glUniform1f(size, WARP_SIZE);
        int vertexMatrix = GLES20.glGetUniformLocation(warpProgram, "vertexMatrix");
        int textureMatrix = GLES20.glGetUniformLocation(warpProgram, "textureMatrix");
        // Identity matrices leave positions and texture coordinates untransformed.
        GLES20.glUniformMatrix4fv(vertexMatrix, 1, false, GlUtil.identityMatrix, 0);
        GLES20.glUniformMatrix4fv(textureMatrix, 1, false, GlUtil.identityMatrix, 0);

        // 激活纹理单元并绑定纹理
        int inputImageTexture = GLES20.glGetUniformLocation(warpProgram, "inputImageTexture");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(inputImageTexture, 0);

        int inputImageTexture2 = GLES20.glGetUniformLocation(warpProgram, "inputImageTexture2");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId2);
        GLES20.glUniform1i(inputImageTexture2, 1);

        // Attribute and uniform locations are looked up on every call rather than cached like
        // those of programId.
        int position = GLES20.glGetAttribLocation(warpProgram, "position");
        int texCoord = GLES20.glGetAttribLocation(warpProgram, "texCoord");
        // 设置顶点
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(texCoord);
        // A stride of 2 * 4 = 8 bytes is one x,y float pair, so the vertices in GlUtil's shared
        // quad buffers are read tightly packed.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 2 * 4, GlUtil.cubeVertexBuffer);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 2 * 4, GlUtil.textureCoordBuffer);

        // 绘制
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // 禁用顶点属性
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        // Unit 1 is still the active unit here, so this unbinds textureId2, while textureId stays
        // bound on unit 0.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }
}
