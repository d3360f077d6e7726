/*
 * Draws a three-texture shader pass with a skin intensity uniform and a texture scale passed on
 * each draw. Intensity defaults to 1.0 and is changed through setSkinIntensity.
 */
package app.beauty.face2;

import android.opengl.GLES20;

public class SkinSmoothFilter extends GlShaderProgram{
    public int skinIntensityLocation;
    public int textureScaleLocation;
    public float skinIntensity = 1.0f;

    public SkinSmoothFilter() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",beautyShaderPath("ayvcdfgh"),true);
    }

    @Override
    public void setup(String vertex, String frag) {
        super.setup(vertex, frag);
        // Both locations are read after the program links and are reused on every draw.
        skinIntensityLocation = GLES20.glGetUniformLocation(program,"skinTextureIntensity");
        textureScaleLocation = GLES20.glGetUniformLocation(program, "textureScale");
    }

    public void draw(int graffitiTextureId, int maskTexture1,int maskTexture2,float textureScale) {
        GLES20.glUseProgram(program);
        // Intensity is stored in a field and uploaded per draw, while the scale comes straight
        // from the caller.
        GLES20.glUniform1f(skinIntensityLocation, skinIntensity);
        GLES20.glUniform1f(textureScaleLocation, textureScale);
        // Units 0, 1 and 2 go to three distinct samplers, so each texture keeps its own unit.
        bindTexture("sTexture", graffitiTextureId, 0);
        bindTexture("u_Texture1", maskTexture1, 1);
        bindTexture("u_Texture2", maskTexture2, 2);
        super.draw();
    }

    public void setSkinIntensity(float value) {
        skinIntensity = value;
    }
}
