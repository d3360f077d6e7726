/*
 * Renders a size[0] × size[1] warp map in a fragment shader and accumulates strokes by
 * ping-ponging two framebuffers. Each renderToOutput samples the previous result as
 * inputImageTexture, writes into scratchTexture, then swaps the two. The setters only store
 * fields; nothing reaches the GPU until renderToOutput uploads them as uniforms, so a setter needs
 * a following render to take effect. uploadTexture replaces or clears the stored map directly, and
 * readPixels reads it back as bytes.
 */
package image.reshape;

import android.graphics.PointF;
import android.opengl.GLES20;

import app.beauty.menu.FeatureGate;
import app.beauty.face2.GlShaderProgram;
import app.gl.GlUtil;
import app.gl.TextureFramebuffer;

import java.nio.ByteBuffer;

/**
 * 坐标生成器
 * 用于生成变形坐标映射
 */
public class WarpCoordinateGenerator extends GlShaderProgram {

    /**
     * Values are uploaded as the mode uniform; smooth is also the mode resetState restores.
     */
    public static final int MODE_SMOOTH = 0;
    public static final int MODE_PUSH = 1;
    public static final int MODE_ROTATE = 2;
    /**
     * The caller's array, kept by reference and read on every upload, render and readback.
     */
    public int[] size;
    /**
     * scratchTexture is the render target; outputTexture holds the latest result and is null until
     * the first render, after uploadTexture(null) or after release.
     */
    public TextureFramebuffer scratchTexture;
    public TextureFramebuffer outputTexture;
    /**
     * -1 means none; when set, it is bound on unit 1 and hasLock is 1.
     */
    public int inputTexture = -1;
    public float ratio;
    public int mode;
    public int positionLoc, texCoordLoc;
    public int vertexMatrixLoc, textureMatrixLoc;
    public int inputTexLoc, input2Loc;
    public int sizeLoc;
    public int hasInputLoc, hasLockLoc;
    public int modeLoc;
    public int degreeLoc;
    public int fromLoc, toLoc;
    public int radiusLoc;
    public int scaleLoc;
    public int ratioLoc;
    public int highPrecLoc;
    /**
     * 0 or 1 for the highPrecision uniform; the constructor sets it to 1 when
     * FeatureGate.isAlwaysEnabled() holds.
     */
    public int highPrecision = 0;
    /**
     * The points are the caller's PointF objects, not copies, so later changes to them alter the
     * next render.
     */
    public PointF toPoint;
    public PointF fromPoint;
    public float degree;
    public float radius;
    public float scale;

    public WarpCoordinateGenerator(int[] dims) {
        super(
                "precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                GlUtil.getShaderString("shader/reshape/warping_texture_coordinate_generator_fsh.glsl"),
                true
        );
        size = dims;
        setRatio(1.0f);
        // resetState gives non-null points, which renderToOutput dereferences even before any
        // stroke.
        resetState();

        positionLoc = GLES20.glGetAttribLocation(program, "position");
        texCoordLoc = GLES20.glGetAttribLocation(program, "aTextureCoord");
        vertexMatrixLoc = GLES20.glGetUniformLocation(program, "vertexMatrix");
        textureMatrixLoc = GLES20.glGetUniformLocation(program, "textureMatrix");
        inputTexLoc = GLES20.glGetUniformLocation(program, "inputImageTexture");
        input2Loc = GLES20.glGetUniformLocation(program, "inputImageTexture2");
        sizeLoc = GLES20.glGetUniformLocation(program, "verticeSize");
        hasInputLoc = GLES20.glGetUniformLocation(program, "hasInput");
        hasLockLoc = GLES20.glGetUniformLocation(program, "hasLock");
        modeLoc = GLES20.glGetUniformLocation(program, "mode");
        degreeLoc = GLES20.glGetUniformLocation(program, "degree");
        fromLoc = GLES20.glGetUniformLocation(program, "fromPoint");
        toLoc = GLES20.glGetUniformLocation(program, "toPoint");
        radiusLoc = GLES20.glGetUniformLocation(program, "radius");
        scaleLoc = GLES20.glGetUniformLocation(program, "scale");
        ratioLoc = GLES20.glGetUniformLocation(program, "ratio");
        highPrecLoc = GLES20.glGetUniformLocation(program, "highPrecision");

        // The scratch buffer is made eagerly, while outputTexture appears only on the first render
        // or upload.
        scratchTexture = new TextureFramebuffer(true);
        if (FeatureGate.isAlwaysEnabled()) {
            this.highPrecision = 1;
        }
    }

