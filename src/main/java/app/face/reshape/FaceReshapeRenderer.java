/*
 * Renders a reshaped copy of an input texture into a new texture of the same size in one GL pass.
 * Setters store the face angle, landmark points and two intensity arrays, and can replace the quad
 * geometry. renderFrame then asks the TextureManager for an RGBA target and binds it, and drawFace
 * uploads all stored state as uniforms and attributes before drawing indexed triangles. The
 * setters and renderFrame share these fields, so new values take effect on the next renderFrame.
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

public class FaceReshapeRenderer extends ReshapeRendererBase {
    /**
     * Clip-space corners of a full-screen quad as x,y pairs, in the order bottom-left,
     * bottom-right, top-left, top-right.
     */
    public float[] vertexCoords = new float[]{
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * Texture coordinates matching vertexCoords pair for pair, so the whole input image maps onto
     * the quad.
     */
    public float[] texCoords = new float[]{
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * Two triangles over the four corners, 0-1-2 and 1-2-3, together cover the quad.
     */
    public short[] indices = new short[]{
            0, 1, 2,
            1, 2, 3
    };

    /**
     * Direct buffers in native order, sized to the arrays at 4 bytes per float and 2 per short.
     * Keeping capacity equal to the array length lets drawFace put the whole array and rewind to 0
     * without overflow.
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
     * Uniform locations read by initLocations; under GL rules a name the shader lacks gives -1,
     * and setting a uniform at -1 is ignored.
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
     * 53 x,y pairs; drawFace sends length / 2 vec2 values, so the count follows whatever array
     * setPoints stores.
     */
    public float[] points = new float[106];
    /**
     * Intensities after mapping to [-1,1]; final so the arrays keep their 59 slots, matching the
     * count sent to the shader.
     */
    public final float[] reshapeIntensities = new float[59];
    public final float[] reshapeIntensities2 = new float[59];

    public FaceReshapeRenderer() {
        String vertexShader = loadShaderAsset("tmp/", "caf9ab08124413210a830530570a9ffa");
        String fragmentShader = loadShaderAsset("tmp/", "08ba78f00a34ecd5af627c69af8706f6");
        initProgram(vertexShader, fragmentShader);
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
        GlTexture output = textureManager.createTextureWithOptions(
                GLES20.GL_TEXTURE_2D,
                0,
                GLES20.GL_RGBA,
                w, h,
                0,
                GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE,
                GlTexture.TextureOptions.DEFAULT
        );
        textureManager.bindOutput(output);
        drawFace(textureId, w, h);
        textureManager.unbindFramebuffer();

        return output;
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
        // Each input needs at least 59 entries. Example: 0.75 becomes (0.75 - 0.5) * 2 = 0.5, 0.5
        // becomes 0, and 0 becomes -1.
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
        // A new buffer is allocated only when the length changes, keeping buffer capacity equal to
        // the array; a null array keeps the old buffer.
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

    public final void drawFace(int textureId, int w, int h) {
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(programId);

        boolean notSupportGl3 = !DevicePerformance.isGlVersionAtLeast3();
        GLES20.glUniform1i(notSupportGl3Location, notSupportGl3 ? 1 : 0);
        // Height over width of the output, e.g. 720 wide by 1280 high gives about 1.778.
        GLES20.glUniform1f(aspectRatioLocation, (float) h / w);
        GLES20.glUniform1f(faceRadianLocation, faceRadian);
        // The arrays are converted with GlUtil.createFloatBuffer on every draw, so their current
        // contents are sent each frame.
        GLES20.glUniform2fv(pointsLocation, points.length / 2, GlUtil.createFloatBuffer(points));

        GLES20.glUniform1fv(reshapeIntensitysLocation, reshapeIntensities.length, GlUtil.createFloatBuffer(reshapeIntensities));
        GLES20.glUniform1fv(reshapeIntensitys2Location, reshapeIntensities2.length, GlUtil.createFloatBuffer(reshapeIntensities2));

        // 激活纹理单元并绑定纹理
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The input is bound on unit 0 and sTexture is pointed at unit 0 to match.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureLocation, 0);

        // 绑定顶点坐标和纹理坐标
        vertexBuffer.put(vertexCoords).position(0);
        // The put above fills the buffer and position(0) rewinds it so GL reads from the first
        // vertex.
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);

        texCoordBuffer.put(texCoords).position(0);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);

        // 绘制
        indexBuffer.clear();
        // clear resets position and limit, so put writes from index 0 every frame.
        indexBuffer.put(indices);
        indexBuffer.position(0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length,
                GLES20.GL_UNSIGNED_SHORT, indexBuffer);

        // 禁用顶点属性
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        // Unbinding the texture and program leaves GL state neutral for the next pass.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

}
