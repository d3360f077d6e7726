/*
 * Applies a shader effect limited to a rectangle, with rotation, intensity and aspect-ratio
 * uniforms, drawn on a full-screen quad. setParams only stores values on the object. drawRect
 * uploads those stored values each time it draws, so setParams must be called before drawRect for
 * new values to take effect. Locations are looked up once in the constructor, which needs a
 * current GL context. The texture is bound on unit 0 and is unbound after the draw, as is the
 * program.
 */
package app.filter.bodyshape;

import android.graphics.RectF;
import android.opengl.GLES20;

import app.filter2.ShaderProgram;
import app.gl.GlUtil;

public class RectWarpShader extends ShaderProgram {

    public int textureMatrixLoc;
    public int vertexMatrixLoc;
    public int positionLoc;
    public int texCoordLoc;

    public int textureLoc;
    public int topLeftLoc;
    public int bottomRightLoc;
    public int radianLoc;
    public int intensityLoc;
    public int aspectRatioLoc;

    /**
     * The object owns this RectF; setParams copies values into it, so the caller may reuse or
     * change its own rectangle afterwards.
     */
    public RectF region;
    public float radian;
    public float intensity;
    public float aspectRatio;

    public RectWarpShader() {
        // The region is allocated before the location lookup, so it is never null when drawRect
        // reads it.
        super("kyzjxfha", "fwipqbdn", "shader/body/");
        region = new RectF();
        bindLocations();
    }

    /**
     * Every location is read from the already linked program; a uniform the shader does not use
     * gives -1, and GL ignores uploads to -1.
     */
    public final void bindLocations() {
        positionLoc = GLES20.glGetAttribLocation(program, "position");
        texCoordLoc = GLES20.glGetAttribLocation(program, "texCoord");
        textureMatrixLoc = GLES20.glGetUniformLocation(program, "textureMatrix");
        vertexMatrixLoc = GLES20.glGetUniformLocation(program, "vertexMatrix");

        textureLoc = GLES20.glGetUniformLocation(program, "inputImageTexture");
        topLeftLoc = GLES20.glGetUniformLocation(program, "topLeft");
        bottomRightLoc = GLES20.glGetUniformLocation(program, "bottomRight");
        radianLoc = GLES20.glGetUniformLocation(program, "radian");
        intensityLoc = GLES20.glGetUniformLocation(program, "intensity");
        aspectRatioLoc = GLES20.glGetUniformLocation(program, "aspectRatio");
    }

    /**
     * Only fields change here; nothing is sent to GL until drawRect.
     */
    public void setParams(int width, int height, RectF region, float radian, float intensity) {
        this.region.set(region);
        this.radian = radian;
        this.intensity = intensity;

        // The float cast avoids integer division, e.g. 1080 by 1920 gives 0.5625 rather than 0. A
        // height of 0 gives Infinity, or NaN when the width is also 0.
        aspectRatio = (float) width / height;
    }

    public void drawRect(int textureId) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glUseProgram(program);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureLoc, 0);

        GLES20.glUniformMatrix4fv(textureMatrixLoc, 1, false, GlUtil.identityMatrix, 0);
        GLES20.glUniformMatrix4fv(vertexMatrixLoc, 1, false, GlUtil.identityMatrix, 0);

        // The rectangle goes up as two vec2 values (left, top) and (right, bottom), in whatever
        // coordinate space the caller's region uses.
        GLES20.glUniform2f(topLeftLoc, region.left, region.top);
        GLES20.glUniform2f(bottomRightLoc, region.right, region.bottom);
        // The stored angle is uploaded negated, e.g. 0.5 is sent as -0.5.
        GLES20.glUniform1f(radianLoc, -radian);
        GLES20.glUniform1f(intensityLoc, intensity);
        GLES20.glUniform1f(aspectRatioLoc, aspectRatio);

        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 2 * 4, GlUtil.cubeVertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 2 * 4, GlUtil.textureCoordBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

}
