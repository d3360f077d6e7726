package app.filter2;

import android.opengl.GLES20;

import app.gl.GlUtil;

/**
 * A linked GL program built in the constructor, from two shader files of an asset folder or from
 * two sources. onInit is the hook where a subclass looks up its locations.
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
    }

    public void onInit() {
    }

    public int getProgramId() {
        return programId;
    }

    public void use() {
        GLES20.glUseProgram(programId);
    }

    public void release() {
        if (programId != 0) {
            GLES20.glDeleteProgram(programId);
            programId = 0;
            program = 0;
        }
    }
}
