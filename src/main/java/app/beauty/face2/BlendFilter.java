/*
 * Blends one input texture with two more textures in a single shader pass, driven by a strength
 * value and a four-component channel vector chosen by an int.
 */
package app.beauty.face2;

import android.opengl.GLES20;

import app.gl.model.GlTexture;
import app.color.channel.ChannelVectors;

public class BlendFilter extends GlShaderProgram{

    public BlendFilter() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}", beautyShaderPath("eumfsxad"),true);
    }

    public void drawBlend( int inputTextureId, int blurTextureId1, int blurTextureId2,float strength,int rgbSat) {

        GLES20.glUseProgram(program);
        // Each texture takes its own unit, 0, 1 and 2, matching the sampler names; the first uses
        // PRIMARY options and both others SECONDARY.
        bindTextureWithParams("inputImageTexture", inputTextureId, 0, GlTexture.TextureOptions.PRIMARY);
        bindTextureWithParams("inputImageTexture2", blurTextureId1, 1, GlTexture.TextureOptions.SECONDARY);
        bindTextureWithParams("inputImageTexture3", blurTextureId2, 2, GlTexture.TextureOptions.SECONDARY);
        setUniform("strength","1f",strength);
        // The int selects which four-float vector ChannelVectors returns; it is sent as the vec4
        // uniform color3Ratio.
        float[] channel = ChannelVectors.getChannelVector(rgbSat);
        setUniform("color3Ratio","4f",channel);
        super.draw();
    }

    /**
     * Boolean wrapper over drawBlend: true sends channel selector 1, false sends 0.
     */
    public void drawBlendFlag(int inputTextureId, int blurTextureId1, int blurTextureId2,float strength,boolean flag) {
        if (flag) {
            drawBlend(inputTextureId,blurTextureId1,blurTextureId2,strength,1);
        } else {
            drawBlend(inputTextureId,blurTextureId1,blurTextureId2,strength,0);
        }
    }
}
