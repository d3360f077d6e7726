/*
 * Runs one GL program over a textured quad and gives subclasses hooks around the draw. Shader
 * sources are stored at construction and only linked in ensureInitialized, which drawFrame calls
 * on first use, so a GL context must be current when drawing. Each draw goes useProgram,
 * onPreDraw, bind input to unit 0, enable vertex attributes, draw, disable, onPostDraw, then
 * unbind. drawToTarget directs that draw into a texture from FilterCache's context, and renderTo
 * wraps it to return either the new texture or, on failure, the input.
 */
package app.filter.effect2;

import android.opengl.GLES20;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.utils.EncryptShaderUtil;

import app.gl.GlUtil;
import app.gl.model.GlTexture;

import java.nio.FloatBuffer;

public class BaseGlFilter {

    /**
     * Size of the texture in the current drawFrame, set before onPreDraw so subclasses can send it
     * to shaders.
     */
    public int inputWidth;
    public int inputHeight;

    public boolean programReady;
    public GlShaderProgram glProgram;
    public VertexAttribute positionBuffer;
    public VertexAttribute texCoordBuffer;
    public int imageTextureLocation;
    public int auxIntA;
    public int auxIntB;
    public boolean hasCache;

    public BaseGlFilter() {
        String vertexShader = EncryptShaderUtil.instance.getShaderStringFromRaw(R.raw.base_vs);
        String fragmentShader = EncryptShaderUtil.instance.getShaderStringFromRaw(R.raw.base_fs);

        this.glProgram = new GlShaderProgram(vertexShader, fragmentShader);
    }

    public BaseGlFilter(String fragmentShader) {
        String vertexShader = EncryptShaderUtil.instance.getShaderStringFromRaw(R.raw.base_vs);
        this.glProgram = new GlShaderProgram(vertexShader, fragmentShader);
    }

    public BaseGlFilter(String vertexShader, String fragmentShader) {
        this.glProgram = new GlShaderProgram(vertexShader, fragmentShader);
    }

    public void releaseBuffers() {

    }

    public boolean onInit() {
        return true;
    }

    public void onSetup() {

    }

    public void onPreDraw() {

    }

    public void onPostDraw() {

    }

    /**
     * Ids of 0 or below are skipped, leaving the active unit, its binding and the sampler as they
     * were.
     */
    public void bindInputTexture(GlTexture texture) {
        if (texture.getTextureId() > 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureId());
            GLES20.glUniform1i(this.imageTextureLocation, 0);
        }

    }

    public void setVec3(int loc, float[] values) {
        if (isValidLocation(loc)) {
            GLES20.glUniform3fv(loc, 1, FloatBuffer.wrap(values));
        }
    }

    public void setVec2(int loc, float[] values) {
        if (isValidLocation(loc)) {
            GLES20.glUniform2fv(loc, 1, FloatBuffer.wrap(values));
        }
    }

    public void setFloat(int loc, float value) {
        if (isValidLocation(loc)) {
            GLES20.glUniform1f(loc, value);
        }
    }

    /**
     * Uploads values.length floats, so the array length decides how many elements are written.
     */
    public void setFloatArray(int loc, float[] values) {
        if (isValidLocation(loc)) {
            GLES20.glUniform1fv(loc, values.length, FloatBuffer.wrap(values));
        }
    }

    public void setInt(int loc, int value) {
        if (isValidLocation(loc)) {
            GLES20.glUniform1i(loc, value);
        }
    }

    /**
     * GL returns -1 for a uniform the shader lacks or that is inactive, so every setter here does
     * nothing for such a location.
     */
    public boolean isValidLocation(int loc) {
        return loc > -1;
    }

    public VertexAttribute getPositionBuffer() {
        return this.positionBuffer;
    }

    public int getAttribLocation(String name) {
        return GLES20.glGetAttribLocation(glProgram.getProgram(), name);
    }

    public int getUniformLocation(String name) {
        return GLES20.glGetUniformLocation(glProgram.getProgram(), name);
    }

    public int maxTextureSize() {
        return GlUtil.getMaxTextureSize();
    }

    /**
     * Caches success in programReady. On a failed link the attribute wrappers get location -1 and
     * programReady stays false, so the next draw tries again; if onInit returns false the program
     * stays linked, but the filter still reports failure and the lookups and onInit run again next
     * time.
     */
    public boolean ensureInitialized() {
        if (this.programReady) {
            return true;
        }

        boolean result = false;
        if (!this.glProgram.link()) {
            this.positionBuffer = new VertexAttribute(-1, FilterCache.VERTEX_COORDINATE);
            this.texCoordBuffer = new VertexAttribute(-1, FilterCache.TEX_COORDINATE);
        } else {
            int positionLoc = getAttribLocation("position");
            int coordLoc = getAttribLocation("inputTextureCoordinate");
            this.imageTextureLocation = getUniformLocation("inputImageTexture");

            this.positionBuffer = new VertexAttribute(positionLoc, FilterCache.VERTEX_COORDINATE);
            this.texCoordBuffer = new VertexAttribute(coordLoc, FilterCache.TEX_COORDINATE);

            if (onInit()) {
                this.programReady = true;
                result = true;
            }
        }
        return result;
    }

    public void destroy() {
        this.glProgram.release();

        releaseBuffers();
        this.programReady = false;
    }

    public void setParams(float[] params) {

    }

    public void setImagePath(String imagePath) {

    }

    /**
     * Renders at the input's own size.
     */
    public GlTexture applyTo(GlTexture inputTexture) {
        return renderTo(inputTexture, inputTexture.getWidth(), inputTexture.getHeight());
    }

    /**
     * On success the input is released through FilterCache's context and the new texture returned;
     * on failure the new texture is released and the input comes back, so the caller gets exactly
     * one of the two.
     */
    public GlTexture renderTo(GlTexture inputTexture, int width, int height) {
        GlTexture outputTexture = FilterCache.getGlContext().createTextureSized(width, height);
        if (drawToTarget(inputTexture, outputTexture)) {
            FilterCache.getGlContext().releaseTexture(inputTexture);
            return outputTexture;
        }
        outputTexture.release();
        return inputTexture;
    }

    public boolean drawFrame(GlTexture inputTexture) {
        if (!ensureInitialized()) {
            return false;
        }

        this.inputWidth = inputTexture.getWidth();
        this.inputHeight = inputTexture.getHeight();
        // The program must be in use before onPreDraw, since the glUniform calls in the hooks act
        // on the current program.
        this.glProgram.useProgram();

        onPreDraw();

        bindInputTexture(inputTexture);

        this.positionBuffer.enable();
        this.texCoordBuffer.enable();

        // Four vertices as a triangle strip make the two triangles of a quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        this.positionBuffer.disable();
        this.texCoordBuffer.disable();

        onPostDraw();

        // Unbinds the texture on the active unit and the program, so the next GL user starts
        // without them bound.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        this.glProgram.unuse();

        return true;
    }

    public boolean drawToTarget(GlTexture sourceTexture, GlTexture targetTexture) {
        // A null target draws into whichever framebuffer is already bound.
        if (targetTexture != null) {
            FilterCache.getGlContext().bindOutput(targetTexture);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            // The target starts as transparent black.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }

        boolean status = drawFrame(sourceTexture);
        if (targetTexture != null) {
            FilterCache.getGlContext().unbindFramebuffer();
        }
        return status;
    }
}
