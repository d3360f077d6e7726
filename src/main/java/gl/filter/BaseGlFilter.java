package gl.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import app.gl.GlUtil;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * One shader pass over a quad, built on first use (init). Each draw uses the program, lets the
 * subclass set its uniforms (onDrawBegin, onApplyUniforms), sends the queued uniform values and
 * draws the input texture, with an optional second input from a bitmap.
 */
public class BaseGlFilter {
    public static final String DEFAULT_VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";
    public static final String DEFAULT_FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    public final LinkedList<Runnable> pendingUniforms = new LinkedList<>();
    public String vertexShader;
    public String fragmentShader;
    public int program;
    public int positionLocation;
    public int textureCoordLocation;
    public int textureLocation;
    public int secondTextureLocation;
    public int width;
    public int height;
    public float time;
    public boolean initialized;
    public Bitmap inputBitmap;
    public int inputBitmapTexture;

    public BaseGlFilter() {
        this(DEFAULT_VERTEX_SHADER, DEFAULT_FRAGMENT_SHADER);
    }

    public BaseGlFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    public void init() {
        if (!initialized) {
            onInit();
            initialized = true;
            onInitialized();
        }
    }

    /**
     * Runs once after onInit, for the starting uniform values.
     */
    public void onInitialized() {
    }

    public void initIfNeeded() {
        init();
    }

    public void initFilter() {
        init();
    }

    public void onInit() {
        program = GlUtil.createProgram(vertexShader, fragmentShader);
        positionLocation = GLES20.glGetAttribLocation(program, "position");
        textureCoordLocation = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        textureLocation = GLES20.glGetUniformLocation(program, "inputImageTexture");
        secondTextureLocation = GLES20.glGetUniformLocation(program, "inputImageTexture2");
        onLocateUniforms();
    }

    public void onLocateUniforms() {
    }

    public void onApplyUniforms() {
    }

    public void onDrawBegin() {
    }

    public void onSizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setTime(float time) {
        this.time = time;
    }

    /**
     * Draws textureId into the bound framebuffer and returns it.
     */
    public int draw(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        init();
        GLES20.glUseProgram(program);
        onDrawBegin();
        onApplyUniforms();
        runPendingUniforms();
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordLocation);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureLocation, 0);
        if (inputBitmapTexture > 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputBitmapTexture);
            GLES20.glUniform1i(secondTextureLocation, 1);
        }
        onDraw();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textureId;
    }

    /**
     * Runs just before the draw, with the program in use and the inputs bound.
     */
    public void onDraw() {
    }

    /**
     * The second input, sampled as inputImageTexture2; uploaded again only when it changes.
     */
    public void setInputBitmap(Bitmap bitmap) {
        if (bitmap == inputBitmap && inputBitmapTexture > 0) {
            return;
        }
        inputBitmap = bitmap;
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        inputBitmapTexture = GlUtil.loadTexture(bitmap, inputBitmapTexture, false);
    }

    public void runPendingUniforms() {
        synchronized (pendingUniforms) {
            while (!pendingUniforms.isEmpty()) {
                pendingUniforms.removeFirst().run();
            }
        }
    }

    public void runOnDraw(Runnable runnable) {
        synchronized (pendingUniforms) {
            pendingUniforms.addLast(runnable);
        }
    }

    public void setUniformInt(int location, int value) {
        runOnDraw(() -> GLES20.glUniform1i(location, value));
    }

    public void setUniformFloat(int location, float value) {
        runOnDraw(() -> GLES20.glUniform1f(location, value));
    }

    public void setUniformVec2(int location, float[] values) {
        runOnDraw(() -> GLES20.glUniform2fv(location, 1, values, 0));
    }

    public void setUniformVec3(int location, float[] values) {
        runOnDraw(() -> GLES20.glUniform3fv(location, 1, values, 0));
    }

    public void setUniformVec4(int location, float[] values) {
        runOnDraw(() -> GLES20.glUniform4fv(location, 1, values, 0));
    }

    public void setUniformMatrix4(int location, float[] matrix) {
        runOnDraw(() -> GLES20.glUniformMatrix4fv(location, 1, false, matrix, 0));
    }

    public int getProgram() {
        return program;
    }

    public void destroy() {
        onDestroy();
        onRelease();
        if (inputBitmapTexture > 0) {
            GlUtil.deleteTexture(inputBitmapTexture);
            inputBitmapTexture = 0;
        }
        inputBitmap = null;
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        initialized = false;
    }

    public void onDestroy() {
    }

    public void onRelease() {
    }
}
