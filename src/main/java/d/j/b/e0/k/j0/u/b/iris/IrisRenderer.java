/*
 * Draws one eye's overlay into whatever framebuffer is currently bound, in a single full-frame
 * quad pass. The caller fills the public fields first: the source and overlay textures, the mask
 * texture and its pixel rectangle, the center, the two axis vectors, the opacity and the flip
 * flag. render then passes them to a shader program. The program is compiled on first render with
 * the blend code for blendMode substituted in, and it lives until release.
 */
package d.j.b.e0.k.j0.u.b.iris;

import android.opengl.GLES20;

import app.texture.util.BlendShaders;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.ShaderProgram;

public class IrisRenderer {
    public GlTexture overlayTexture;
    /**
     * This value is sent as u_sucaiOpacity; IrisFilter sets it per pass as the product of
     * strength, scale and eye intensity.
     */
    public float opacity = 1.f;
    public float[] irisPos;

    public float[] leftPoint;
    public float[] rightPoint;

    public GlTexture maskTexture;

    public float[] maskRect;

    public String blendMode;

    public boolean flipVertical;

    public ShaderProgram glProgram;

    /**
     * Render into the currently bound target
     */
    public void render(GlTexture srcTexture, int width, int height) {
        this.ensureProgram();

        // draw using our gl program
        this.glProgram.use();

        // clear screen
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // bind the source texture
        this.glProgram.setTexture("srcTexture", 0, srcTexture.getTextureId());

        // bind sucai texture
        this.glProgram.setTexture("sucaiTexture", 1, this.overlayTexture.getTextureId());

        // bind mask
        this.glProgram.setTexture("maskTexture", 2, this.maskTexture.getTextureId());

        // set uniforms
        this.glProgram.setUniform2f("u_irisPos", this.irisPos[0], this.irisPos[1]);
        this.glProgram.setUniform2f("u_i", this.leftPoint[0], this.leftPoint[1]);
        this.glProgram.setUniform2f("u_j", this.rightPoint[0], this.rightPoint[1]);
        this.glProgram.setUniform2f("u_Resolution", width, height);

        // maskRect is sent as one vec4, {x, y, width, height} in pixels, matching the frame size
        // passed as u_Resolution.
        this.glProgram.setUniform4fv("u_maskRect", 1, this.maskRect, 0);
        this.glProgram.setUniform1f("u_sucaiOpacity", this.opacity);
        // The flag is passed as a float, 1 or 0, because it is set through setUniform1f.
        this.glProgram.setUniform1f("vFlip", this.flipVertical ? 1 : 0);

        // Load the vertex data
        int _position = this.glProgram.getAttribLocation("position");
        GLES20.glVertexAttribPointer(_position, 2, GLES20.GL_FLOAT, false, 0, GlUtil.cubeVertexBuffer);
        GLES20.glEnableVertexAttribArray(_position);

        // Load the texture coordinates
        int _rcAttrTexCoord = this.glProgram.getAttribLocation("inputTextureCoordinate");
        GLES20.glVertexAttribPointer(_rcAttrTexCoord, 2, GLES20.GL_FLOAT, false, 0, GlUtil.textureCoordBuffer);
        GLES20.glEnableVertexAttribArray(_rcAttrTexCoord);

        // Draw
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Swaps the #blend# placeholder for the BlendShaders source selected by blendMode.
     */
    public final String applyBlend(String src) {
        src = src.replace("#blend#", BlendShaders.getShaderSource(this.blendMode));
        return src;
    }

    /**
     * Create our OpenGL program
     */
    public final void ensureProgram() {
        // Built only once, so blendMode is read a single time. After release, the next render
        // compiles again with the current blendMode.
        if (this.glProgram == null) {
            String vertexShaderString = GlUtil.getTmpShaderString("43d2166632d3fa96fe6913fdd33487d6");
            String fragShaderString = GlUtil.getTmpShaderString("d86ae9acd16b4e7129e65e41074601ad");

            fragShaderString = this.applyBlend(fragShaderString);

            this.glProgram = new ShaderProgram(vertexShaderString, fragShaderString);
        }
    }

    public void release() {
        if (this.glProgram != null) {
            this.glProgram.destroy();
            this.glProgram = null;
        }
    }
}
