/*
 * Wraps one GL program and the full-screen quad it draws, as the base for filters that sample
 * textures into the current target. Both constructor paths reach initBuffersAndProgram, which
 * resets the quad, texture coordinates and identity matrices and compiles the program once.
 * Callers then select programId, bind textures and uniforms, and call draw or renderFrame, which
 * clears if asked, wires the vertex attributes and optional texture matrix, draws a four-vertex
 * triangle fan and leaves no program or 2D texture bound.
 */
package app.sticker.face2;

import android.opengl.GLES20;

import app.gl.GlUtil;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

public class ShaderProgram {
    /**
     * Zero means no program; createProgram compiles only while it is zero, and release resets it.
     */
    public int programId = 0;

    /**
     * Four x,y pairs in clip space ordered top-left, top-right, bottom-right, bottom-left, the
     * order the triangle fan in renderFrame needs.
     */
    public float[] vertexCoords;
    /**
     * renderFrame builds fresh buffers from this array on each draw, so changes here show on the
     * next frame and textureCoordBuffer is not what gets drawn.
     */
    public float[] textureCoords;
    public float[] identityMatrix;
    public float[] textureMatrix;

    public FloatBuffer vertexBuffer;
    public FloatBuffer textureCoordBuffer;
    public FloatBuffer matrixBuffer;
    /**
     * Uploaded as the textureMatrix uniform by renderFrame only when the shader declares it;
     * setTextureMatrix replaces this buffer.
     */
    public FloatBuffer textureMatrixBuffer;

    public Map<String, Integer> uniformLocations = new HashMap();

    /**
     * Builds no buffers or program; a subclass using it, as BlendFilter does, must call
     * initFromPaths or initFromSource itself.
     */
    public ShaderProgram() {
    }

    public ShaderProgram(String vertexShader, String fragmentShader) {
        this(vertexShader, fragmentShader, false);
    }

    /**
     * With fromSource true, both strings are GLSL text. With false, both are paths read through
     * GlUtil.
     */
    public ShaderProgram(String vertexShader, String fragmentShader, boolean fromSource) {
        if (fromSource) {
            initFromSource(vertexShader, fragmentShader);
        } else {
            initFromPaths(vertexShader, fragmentShader);
        }
    }

    public void release() {
        GLES20.glDeleteProgram(this.programId);
        this.programId = 0;
    }

    /**
     * Returns what GlUtil.getShaderString gives for the joined path, the same value initFromPaths
     * hands on as shader source; directory needs its trailing slash since nothing is inserted
     * between the parts.
     */
    public static String getShaderPath(String directory, String fileName) {
        return GlUtil.getShaderString(directory + fileName);
    }

    public void initFromPaths(String vertexPath, String fragmentPath) {
        initFromSource(GlUtil.getShaderString(vertexPath), GlUtil.getShaderString(fragmentPath));
    }

    public void initFromSource(String vertexShader, String fragmentShader) {
        initBuffersAndProgram(vertexShader, fragmentShader);
    }

    /**
     * Every call resets the quad, texture coordinates and matrices to defaults, discarding any
     * earlier setVertexCoords or setTextureMatrix.
     */
    public void initBuffersAndProgram(String vertexShader, String fragmentShader) {
        float[] vertexCoords = new float[]{-1.0f, 1.0f, 1.0f, 1.0f, 1.0f, -1.0f, -1.0f, -1.0f};
        this.vertexCoords = vertexCoords;
        this.vertexBuffer = GlUtil.createFloatBuffer(vertexCoords);

        float[] textureCoords = new float[]{0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f};
        this.textureCoords = textureCoords;
        this.textureCoordBuffer = GlUtil.createFloatBuffer(textureCoords);

        float[] identityMatrix = GlUtil.createIdentityMatrix();
        this.identityMatrix = identityMatrix;
        this.matrixBuffer = GlUtil.createFloatBuffer(identityMatrix);

        float[] textureMatrix = GlUtil.createIdentityMatrix();
        this.textureMatrix = textureMatrix;
        this.textureMatrixBuffer = GlUtil.createFloatBuffer(textureMatrix);

        createProgram(vertexShader, fragmentShader);
    }

    public void createProgram(String vertexShader, String fragmentShader) {
        // A live program is kept, so reinitializing without first zeroing programId resets the
        // buffers but compiles nothing new.
        if (this.programId == 0) {
            this.programId = GlUtil.createProgram(vertexShader, fragmentShader);
        }
    }

    public final int getUniformLocation(String uniformName) {
        if (this.uniformLocations.containsKey(uniformName)) {
            return this.uniformLocations.get(uniformName);
        }
        int location = GLES20.glGetUniformLocation(this.programId, uniformName);
        // A missing or unused uniform gives -1, which is returned but not cached, so the GL query
        // repeats on each lookup.
        if (location >= 0) {
            this.uniformLocations.put(uniformName, location);
        }
        return location;
    }

