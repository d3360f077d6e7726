/*
 * Draws one textured full-screen quad with a program whose vertex stage multiplies positions and
 * texture coordinates by two 4x4 matrices, and whose fragment stage takes a sampler plus the
 * uniforms center, radius, scale, height, protectRatio, iResolution and radian. The constructor
 * builds the geometry and identity-matrix buffers, links the program through ensureProgram and
 * reads the uniform locations, so it needs a current GL context. Each draw uploads the texture and
 * uniforms, points the attributes at the buffers, draws a triangle fan and unbinds the program.
 */
package app.gl.draw;

import android.opengl.GLES20;

import app.gl.GlUtil;

import java.nio.Buffer;
import java.nio.FloatBuffer;

/**
 * A full-screen quad drawing program.
 * Draws texture-mapped quad using vertex, fragment shaders.
 * 图片绘制的program实现
 */
public class TextureQuadProgram {

    // Full-screen quad vertices (4 vertices, XYZW).
    public final FloatBuffer vertexBuffer;

    // Range of texture coordinate is [0, 1].
    public final FloatBuffer texCoordBuffer;

    /**
     * Zero means no linked program: ensureProgram builds one only while this is 0, and
     * releaseProgram sets it back to 0.
     */
    public int programHandle = 0;

    /**
     * Locations are read once in the constructor. A name the linked program lacks gives -1, and GL
     * ignores uploads to -1.
     */
    public final int imageTextureLocation;

    public final int centerLocation;
    public final int radiusLocation;
    public final int scaleLocation;
    public final int heightLocation;
    public final int protectRatioLocation;
    public final int resolutionLocation;
    public final int radianLocation;

    /**
     * Both matrices start as identity and are uploaded on every draw, so by default positions and
     * texture coordinates pass through unchanged.
     */
    public final FloatBuffer vertexMatrixBuffer;
    public final FloatBuffer textureMatrixBuffer;

    public TextureQuadProgram() {
        // Create quad geometry.
        float[] fullQuadVertexPoints = new float[]{
                -1.0f, 1.0f, 0.0f, 1.0f,
                -1.0f, -1.0f, 0.0f, 1.0f,
                1.0f, -1.0f, 0.0f, 1.0f,
                1.0f, 1.0f, 0.0f, 1.0f
        };
        // Corners run top-left, bottom-left, bottom-right, top-right with w = 1. GL_TRIANGLE_FAN
        // over these four vertices draws triangles (0,1,2) and (0,2,3), which cover all of clip
        // space.
        vertexBuffer = GlUtil.createFloatBuffer(fullQuadVertexPoints);

        float[] textureCoordinate = new float[]{
                0.0f, 1.0f,
                0.0f, 0.0f,
                1.0f, 0.0f,
                1.0f, 1.0f,
        };
        // Each pair matches the vertex at the same index: clip (-1,1) gets (0,1) and (1,-1) gets
        // (1,0), so v grows with y and v = 0 lies on the bottom edge.
        texCoordBuffer = GlUtil.createFloatBuffer(textureCoordinate);

        float[] vertexIdentity = GlUtil.createIdentityMatrix();
        vertexMatrixBuffer = GlUtil.createFloatBuffer(vertexIdentity);

        float[] textureIdentity = GlUtil.createIdentityMatrix();
        textureMatrixBuffer = GlUtil.createFloatBuffer(textureIdentity);

        // Prepare shaders.
        ensureProgram();

        // The program must be linked before this query, which is why ensureProgram runs first.
        imageTextureLocation = GLES20.glGetUniformLocation(programHandle, "imageTexture");

        centerLocation = GLES20.glGetUniformLocation(programHandle, "center");
        radiusLocation = GLES20.glGetUniformLocation(programHandle, "radius");
        scaleLocation = GLES20.glGetUniformLocation(programHandle, "scale");
        heightLocation = GLES20.glGetUniformLocation(programHandle, "height");
        protectRatioLocation = GLES20.glGetUniformLocation(programHandle, "protectRatio");
        resolutionLocation = GLES20.glGetUniformLocation(programHandle, "iResolution");
        radianLocation = GLES20.glGetUniformLocation(programHandle, "radian");
    }

