/*
 * Maps an input index to its sampler name: 0 gives inputImageTexture and 1 gives
 * inputImageTexture2.
 */
package app.gl.model;

public class TextureUniforms {
    public static String getInputTextureName(int index) {
        return index == 0 ? "inputImageTexture" : "inputImageTexture" + (index + 1);
    }
}