    /**
     * The type string picks the GL call and value must match it: an Integer for 1i, a Float for
     * 1f, a float array of at least 2, 3 or 4 entries for 2f, 3f, 4f, any length for 1fv and 16
     * for fv4m. A wrong value type throws ClassCastException and an unknown type string sets
     * nothing.
     */
    public void setUniform(String name, String type, Object value) {
        switch (type) {
            case "1i":
                GLES20.glUniform1i(GLES20.glGetUniformLocation(this.programId, name), (Integer) value);
                return;
            case "1f":
                GLES20.glUniform1f(GLES20.glGetUniformLocation(this.programId, name), (Float) value);
                return;
            case "2f": {
                float[] vec2 = (float[]) value;
                GLES20.glUniform2f(GLES20.glGetUniformLocation(this.programId, name), vec2[0], vec2[1]);
                return;
            }
            case "3f": {
                float[] vec2 = (float[]) value;
                GLES20.glUniform3f(GLES20.glGetUniformLocation(this.programId, name), vec2[0], vec2[1], vec2[2]);
                return;
            }
            case "4f": {
                float[] vec2 = (float[]) value;
                GLES20.glUniform4f(GLES20.glGetUniformLocation(this.programId, name), vec2[0], vec2[1], vec2[2], vec2[3]);
                return;
            }
            case "1fv": {
                float[] values = (float[]) value;
                GLES20.glUniform1fv(GLES20.glGetUniformLocation(this.programId, name), values.length, values, 0);
                return;
            }
            case "fv4m": {
                GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.programId, name), 1, false, (float[]) value, 0);
                return;
            }
            default:
                break;
        }
    }

    /**
     * The program must already be in use, since glUniform1i writes to the current program; the
     * sampler is pointed at unit textureUnit, the unit the texture was just bound to.
     */
    public void bindTexture(String uniformName, int textureId, int textureUnit) {
        int location = GLES20.glGetUniformLocation(this.programId, uniformName);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(location, textureUnit);
    }

    public void bindTextureLocation(int location, int textureId, int textureUnit) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(location, textureUnit);
    }

    public void draw() {
        renderFrame(true, false);
    }

    public void renderFrame(boolean clearFrame, boolean enableAlpha) {
        if (clearFrame) {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }

        GLES20.glUseProgram(this.programId);

        if (enableAlpha) {
            // premultiplied alpha blending
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }

        int positionLocation = GLES20.glGetAttribLocation(this.programId, "position");
        ((Buffer) this.vertexBuffer).position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, this.vertexBuffer);

        int texCoordLocation = GLES20.glGetAttribLocation(this.programId, "inputTextureCoordinate");
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, GlUtil.createFloatBuffer(this.textureCoords));

        int textureMatrixLocation = GLES20.glGetUniformLocation(this.programId, "textureMatrix");
        // -1 when the shader lacks a textureMatrix uniform, in which case the upload is skipped.
        if (textureMatrixLocation != -1) {
            ((Buffer) this.textureMatrixBuffer).position(0);
            GLES20.glUniformMatrix4fv(textureMatrixLocation, 1, false, this.textureMatrixBuffer);
        }

        int texCoord2Location = GLES20.glGetAttribLocation(this.programId, "inputTextureCoordinate2");
        if (texCoord2Location != -1) {
            GLES20.glVertexAttribPointer(texCoord2Location, 2, GLES20.GL_FLOAT, false, 8, GlUtil.createFloatBuffer(this.textureCoords));
        }

        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glEnableVertexAttribArray(texCoord2Location);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);

        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glDisableVertexAttribArray(texCoord2Location);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        if (enableAlpha) {
            GLES20.glDisable(GLES20.GL_BLEND);
        }

        // Leaves no program bound, so any later uniform or texture binding needs glUseProgram
        // first.
        GLES20.glUseProgram(0);
    }

    /**
     * count is the number of vec3 values and offset indexes into values, so count * 3 floats from
     * offset must be available.
     */
    public void setUniformVec3Array(String name, int count, float[] values, int offset) {
        GLES20.glUniform3fv(GLES20.glGetUniformLocation(this.programId, name), count, values, offset);
    }

    /**
     * Only the buffer changes while textureMatrix keeps the old array; transform is read as one
     * 4x4 matrix, column-major since transpose is false.
     */
    public void setTextureMatrix(float[] transform) {
        this.textureMatrixBuffer = GlUtil.createFloatBuffer(transform);
    }

    /**
     * Writes into the existing buffer instead of allocating, so vertices must fit its capacity or
     * put throws BufferOverflowException; the final position(0) readies it for drawing.
     */
    public void setVertexCoords(float[] vertices) {
        this.vertexCoords = vertices;
        ((Buffer) this.vertexBuffer).clear();
        ((Buffer) this.vertexBuffer.put(vertices)).position(0);
    }

}
