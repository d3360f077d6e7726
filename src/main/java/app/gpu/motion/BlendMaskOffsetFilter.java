/*
 * Blends a frame with a mask and a normal map in one fullscreen shader pass, shifted by an offset
 * given in pixels. Set offsetScale first through the field or setOffsetScale. render then binds
 * the three textures to units 0 to 2, converts the offset to texture units and draws.
 */
package app.gpu.motion;

import android.opengl.GLES20;

import app.sticker.face2.ShaderProgram;

public class BlendMaskOffsetFilter extends ShaderProgram {

    public float offsetScale;

    public BlendMaskOffsetFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nattribute vec4 inputTextureCoordinate2;\n\nvarying vec2 textureCoordinate;\n\n\nvarying vec2 textureCoordinate2;\n\nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n    textureCoordinate2 = inputTextureCoordinate2.xy;\n}",
                ShaderProgram.getShaderPath("shader/effect/motion/", "ce_blend_mask_offset_fs.glsl"), true);

    }

    public void render(int frameTextureId, int maskTextureId, int normalMapId, int width, int height){
        GLES20.glUseProgram(programId);
        bindTexture("inputImageTexture", frameTextureId, 0);
        bindTexture("inputImageTexture2", maskTextureId, 1);
        bindTexture("inputImageTexture3", normalMapId, 2);
        // Dividing by the size turns pixels into texture-coordinate units, with x negated.
        // offsetScale 10 at 1000x500 gives (-0.01, 0.02). A zero width or height makes the
        // components infinite.
        setUniform("offset", "2f", new float[]{-offsetScale/width, offsetScale/height});
        setUniform("hasOverlay", "1f", 1.0f);
        super.draw();
    }

    public void setOffsetScale(float offsetScale){
        this.offsetScale = offsetScale;
    }
}