    /**
     * 上传纹理数据
     */
    public void uploadTexture(byte[] textureData) {
        // Null clears the stored map, so the next render runs with hasInput 0.
        if (textureData == null) {
            if (outputTexture != null) {
                outputTexture.release();
            }
            outputTexture = null;
            return;
        }
        if (outputTexture == null) {
            outputTexture = new TextureFramebuffer(true);
        }
        // Expects at least size[0]·size[1]·4 RGBA bytes, e.g. 257·257·4 = 264196.
        ByteBuffer imgBuf = GlUtil.createByteBuffer(textureData);
        int[] currentSize = this.size;
        // The data is written straight into the output texture, so the next render samples it as
        // the previous state.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outputTexture.getTextureId());
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
                currentSize[0], currentSize[1], 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, imgBuf);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Leaves degree and scale as they were.
     */
    public void setPush(PointF start, PointF end, float r) {
        mode = MODE_PUSH;
        fromPoint = start;
        toPoint = end;
        radius = r;
    }

    public void setSmooth(PointF start, PointF end, float r, float deg) {
        mode = MODE_SMOOTH;
        fromPoint = start;
        toPoint = end;
        radius = r;
        degree = deg;
    }

    @Override
    public void release() {
        super.release();
        if (outputTexture != null) {
            outputTexture.release();
            outputTexture = null;
        }
        if (scratchTexture != null) {
            scratchTexture.release();
            scratchTexture = null;
        }
    }

    /**
     * 读取变形后的像素数据
     */
    public byte[] readPixels() {
        // Returns null when no map exists.
        if (outputTexture != null) {
            int[] currentSize = this.size;
            return GlUtil.readPixelsBytes(outputTexture.getTextureId(), 0, 0,
                    currentSize[0], currentSize[1]);
        }
        return null;
    }

    /**
     * 渲染到输出纹理
     */
    public int renderToOutput() {
        int[] currentSize = this.size;
        // Renders into scratch with a viewport of the map size, giving one fragment per texel.
        scratchTexture.setup(currentSize[0], currentSize[1]);
        GLES20.glViewport(0, 0, currentSize[0], currentSize[1]);
        GLES20.glUseProgram(program);

        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 8, GlUtil.positionBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 8, GlUtil.textureBuffer);
        GLES20.glUniformMatrix4fv(vertexMatrixLoc, 1, false, GlUtil.identityMatrix, 0);
        GLES20.glUniformMatrix4fv(textureMatrixLoc, 1, false, GlUtil.identityMatrix, 0);

        // The previous result goes on unit 0, flagged by hasInput.
        if (outputTexture != null) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outputTexture.getTextureId());
            GLES20.glUniform1i(inputTexLoc, 0);
        }
        GLES20.glUniform1i(hasInputLoc, outputTexture != null ? 1 : 0);

        if (inputTexture != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
            GLES20.glUniform1i(input2Loc, 1);
        }
        GLES20.glUniform1i(hasLockLoc, inputTexture != -1 ? 1 : 0);

        GLES20.glUniform2fv(sizeLoc, 1, new float[]{currentSize[0], currentSize[1]}, 0);

        GLES20.glUniform1i(modeLoc, mode);
        GLES20.glUniform1f(degreeLoc, degree);
        GLES20.glUniform1f(radiusLoc, radius);
        GLES20.glUniform1f(scaleLoc, scale);
        // A null point passed to a setter makes these lines throw NullPointerException.
        GLES20.glUniform2fv(fromLoc, 1, new float[]{fromPoint.x, fromPoint.y}, 0);
        GLES20.glUniform2fv(toLoc, 1, new float[]{toPoint.x, toPoint.y}, 0);
        GLES20.glUniform1f(ratioLoc, ratio);
        GLES20.glUniform1i(highPrecLoc, highPrecision);

        // A full-screen quad drawn as a four-vertex triangle strip.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);

        scratchTexture.restoreFramebuffer();

        // 交换输出缓冲区
        TextureFramebuffer temp = outputTexture;
        // The freshly written scratch becomes the output and the old output becomes the next
        // scratch, or a new one is made when there was none, so a pass never samples the texture
        // it writes to.
        if (temp == null) {
            outputTexture = scratchTexture;
            scratchTexture = new TextureFramebuffer(true);
        } else {
            outputTexture = scratchTexture;
            scratchTexture = temp;
        }
        return outputTexture.getTextureId();
    }

    /**
     * 重置状态
     */
    public void resetState() {
        // Smooth mode with zero radius, degree and scale, and both points at the origin.
        mode = MODE_SMOOTH;
        degree = 0f;
        fromPoint = new PointF(0f, 0f);
        toPoint = new PointF(0f, 0f);
        radius = 0f;
        scale = 0f;
    }

    /**
     * 设置旋转模式
     */
    public void setRotate(PointF center, float scl, float rad) {
        // Rotation uses a fixed degree of 0.4 and the center as fromPoint; toPoint keeps its
        // previous value.
        mode = MODE_ROTATE;
        degree = 0.4f;
        fromPoint = center;
        scale = scl;
        radius = rad;
    }

    public void setRatio(float r) {
        ratio = r;
    }
}
