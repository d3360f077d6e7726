/*
 * Composites six intermediate textures into the final neon result in one fullscreen pass. render
 * first uploads thickness, resolution and a float type selector. It then binds, by parameter name,
 * the previous output, two Sobel edge results, the blend mask result and two mask position results
 * to units 0 to 5, and draws.
 */
package app.gpu.motion;

import android.opengl.GLES20;

import app.sticker.face2.ShaderProgram;

public class NeonBlendFilter extends ShaderProgram {


    public NeonBlendFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nattribute vec4 inputTextureCoordinate2;\n\nvarying vec2 textureCoordinate;\n\n\nvarying vec2 textureCoordinate2;\n\nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n    textureCoordinate2 = inputTextureCoordinate2.xy;\n}",
                ShaderProgram.getShaderPath("shader/effect/motion/", "ce_blend_neon_fs.glsl"), true);
    }

    public void render(int previousTexture, int sobelResultTexture, int blendMaskPopResult,
                       int currentSobelResultTexture, int maskLocalPosResultTexture,
                       int maskWorldPosResultTexture,
                       float thickness, float[] iResolution, float type) {
        GLES20.glUseProgram(programId);

        setUniform("thickness", "1f", thickness);
        setUniform("resolution", "2f", iResolution);
        setUniform("type", "1f", type);

        // Units follow the sampler names: texture goes to unit 0 and textureN to unit N-1.
        // Swapping arguments swaps what each sampler reads.
        bindTexture("texture", previousTexture, 0);
        bindTexture("texture2", sobelResultTexture, 1);
        bindTexture("texture3", blendMaskPopResult, 2);
        bindTexture("texture4", currentSobelResultTexture, 3);
        bindTexture("texture5", maskLocalPosResultTexture, 4);
        bindTexture("texture6", maskWorldPosResultTexture, 5);
        super.draw();
    }

}
