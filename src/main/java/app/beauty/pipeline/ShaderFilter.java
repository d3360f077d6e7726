/*
 * Base for full-screen GL passes. It links a fixed vertex shader with a fragment shader read from
 * the shader/refocus/ assets and caches the attribute and uniform locations. Subclasses build the
 * program in their constructors, so a GL context must be current at that point. They override
 * findLocations to fill textureLocs and onDrawStart to set their own uniforms. draw sets up the
 * geometry and identity matrices, calls onDrawStart, binds texIds[i] to unit i, draws a
 * four-vertex strip and then unbinds.
 */
package app.beauty.pipeline;

import android.opengl.GLES20;
import android.util.Log;

import com.prilaren.utils.EncryptShaderUtil;

import app.gl.GlUtil;

public class ShaderFilter {

    /**
     * -1 means there is no program; release resets it to -1, so a second release does nothing.
     */
    public int program = -1;

    public int positionLoc;
    public int texCoordLoc;
    public int textureMatrixLoc;
    public int vertexMatrixLoc;

    /**
     * Filled by subclasses. Entry i is the sampler that draw points at texture unit i, so this
     * array must be at least as long as any texIds passed to draw.
     */
    public int[] textureLocs;

    // ---------------- init ----------------

    public void initVertexShader(String fragFileName) {
        // Applies vertexMatrix to aPosition and textureMatrix to aTexCoord; draw sets both to
        // identity, so texture coordinates pass through unchanged.
        String shaderCode =
                "precision highp float;\n" +
                "attribute vec4 aPosition;\n" +
                "attribute vec2 aTexCoord;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform mat4 vertexMatrix;\n" +
                "uniform mat4 textureMatrix;\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = vertexMatrix * aPosition;\n" +
                "    textureCoordinate = (textureMatrix * vec4(aTexCoord, 0.0, 1.0)).xy;" +
                "}";

        String refocusShader = loadRefocusShader(fragFileName);

        createProgram(shaderCode, refocusShader);
    }

    public void createProgram(String vertCode, String fragCode) {
        program = GlUtil.createProgram(vertCode, fragCode);
        findLocations();
    }

    // -------------- draw ---------------

    public void draw(int[] texIds) {
        GLES20.glUseProgram(program);

        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 0, GlUtil.positionBuffer);
        GLES20.glEnableVertexAttribArray(positionLoc);

        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 0, GlUtil.textureBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLoc);

        GLES20.glUniformMatrix4fv(vertexMatrixLoc, 1, false, GlUtil.identityMatrix, 0);
        GLES20.glUniformMatrix4fv(textureMatrixLoc, 1, false, GlUtil.identityMatrix, 0);

        // Runs while the program is in use, which the subclasses' glUniform calls depend on.
        onDrawStart();

        if (texIds != null) {
            for (int i = 0; i < texIds.length; i++) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texIds[i]);
                // Throws if texIds is longer than textureLocs; a null texIds draws with whatever
                // textures are already bound.
                GLES20.glUniform1i(textureLocs[i], i);
            }
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
        // Clears the 2D binding only on the unit that is still active, which is the last one the
        // loop used.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        onDrawEnd();

        GLES20.glUseProgram(0);
    }

    public void onDrawStart() {
    }

    public void onDrawEnd() {
    }

    // ------------- base tools ---------------

    public void findLocations() {
        positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLoc = GLES20.glGetAttribLocation(program, "aTexCoord");

        textureMatrixLoc = GLES20.glGetUniformLocation(program, "textureMatrix");
        vertexMatrixLoc = GLES20.glGetUniformLocation(program, "vertexMatrix");
    }

    public String loadRefocusShader(String fileName) {
        return readShaderAsset("shader/refocus/", fileName);
    }

    public String readShaderAsset(String dir, String fileName) {
        return EncryptShaderUtil.instance.getShaderStringFromAsset(dir + fileName);
    }

    public void release() {
        if (program != -1) {
            GLES20.glDeleteProgram(program);
            program = -1;
        }
    }

    public void setFloat(String name, float value) {
        // The location is looked up by name on every call. A negative result means the program has
        // no active uniform of that name, so the value is logged and dropped.
        int loc = GLES20.glGetUniformLocation(program, name);

        if (loc < 0) {
            Log.e("BokehBaseFilter", "setFloat: can't find loc: " + name + " " + this.getClass().getSimpleName());
            return;
        }

        GLES20.glUniform1f(loc, value);
    }

    public void setFloat2(String name, float v0, float v1) {
        int loc = GLES20.glGetUniformLocation(program, name);

        if (loc < 0) {
            Log.e("BokehBaseFilter", "setFloat2: can't find loc: " + name + " " + this.getClass().getSimpleName());
            return;
        }

        GLES20.glUniform2f(loc, v0, v1);
    }
}
