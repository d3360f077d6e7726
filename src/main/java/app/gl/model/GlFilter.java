/*
 * Draws one quad with a shader pair, covering the whole viewport or a sub-region. The
 * ShaderProgram is built on the first draw and reused until destroy. Each draw binds the position
 * and texture-coordinate buffers by attribute name, lets the DrawCallback and then onPreDraw set
 * uniforms, and draws a four-vertex triangle strip. Every draw must run on the thread whose GL
 * context owns the program.
 */
package app.gl.model;

import android.graphics.RectF;
import android.opengl.GLES20;

import app.gl.GlUtil;

import java.nio.FloatBuffer;

public class GlFilter {
    public final String vertexShader;
    public final String fragmentShader;
    public ShaderProgram program;
    public boolean clearBeforeDraw = true;
    public final RectF region = new RectF(0.0f, 0.0f, 1.0f, 1.0f);
    /**
     * Starts as the shared GlUtil buffers; setRegion replaces the reference and never writes into
     * them.
     */
    public FloatBuffer vertexBuffer = GlUtil.cubeVertexBuffer;
    public FloatBuffer texCoordBuffer = GlUtil.textureCoordBuffer;
    public DrawCallback callback;

    public GlFilter(String vertex, String fragment) {
        this(vertex, fragment, false);
    }

    public GlFilter(String vertex, String fragment, boolean raw) {
        if (raw) {
            this.vertexShader = vertex;
            this.fragmentShader = fragment;
        } else {
            // Non-raw strings are asset keys read under tmp/; a missing asset yields an empty
            // shader.
            this.vertexShader = GlUtil.getTmpShaderString(vertex);
            this.fragmentShader = GlUtil.getTmpShaderString(fragment);
        }
    }

    public void draw() {
        initProgram();
        // use comes first because the attribute and uniform calls that follow act on the current
        // program.
        program.use();
        if (this.clearBeforeDraw) {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        // The location is -1 for an attribute the shader does not declare or use, so that
        // attribute is skipped.
        if (program.getAttribLocation("position") >= 0) {
            program.setVertexAttrib("position", 2, GLES20.GL_FLOAT, this.vertexBuffer);
        }
        if (program.getAttribLocation("inputTextureCoordinate") >= 0) {
            program.setVertexAttrib("inputTextureCoordinate", 2, GLES20.GL_FLOAT, this.texCoordBuffer);
        }
        if (this.callback != null) {
            this.callback.onDraw(program);
        }
        // Runs after the callback, so a subclass can override what the callback set.
        onPreDraw();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public void onPreDraw() {

    }

    public void initProgram() {
        if (this.program == null) {
            this.program = new ShaderProgram(this.vertexShader, this.fragmentShader);
        }
    }

    public void destroy() {
        if (this.program != null) {
            this.program.release();
            this.program = null;
        }
    }

    public void setCallback(DrawCallback callback) {
        this.callback = callback;
    }

    /**
     * The same as setCallback: sets the uniforms right before each draw.
     */
    public void setUniformSetter(DrawCallback setter) {
        setCallback(setter);
    }

    /**
     * The same as draw().
     */
    public void render() {
        draw();
    }

    public void setRegion(RectF region) {
        if (region == null) {
            region = new RectF(0, 0, 1, 1);
        }
        // An equal region keeps the current buffers, so passing the default region on a fresh
        // filter keeps the shared GlUtil ones.
        if (this.region.equals(region)) {
            return;
        }
        this.region.set(region);
        // Region edges are fractions from 0 to 1, and 2v-1 maps them to clip space. Region (0.25,
        // 0.25, 0.75, 0.75) gives vertices from -0.5 to 0.5 and samples the texture from 0.25 to
        // 0.75, so the middle of the image lands in the middle of the target.
        float[] cubeVertices = {
                region.left * 2.0f - 1.0f, region.top * 2.0f - 1.0f,
                region.right * 2.0f - 1.0f, region.top * 2.0f - 1.0f,
                region.left * 2.0f - 1.0f, region.bottom * 2.0f - 1.0f,
                region.right * 2.0f - 1.0f, region.bottom * 2.0f - 1.0f,
        };
        this.vertexBuffer = GlUtil.toFloatBuffer(cubeVertices);
        float[] textureCoordinates = {
                region.left, region.top,
                region.right, region.top,
                region.left, region.bottom,
                region.right, region.bottom
        };
        this.texCoordBuffer = GlUtil.toFloatBuffer(textureCoordinates);
    }

    public interface DrawCallback {
        void onDraw(ShaderProgram program);
    }
}
