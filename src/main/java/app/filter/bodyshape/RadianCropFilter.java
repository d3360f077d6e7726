/*
 * Draws a texture through a crop shader that takes a rectangle, a rotation angle, a scale and an
 * aspect ratio as uniforms. configure stores these values on the object. Each draw uploads them
 * with identity vertex and texture matrices before rendering one four-vertex strip. The
 * constructor loads the shaders and resolves locations, and release deletes the program.
 */
package app.filter.bodyshape;

import static android.opengl.GLES20.*;

import android.graphics.RectF;
import android.util.Log;
import app.gl.GlUtil;

public class RadianCropFilter {
    public int program;
    public int positionLocation;
    public int texCoordLocation;

    public int inputTextureLocation;
    public int topLeftLocation;
    public int bottomRightLocation;
    public int radianLocation;
    public int textureMatrixLocation;
    public int vertexMatrixLocation;
    public int scaleLocation;
    public int ratioLocation;

    /**
     * Width divided by height, set by configure; 0 until then.
     */
    public float ratio;
    /**
     * Owned rectangle created once; configure copies values into it rather than keeping the
     * caller's object.
     */
    public RectF cropRect;
    public float radian;
    public float scale;

    public RadianCropFilter() {
        String vertexShader = GlUtil.getShaderString("shader/body/kyzjxfha");
        String fragmentShader = GlUtil.getShaderString("shader/body/paucqdgi");

        cropRect = new RectF();

        initProgram(vertexShader, fragmentShader);
    }

    public void draw(int textureId) {
        glClearColor(0f, 0f, 0f, 0f);
        glClear(GL_COLOR_BUFFER_BIT);
        glUseProgram(program);

        // uniforms
        glUniformMatrix4fv(vertexMatrixLocation, 1, false, GlUtil.identityMatrix, 0);
        glUniformMatrix4fv(textureMatrixLocation, 1, false, GlUtil.identityMatrix, 0);

        // Corners go in as two vec2 uniforms, left/top then right/bottom.
        glUniform2f(topLeftLocation, cropRect.left, cropRect.top);
        glUniform2f(bottomRightLocation, cropRect.right, cropRect.bottom);
        // The angle is negated before upload, e.g. configure with 0.3 sends -0.3.
        glUniform1f(radianLocation, -radian);
        glUniform1f(scaleLocation, scale);
        glUniform1f(ratioLocation, ratio);

        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, textureId);
        glUniform1i(inputTextureLocation, 0);

        // attributes
        glEnableVertexAttribArray(positionLocation);
        glEnableVertexAttribArray(texCoordLocation);

        glVertexAttribPointer(positionLocation, 2, GL_FLOAT, false, 8, GlUtil.cubeVertexBuffer);
        glVertexAttribPointer(texCoordLocation, 2, GL_FLOAT, false, 8, GlUtil.textureCoordBuffer);

        // draw
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);

        glDisableVertexAttribArray(positionLocation);
        glDisableVertexAttribArray(texCoordLocation);
        glBindTexture(GL_TEXTURE_2D, 0);
        glUseProgram(0);

        // Logs a pending GL error code without throwing.
        int error = glGetError();
        if (error != GL_NO_ERROR) {
            String errorMessage = "" + error;
            Log.e(RadianCropFilter.class.getSimpleName(), errorMessage);
        }
    }

    /**
     * Looks up every location by name; names absent from the shaders give -1.
     */
    public final void initProgram(String vs, String fs) {
        program = GlUtil.createProgram(vs, fs);
        positionLocation = glGetAttribLocation(program, "position");
        texCoordLocation = glGetAttribLocation(program, "texCoord");
        vertexMatrixLocation = glGetUniformLocation(program, "vertexMatrix");
        textureMatrixLocation = glGetUniformLocation(program, "textureMatrix");
        inputTextureLocation = glGetUniformLocation(program, "inputImageTexture");
        topLeftLocation = glGetUniformLocation(program, "topLeft");
        bottomRightLocation = glGetUniformLocation(program, "bottomRight");
        radianLocation = glGetUniformLocation(program, "radian");
        scaleLocation = glGetUniformLocation(program, "scale");
        ratioLocation = glGetUniformLocation(program, "ratio");
    }

    public void release() {
        // The -1 guard makes a second release a no-op.
        if (program != -1) {
            glDeleteProgram(program);
            program = -1;
        }
    }

    /**
     * Call before draw; until then the rectangle is all zeros and angle, scale and ratio are 0.
     */
    public void configure(int width, int height, RectF cropRect, float radian, float scale) {
        this.cropRect.set(cropRect);
        this.radian = radian;
        this.scale = scale;
        // Float division: 1080 by 1920 gives 0.5625, and height 0 yields infinity or NaN rather
        // than an exception.
        this.ratio = (float) width / height;
    }
}
