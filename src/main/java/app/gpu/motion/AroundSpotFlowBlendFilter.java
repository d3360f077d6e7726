/*
 * Combines two textures in one fullscreen pass of the around-spot flow blend shader. render
 * activates the program, binds the first texture to unit 0 and the second to unit 1, then draws
 * with the base class's geometry.
 */
package app.gpu.motion;

import android.opengl.GLES20;

import app.sticker.face2.ShaderProgram;

public class AroundSpotFlowBlendFilter extends ShaderProgram {

    public AroundSpotFlowBlendFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nattribute vec4 inputTextureCoordinate2;\n\nvarying vec2 textureCoordinate;\n\n\nvarying vec2 textureCoordinate2;\n\nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n    textureCoordinate2 = inputTextureCoordinate2.xy;\n}",
                ShaderProgram.getShaderPath("shader/effect/motion/", "around_spot_flow_blend_fs.glsl"), true);

    }

    public void render(int textureId1,int textureId2){
        GLES20.glUseProgram(programId);
        bindTexture("inputImageTexture", textureId1, 0);
        // Each sampler needs its own unit, because binding to unit 0 again would replace the first
        // texture.
        bindTexture("inputImageTexture2", textureId2, 1);

        super.draw();
    }


}
