package app.filter2.base;

import android.opengl.GLES20;

import app.gl.GlUtil;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * One shader pass over a quad. The program is built on first use (ensureInitialized): onInit
 * links it and looks up the locations, onInitialized then sends the starting values. Uniform
 * setters are queued and sent at the next draw, when the program is in use.
 */
public class BaseGlFilter {
    public static final String NO_FILTER_VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";
    public static final String NO_FILTER_FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    public final LinkedList<Runnable> pendingOnDraw = new LinkedList<>();
    public final String vertexShader;
    public final String fragmentShader;
    public int program;
    public int positionLocation;
    public int textureCoordinateLocation;
    public int inputTextureLocation;
    public int outputWidth;
    public int outputHeight;
    public boolean initialized;

    public BaseGlFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public BaseGlFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    public void ensureInitialized() {
        if (!initialized) {
            onInit();
            initialized = true;
            onInitialized();
        }
    }

    public void init() {
        ensureInitialized();
    }

    public void onInit() {
        program = GlUtil.createProgram(vertexShader, fragmentShader);
        positionLocation = GLES20.glGetAttribLocation(program, "position");
        textureCoordinateLocation = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        inputTextureLocation = GLES20.glGetUniformLocation(program, "inputImageTexture");
    }

    public void onInitialized() {
    }

    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    /**
     * Draws textureId into the bound framebuffer and returns it.
     */
    public int onDraw(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        ensureInitialized();
        GLES20.glUseProgram(program);
        runPendingOnDraw();
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(textureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordinateLocation);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(inputTextureLocation, 0);
        onDrawArraysPre();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordinateLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textureId;
    }

    /**
     * Runs with the program in use and the input bound, just before the draw.
     */
    public void onDrawArraysPre() {
    }

    public void destroy() {
        initialized = false;
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        onDestroy();
    }

    public void onDestroy() {
    }

    public int getProgram() {
        return program;
    }

    public int getProgramId() {
        return program;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void runOnDraw(Runnable runnable) {
        synchronized (pendingOnDraw) {
            pendingOnDraw.addLast(runnable);
        }
    }

    public void runPendingOnDraw() {
        synchronized (pendingOnDraw) {
            while (!pendingOnDraw.isEmpty()) {
                pendingOnDraw.removeFirst().run();
            }
        }
    }

    public void setInteger(int location, int value) {
        runOnDraw(() -> GLES20.glUniform1i(location, value));
    }

    public void setFloat(int location, float value) {
        runOnDraw(() -> GLES20.glUniform1f(location, value));
    }

    public void setFloatVec2(int location, float[] values) {
        runOnDraw(() -> GLES20.glUniform2fv(location, 1, values, 0));
    }

    public void setFloatVec3(int location, float[] values) {
        runOnDraw(() -> GLES20.glUniform3fv(location, 1, values, 0));
    }

    public void setFloatVec4(int location, float[] values) {
        runOnDraw(() -> GLES20.glUniform4fv(location, 1, values, 0));
    }
}
