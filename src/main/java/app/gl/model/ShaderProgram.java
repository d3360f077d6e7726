/*
 * Wraps one linked GL program and caches uniform and attribute locations by name, so each name
 * costs one GL lookup per program. Construction compiles, attaches and links both stages, and
 * needs a current context. The setters act on whatever program is current, so use must come before
 * them. Textures are bound to numbered units with the sampler uniform set to the unit index.
 * drawQuad enables the two standard attributes, draws a four-vertex strip, then disables them.
 */
package app.gl.model;

import android.opengl.GLES20;

import app.util.Assertions;

import java.nio.Buffer;
import java.util.HashMap;
import java.util.Map;

public class ShaderProgram {
    public final int programId;
    public final Map<String, Integer> uniformLocations;
    public final Map<String, Integer> attribLocations;

    public ShaderProgram(String vertex, String fragment) {
        this.uniformLocations = new HashMap<>();
        this.attribLocations = new HashMap<>();
        this.programId = GLES20.glCreateProgram();
        final int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertex);
        final int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragment);
        GLES20.glAttachShader(this.programId, vertexShader);
        GLES20.glAttachShader(this.programId, fragmentShader);
        // Shaders are deleted right after linking; attached shaders are only flagged, and GL frees
        // them with the program. Link status is not queried here.
        GLES20.glLinkProgram(this.programId);
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
    }

    public int getAttribLocation(String attrib) {
        final Integer location = this.attribLocations.get(attrib);
        // A cached -1 is returned too, so a name the program lacks is looked up only once.
        if (location != null) {
            return location;
        }
        final int glLocation = GLES20.glGetAttribLocation(this.programId, attrib);
        this.attribLocations.put(attrib, glLocation);
        return glLocation;
    }

    public final int compileShader(int type, String source) {
        final int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        final int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        // On failure the info log is passed to Assertions; the shader id is returned either way.
        if (compileStatus[0] != GLES20.GL_TRUE) {
            Assertions.assertTrueWithMessage(false, "Could not compile shader " + Integer.toHexString(type) +
                    ":\n" + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    public void release() {
        GLES20.glDeleteProgram(programId);
    }

    public void destroy() {
        release();
    }

    public void setUniform1f(String name, float value) {
        final int location = getUniformLocation(name);
        GLES20.glUniform1f(location, value);
    }

    public void setUniform1fv(String name, float[] values) {
        final int location = getUniformLocation(name);
        // The count is the array length, so values fill the uniform array from element 0.
        GLES20.glUniform1fv(location, values.length, values, 0);
    }

    public void setUniform1i(String name, int value) {
        final int location = getUniformLocation(name);
        GLES20.glUniform1i(location, value);
    }

    public void setUniformMatrix4fv(String name, int count, boolean transpose, float[] values, int offset) {
        final int location = getUniformLocation(name);
        GLES20.glUniformMatrix4fv(location, count, transpose, values, offset);
    }

    public void setTexture(String name, int unitIndex, int textureId) {
        setTextureWithOptions(name, unitIndex, textureId, GlTexture.TextureOptions.DEFAULT);
    }

    public void setTextureWithOptions(String name, int unitIndex, int textureId, GlTexture.TextureOptions options) {
        // Unit index i selects GL_TEXTURE0 + i, while the sampler uniform takes the plain index i,
        // not the enum: unit 2 means GL_TEXTURE2 and a uniform value of 2.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unitIndex);
        GLES20.glUniform1i(getUniformLocation(name), unitIndex);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // These parameters are stored on the texture object, so they stay set for every later user
        // of that texture.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, options.minFilter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, options.magFilter);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, options.wrapS);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, options.wrapT);
    }

    public void setTextureSlot(String name, int unitIndex, GlTexture texture) {
        setTextureWithOptions(name, unitIndex, texture.getId(), texture.getOptions());
    }

    public void setTextures(GlTexture... textures) {
        for (int i = 0; i < textures.length; i++) {
            // Input i goes to unit i under TextureUniforms' name for i, so the second texture
            // binds to inputImageTexture2 on unit 1.
            setTextureSlot(TextureUniforms.getInputTextureName(i), i, textures[i]);
        }
    }

    public void setUniform2f(String name, float v0, float v1) {
        final int location = getUniformLocation(name);
        GLES20.glUniform2f(location, v0, v1);
    }

    public void setUniform3fv(String name, int count, float[] values, int offset) {
        final int location = getUniformLocation(name);
        GLES20.glUniform3fv(location, count, values, offset);
    }

    public void setUniform4f(String name, float v0, float v1, float v2, float v3) {
        final int location = getUniformLocation(name);
        GLES20.glUniform4f(location, v0, v1, v2, v3);
    }

    public void setUniform4fv(String name, int count, float[] values, int offset) {
        final int location = getUniformLocation(name);
        GLES20.glUniform4fv(location, count, values, offset);
    }

    public int getUniformLocation(String name) {
        final Integer location = this.uniformLocations.get(name);
        if (location != null) {
            return location;
        }
        final int glLocation = GLES20.glGetUniformLocation(this.programId, name);
        this.uniformLocations.put(name, glLocation);
        return glLocation;
    }

    public void use() {
        GLES20.glUseProgram(this.programId);
    }

    /**
     * Draws the full-frame quad with the attributes "position" and "inputTextureCoordinate",
     * leaving unit 0 active.
     */
    public void drawQuad(Buffer positions, Buffer texCoords) {
        int position = getAttribLocation("position");
        int texCoord = getAttribLocation("inputTextureCoordinate");
        // The arrays are disabled after the draw so they do not stay enabled for a later program
        // that uses other attributes.
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(texCoord);
        setVertexAttrib("position", 2, GLES20.GL_FLOAT, positions);
        setVertexAttrib("inputTextureCoordinate", 2, GLES20.GL_FLOAT, texCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        // Unit 0 is made active again, undoing the glActiveTexture calls that setTexture made for
        // higher units.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    public void setVertexAttrib(String name, int size, int type, Buffer buffer) {
        setVertexAttribPointer(name, size, type, false, 0, buffer);
    }

    public void setVertexAttribPointer(String name, int size, int type, boolean normalized, int stride, Buffer buffer) {
        final int location = getAttribLocation(name);
        // With a client-side buffer, GL reads the data at draw time starting at the buffer's
        // position, so the buffer must stay unchanged until glDrawArrays.
        GLES20.glVertexAttribPointer(location, size, type, normalized, stride, buffer);
        GLES20.glEnableVertexAttribArray(location);
    }
}
