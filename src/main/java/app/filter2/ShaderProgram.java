package app.filter2;

import android.opengl.GLES20;

import app.gl.GlUtil;

/**
 * A linked GL program built in the constructor, from two shader files of an asset folder or from
 * two sources. Uniform setters apply to the program in use.
 */
public class ShaderProgram {
    public static final String SHADER_DIR = "shader/";

    public int programId;
    /**
     * The same id as programId, for the subclasses that read it under this name.
     */
    public int program;

    /**
     * Shader files in the shader/ asset folder; names may carry a subfolder ("face/...").
     */
    public ShaderProgram(String vertexName, String fragmentName) {
        this(vertexName, fragmentName, SHADER_DIR);
    }

    public ShaderProgram(String vertexName, String fragmentName, String dir) {
        this(GlUtil.getShaderString(dir + vertexName), GlUtil.getShaderString(dir + fragmentName), true);
    }

    /**
     * fromSource true takes the two strings as the shader sources themselves.
     */
    public ShaderProgram(String vertexSource, String fragmentSource, boolean fromSource) {
        programId = GlUtil.createProgram(vertexSource, fragmentSource);
        program = programId;
        initLocations();
    }

    public void onInit() {
    }

    /**
     * Runs once the program is linked, for a subclass to look up its locations.
     */
    public void initLocations() {
    }

    public int getProgramId() {
        return programId;
    }

    public void use() {
        GLES20.glUseProgram(programId);
    }

    public void setFloat(int location, float value) {
        GLES20.glUniform1f(location, value);
    }

    public void setVec2(int location, float[] values) {
        GLES20.glUniform2fv(location, 1, values, 0);
    }

    public void setPoint(int location, android.graphics.PointF point) {
        GLES20.glUniform2f(location, point.x, point.y);
    }

    public void setVec3(int location, float[] values) {
        GLES20.glUniform3fv(location, 1, values, 0);
    }

    public void setFloatArray(int location, float[] values) {
        GLES20.glUniform1fv(location, values.length, values, 0);
    }

    public void release() {
        onDestroy();
    }

    /**
     * Deletes the program; a subclass frees its own resources here too.
     */
    public void onDestroy() {
        if (programId != 0) {
            GLES20.glDeleteProgram(programId);
            programId = 0;
            program = 0;
        }
    }
}
