/*
 * Base class for full-screen quad filters: compiles a shader pair through ShaderProgram, looks up
 * the position, texture-coordinate and sampler locations, and draws one textured quad into
 * whatever framebuffer the caller has bound. Subclasses extend onInit to fetch their own uniform
 * locations and override setUniforms to upload values; drawWithBuffers calls setUniforms after
 * glUseProgram and before the draw. scaleToRange and piecewiseCurve turn slider progress into
 * uniform values.
 */
package filter.render.pass;

import android.opengl.GLES20;

import app.filter2.ShaderProgram;
import app.gl.GlUtil;

import java.nio.FloatBuffer;

public class BaseFilter extends ShaderProgram {
    public boolean initialized;
    public int positionLocation;
    public int program;
    public int textureCoordLocation;
    public int textureLocation;

    public BaseFilter(String fragmentShader) {
        // Uses a fixed vertex shader name, so only the fragment shader varies from subclass to
        // subclass.
        this("pgfviuom", fragmentShader);
    }

    public int drawQuad(int tex) {
        return drawWithBuffers(tex, GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
    }

    /**
     * Returns tex unchanged; the rendered pixels land in the currently bound framebuffer, not in a
     * new texture.
     */
    public int drawWithBuffers(int tex, FloatBuffer vertexBuffer, FloatBuffer texBuffer) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        // Clears the bound target to transparent black before every draw.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(this.program);
        // Runs before the sampler is bound to unit 0, so a subclass setUniforms that activates
        // other texture units cannot leave the main input on the wrong unit.
        setUniforms();
        GLES20.glVertexAttribPointer(this.positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(this.positionLocation);
        // Texture coordinates and sampler are set only when both were found in the program; a
        // shader without an input texture still draws the quad.
        if (!(this.textureCoordLocation == -1 || this.textureLocation == -1)) {
            GLES20.glVertexAttribPointer(this.textureCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texBuffer);
            GLES20.glEnableVertexAttribArray(this.textureCoordLocation);
            // The sampler is pointed at unit 0.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex);
            GLES20.glUniform1i(this.textureLocation, 0);
        }
        // Four vertices of two floats each cover the whole quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(this.positionLocation);
        if (this.textureCoordLocation != -1) {
            GLES20.glDisableVertexAttribArray(this.textureCoordLocation);
        }
        // Unbinds from the active unit, which is unit 0 whenever the texture branch ran.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return tex;
    }

    public int findUniformLocation(String name) {
        return GLES20.glGetUniformLocation(this.program, name);
    }

    public void onInit() {
        // Depends on the superclass constructor having set programId before onInit runs.
        this.program = this.programId;
        this.positionLocation = GLES20.glGetAttribLocation(this.program, "position");
        this.textureLocation = GLES20.glGetUniformLocation(this.program, "inputImageTexture");
        this.textureCoordLocation = GLES20.glGetAttribLocation(this.program, "inputTextureCoordinate");
        this.initialized = true;
    }

    public BaseFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader, "shader/tone/");
        this.program = -1;
        this.positionLocation = -1;
        this.textureLocation = -1;
        this.textureCoordLocation = -1;
        // Called from the constructor, so a subclass override runs before that subclass's own
        // field initializers and constructor body, which then overwrite any field they also set.
        onInit();
    }

    /**
     * Built from the two shader sources themselves.
     */
    public BaseFilter(String vertexSource, String fragmentSource, boolean fromSource) {
        super(vertexSource, fragmentSource, fromSource);
        this.program = -1;
        this.positionLocation = -1;
        this.textureLocation = -1;
        this.textureCoordLocation = -1;
        onInit();
    }

    public void setUniforms() {
    }

    // Linear mapping of progress in [0, 1] onto [min, max].
    public float scaleToRange(float progress, float min, float max) {
        // For example, progress 0.25 on [-0.5, 0.5] gives 1.0 * 0.25 - 0.5 = -0.25; progress
        // outside [0, 1] is not clamped and extrapolates.
        return ((max - min) * progress) + min;
    }

    // Progress 0.5 maps to start; below it moves towards midAdjustment, above it towards end.
    public float piecewiseCurve(float progress, float start, float midAdjustment, float end) {
        if (progress < 0.5f) {
            // At progress 0 this gives midAdjustment, and at 0.25 the point halfway between
            // midAdjustment and start.
            return start - ((start - midAdjustment) * ((0.5f - progress) * 2.0f));
        }
        if (progress > 0.5f) {
            return start + ((end - start) * ((progress - 0.5f) * 2.0f));
        }
        return start;
    }
}
