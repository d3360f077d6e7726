/*
 * Wraps one GLES 2.0 program that draws a full-screen textured quad, with helpers for uniforms and
 * texture units. A constructor compiles from source strings or from asset paths, and both routes
 * end in initBuffersAndProgram, which builds the quad buffers and identity matrices and creates
 * the program once. Callers then bind textures and set uniforms after glUseProgram and call draw,
 * which wires the position and coordinate attributes and issues one triangle-fan draw. Attribute
 * and uniform locations are cached by name in one shared map, and release deletes the program and
 * resets it to 0.
 */
package gl.effect.shader;

import android.opengl.GLES20;

import app.gl.GlUtil;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

public class GlTextureFilter {

    public float vertexCoords[];
    public FloatBuffer vertexBuffer;
    public float textureCoords[];
    public FloatBuffer textureCoordBuffer;
    public float textureMatrix[];
    public FloatBuffer textureMatrixBuffer;
    public float identityMatrix[];
    public FloatBuffer identityMatrixBuffer;

    public int program = 0;
    /**
     * Holds both attribute and uniform locations keyed by name; only non-negative results are
     * stored, so a missing name is looked up again on each call.
     */
    public Map<String, Integer> uniformLocations = new HashMap<>();

    public GlTextureFilter(String vertex, String fragment, boolean isVertFragTxt) {
        // true means vertex and fragment are shader source; false means they are asset paths
        // resolved through GlUtil.getShaderString.
        if (isVertFragTxt) {
            initFromSource(vertex, fragment);
        } else {
            initFromAssets(vertex, fragment);
        }
    }

    public final int getAttribLocation(String name) {
        if (uniformLocations.containsKey(name)) {
            return uniformLocations.get(name);
        } else {
            int uniformLocation = GLES20.glGetAttribLocation(program, name);
            if (uniformLocation >= 0) {
                uniformLocations.put(name, uniformLocation);
            }
            return uniformLocation;
        }
    }

    public final int getUniformLocation(String name) {
        if (uniformLocations.containsKey(name)) return uniformLocations.get(name);
        else {
            int uniformLocation = GLES20.glGetUniformLocation(program, name);
            if (uniformLocation >= 0) uniformLocations.put(name, uniformLocation);
            return uniformLocation;
        }
    }

    /**
     * type picks the GL call and the class value must have: "1i" needs an Integer and "1f" a
     * Float; "2f", "3f" and "4f" need float arrays of at least 2, 3 or 4 entries, "1fv" takes an
     * array of any length and "fv4m" needs 16 floats; an unknown type sets nothing. Uniform calls
     * act on the program in use, so glUseProgram must come first.
     */
    public void setUniform(String key, String type, Object value) {
        switch (type) {
            case "1i":
                GLES20.glUniform1i(getUniformLocation(key), (int) value);
                break;
            case "1f":
                GLES20.glUniform1f(getUniformLocation(key), (float) value);
                break;
            case "2f":
                float[] twoFloat = (float[]) value;
                GLES20.glUniform2f(getUniformLocation(key), twoFloat[0], twoFloat[1]);
                break;
            case "3f":
                float[] threeFloat = (float[]) value;
                GLES20.glUniform3f(getUniformLocation(key), threeFloat[0], threeFloat[1], threeFloat[2]);
                break;
            case "4f":
                float[] fourFloat = (float[]) value;
                GLES20.glUniform4f(getUniformLocation(key), fourFloat[0], fourFloat[1], fourFloat[2], fourFloat[3]);
                break;
            case "1fv":
                float[] floats = (float[]) value;
                GLES20.glUniform1fv(getUniformLocation(key), floats.length, floats, 0);
                break;
            case "fv4m":
                float[] fv4m = (float[]) value;
                GLES20.glUniformMatrix4fv(getUniformLocation(key), 1, false, fv4m, 0);
                break;
        }
    }

    public void setTexture(String key, int textureId, int index) {
        bindTextureToUnit(getUniformLocation(key), textureId, index);
    }

    public void createProgram(String vertex, String fragment) {
        // Compiles only while program is 0, so a repeated init keeps the existing program; release
        // resets it so a later init can build a new one.
        if (program == 0) {
            program = GlUtil.createProgram(vertex, fragment);
        }
    }

    public static String readShaderAsset(String path, String name) {
        return GlUtil.getShaderString(path + name);
    }

    public void initFromSource(String vertex, String fragment) {
        initBuffersAndProgram(vertex, fragment);
    }

    public void initFromAssets(String vertexShaderFilename, String fragmentShaderFilename) {
        String vertexShaderCode = GlUtil.getShaderString(vertexShaderFilename);
        String fragmentShaderCode = GlUtil.getShaderString(fragmentShaderFilename);
        initFromSource(vertexShaderCode, fragmentShaderCode);
    }