    /**
     * texture 做图片纹理
     */
    public void draw(int texture, float[] center, float radius, float scale, float height, float radian, float protectRatio, float[] resolution) {
        ensureProgram();

        //step1
        GLES20.glUseProgram(programHandle);

        //step2 将纹理赋值給片段着色器
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(imageTextureLocation, 0);//和GL_TEXTURE0=0向对应

        //第二个参数count：要修改的个数
        GLES20.glUniform2fv(centerLocation, 1, FloatBuffer.wrap(center));
        // center and resolution must each hold at least two floats, because one vec2 is read from
        // the start of each wrapped array.
        GLES20.glUniform2fv(resolutionLocation, 1, FloatBuffer.wrap(resolution));
        GLES20.glUniform1f(radiusLocation, radius);
        GLES20.glUniform1f(scaleLocation, scale);
        GLES20.glUniform1f(heightLocation, height);
        GLES20.glUniform1f(protectRatioLocation, protectRatio);
        GLES20.glUniform1f(radianLocation, radian);

        //step3
        // Set matrices.
        int loc = GLES20.glGetUniformLocation(programHandle, "vertexMatrix");
        ((Buffer) vertexMatrixBuffer).position(0);
        // The position is reset to 0 first because GL reads the 16 floats from the buffer's
        // current position. The matrix locations are looked up by name on every draw rather than
        // cached.
        GLES20.glUniformMatrix4fv(loc, 1, false, vertexMatrixBuffer);
        loc = GLES20.glGetUniformLocation(programHandle, "textureMatrix");
        ((Buffer) textureMatrixBuffer).position(0);
        GLES20.glUniformMatrix4fv(loc, 1, false, textureMatrixBuffer);

        //step4
        // Set vertex attributes.
        // 第二个参数size：size必需是1，2，3或者4。表示每个顶点属性的组件数量。
        // 第三个参数type:GL_BYTE,GL_UNSIGNED_BYTE,GL_SHORT,GL_UNSIGNED_SHORT,GL_FIXED或者GL_FLOAT
        // 第四个参数normalized:指定了 当被访问时，固定点类型的值是否应该被归一化（GL_TRUE）或者直接转换为固定点值（GL_FALSE）。
        // 第五个参数stride:指定连续顶点属性之间的便移量。如果为0，那么顶点属性会被理解为：他们是紧密排列在一起的。初始值为0。
        // 第六个参数pointer:  指定第一个组件在数组的第一个顶点属性中的偏移量。该数组与GL_ARRAY_BUFFER绑定，储存与缓冲区。初始值为0；
        int positionLocation = GLES20.glGetAttribLocation(programHandle, "position");
        ((Buffer) vertexBuffer).position(0);
        // The stride 4 * 4 is 16 bytes, one XYZW vertex of four 4-byte floats. The
        // texture-coordinate stride below, 2 * 4, is 8 bytes for one UV pair.
        GLES20.glVertexAttribPointer(positionLocation, 4, GLES20.GL_FLOAT, false, 4 * 4, vertexBuffer);
        int texCoordLocation = GLES20.glGetAttribLocation(programHandle, "aTextureCoord");
        ((Buffer) texCoordBuffer).position(0);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 2 * 4, texCoordBuffer);
        //顶点属性的数组
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(texCoordLocation);

        //step5
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
        // The attributes are disabled and the program unbound so that later GL calls do not
        // inherit this draw's state.
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glUseProgram(0);
    }

    public final void ensureProgram() {
        if (programHandle == 0) {
            String vertexShader = "precision highp float;\n" +
                    "attribute vec4 position;\n" +
                    "attribute vec2 aTextureCoord;\n" +
                    "varying vec2 textureCoordinate;\n" +
                    "uniform mat4 vertexMatrix;\n" +
                    "uniform mat4 textureMatrix;\n" +
                    "void main()\n" +
                    "{\n" +
                    "    gl_Position = vertexMatrix * position;\n" +
                    "    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;" +
                    "}";

            String fragmentShader = app.gl.GlUtil.getTmpShaderString("e81e9aee1514a3ddfcf4d37e59afdb62");

            programHandle = GlUtil.createProgram(vertexShader, fragmentShader);
        }
    }

    public void releaseProgram() {
        // A second call passes 0, which GL silently ignores. Resetting the handle lets the next
        // draw rebuild the program.
        GLES20.glDeleteProgram(programHandle);
        programHandle = 0;
    }

}
