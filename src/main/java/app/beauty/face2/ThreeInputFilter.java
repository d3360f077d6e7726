/*
 * Draws one shader pass that samples three textures, bound to units 0, 1 and 2, with no other
 * uniforms.
 */
package app.beauty.face2;

import android.opengl.GLES20;

public class ThreeInputFilter extends GlShaderProgram {
    public ThreeInputFilter() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",beautyShaderPath("ortlyuzk"),true);
    }

    @Override
    public void setup(String vertex, String frag) {
        // Adds nothing to the base setup; no extra uniform locations are needed.
        super.setup(vertex, frag);
    }

    public void drawThree(int texture1, int texture2, int texture3) {
        GLES20.glUseProgram(program);
        // Argument order fixes which sampler gets each texture: first to inputImageTexture, then
        // 2, then 3.
        bindTexture("inputImageTexture", texture1, 0);
        bindTexture("inputImageTexture2", texture2, 1);
        bindTexture("inputImageTexture3", texture3, 2);
        super.draw();
    }

}