    public void initBuffersAndProgram(String vertex, String fragment) {
        // Clip-space quad listed top-left, top-right, bottom-right, bottom-left, which a triangle
        // fan covers with two triangles.
        vertexCoords = new float[]{-1f, 1f, 1f, 1f, 1f, -1f, -1f, -1f};
        vertexBuffer = GlUtil.toFloatBuffer(vertexCoords);
        // Texture coordinates match those corners, with v = 1 at the top and v = 0 at the bottom.
        textureCoords = new float[]{0f, 1f, 1f, 1f, 1f, 0f, 0f, 0f};
        textureCoordBuffer = GlUtil.toFloatBuffer(textureCoords);

        identityMatrix = GlUtil.createIdentityMatrix();
        identityMatrixBuffer = GlUtil.toFloatBuffer(identityMatrix);
        textureMatrix = GlUtil.createIdentityMatrix();
        textureMatrixBuffer = GlUtil.toFloatBuffer(textureMatrix);

        createProgram(vertex, fragment);
    }

    public void release() {
        GLES20.glDeleteProgram(program);
        program = 0;
    }

    public void render() {
        draw(true, false);
    }

    public void draw(boolean clearFirst, boolean blendFlag) {
        // Clears to transparent black when asked.
        if (clearFirst) {
            GLES20.glClearColor(0
                    , 0
                    , 0
                    , 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        GLES20.glUseProgram(program);

        if(blendFlag){
            GLES20.glEnable(GLES20.GL_BLEND);
            // Adds the source colour in full and scales the destination by 1 - source alpha, which
            // assumes premultiplied-alpha output.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }

        int ATTRIB_POSITION = getAttribLocation("position");
        vertexBuffer.position(0);
        // Two floats per vertex with an 8-byte stride (2 x 4 bytes).
        GLES20.glVertexAttribPointer(
                ATTRIB_POSITION,
                2, GLES20.GL_FLOAT, false,
                4 * 2,
                vertexBuffer
        );
        int ATTRIB_INPUT_TEXTURE_COORD = getAttribLocation("inputTextureCoordinate");
        // A new buffer is built from textureCoords on every draw, so edits to the array take
        // effect without rebuilding textureCoordBuffer.
        GLES20.glVertexAttribPointer(
                ATTRIB_INPUT_TEXTURE_COORD,
                2, GLES20.GL_FLOAT, false,
                4 * 2,
                GlUtil.toFloatBuffer(textureCoords)
        );

        // The texture matrix and the second coordinate set are optional; -1 means the shader lacks
        // them, and they are skipped.
        int uTextureMatrix = getUniformLocation("textureMatrix");
        if (uTextureMatrix != -1) {
            textureMatrixBuffer.position(0);
            GLES20.glUniformMatrix4fv(uTextureMatrix, 1, false, textureMatrixBuffer);
        }

        int ATTRIB_INPUT_TEXTURE_COORD2 = getAttribLocation("inputTextureCoordinate2");
        if (ATTRIB_INPUT_TEXTURE_COORD2 != -1) {
            GLES20.glVertexAttribPointer(
                    ATTRIB_INPUT_TEXTURE_COORD2,
                    2, GLES20.GL_FLOAT, false,
                    4 * 2,
                    GlUtil.toFloatBuffer(textureCoords)
            );
        }
        GLES20.glEnableVertexAttribArray(ATTRIB_POSITION);
        GLES20.glEnableVertexAttribArray(ATTRIB_INPUT_TEXTURE_COORD);
        if (ATTRIB_INPUT_TEXTURE_COORD2 != -1) {
            GLES20.glEnableVertexAttribArray(ATTRIB_INPUT_TEXTURE_COORD2);
        }

        // Four vertices as a fan give triangles 0-1-2 and 0-2-3.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN,
                0,
                4);
        GLES20.glDisableVertexAttribArray(ATTRIB_POSITION);
        GLES20.glDisableVertexAttribArray(ATTRIB_INPUT_TEXTURE_COORD);
        if (ATTRIB_INPUT_TEXTURE_COORD2 != -1) {
            GLES20.glDisableVertexAttribArray(ATTRIB_INPUT_TEXTURE_COORD2);
        }
        // Unbinds only the currently active texture unit; blending and the program are also reset,
        // so the next pass starts from default state.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        if(blendFlag){
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        GLES20.glUseProgram(0);
    }

    public void bindTextureToUnit(int textureLocation, int textureId, int textureUnit) {
        // Binds the texture on unit textureUnit and points the sampler uniform at that unit
        // number; unit 1, for example, binds GL_TEXTURE1 and sets the sampler to 1.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureLocation, textureUnit);
    }

    /**
     * Leaves the buffers null and program at 0; an init method must run before draw.
     */
    public GlTextureFilter() {
    }

}
