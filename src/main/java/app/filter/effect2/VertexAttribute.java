/*
 * Binds one vertex attribute to a client-side buffer of two-component floats. enable rewinds the
 * buffer and points the attribute at it, and disable turns the array off. Both return early with a
 * log entry when the location is -1, the value GL reports for an attribute the shader lacks.
 */
package app.filter.effect2;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class VertexAttribute {

    public final int attribLocation;
    public FloatBuffer buffer;

    public VertexAttribute(int location, FloatBuffer buffer) {
        this.attribLocation = location;
        this.buffer = buffer;
    }

    public void enable() {
        if (buffer == null) {
            Log.e("GLContextOP", "VertexPointer pointBuffer data is null");
            return;
        }

        if (attribLocation == -1) {
            Log.w("GLContextOP", "enableAttribute error. AttribIndex is invalid. value: " + attribLocation);
            return;
        }

        ((Buffer) buffer).position(0);
        // The rewind above casts to Buffer so the call binds to Buffer.position(int), which every
        // runtime has, rather than FloatBuffer's covariant override that older runtimes lack.
        GLES20.glEnableVertexAttribArray(attribLocation);
        // Size 2 and stride 0: each vertex is two tightly packed floats, matching FilterCache's
        // coordinate buffers.
        GLES20.glVertexAttribPointer(attribLocation, 2, GLES20.GL_FLOAT, false, 0, buffer);
    }

    public void disable() {
        if (attribLocation == -1) {
            Log.w("GLContextOP", "enableAttribute error. AttribIndex is invalid. value: " + attribLocation);
            return;
        }

        GLES20.glDisableVertexAttribArray(attribLocation);
    }

    public void setBuffer(FloatBuffer buffer) {
        // A null buffer is ignored and the previous one is kept.
        if (buffer != null) {
            this.buffer = buffer;
            ((Buffer) buffer).position(0);
        }
    }
}
