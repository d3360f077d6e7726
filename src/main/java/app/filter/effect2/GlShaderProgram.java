/*
 * Holds vertex and fragment source and builds the GL program from them on demand. link returns the
 * cached result after a success, while release deletes the program and clears the flag so a later
 * link rebuilds it.
 */
package app.filter.effect2;

import android.opengl.GLES20;

import app.filter.params.BufferUtils;

public class GlShaderProgram {

    public final String vertexSource;
    public final String fragmentSource;
    public int programId = 0;
    public boolean programLinked;

    public GlShaderProgram(String vertexSource, String fragmentSource) {
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
    }

    public void useProgram() {
        GLES20.glUseProgram(this.programId);
    }

    public int getProgram() {
        return this.programId;
    }

    public boolean link() {
        if (this.programLinked) {
            return true;
        }
        boolean linked = false;
        this.programId = BufferUtils.createProgram(this.vertexSource, this.fragmentSource);
        // An id of 0 or less counts as failure, so programLinked stays false and the next link
        // tries again.
        if (this.programId > 0) {
            linked = true;
        }
        this.programLinked = linked;
        return this.programLinked;
    }

    public void release() {
        GLES20.glDeleteProgram(this.programId);
        this.programId = 0;
        this.programLinked = false;
    }

    public void unuse() {
        GLES20.glUseProgram(0);
    }
}
