/*
 * Compiles one blend shader pair chosen by an integer mode and draws a base texture combined with
 * a blend texture at a given opacity. The mode picks a fragment shader file name, which the
 * constructor loads together with the shared blend vertex shader from shader/effect/blend/.
 */
package app.sticker.face2;

import android.opengl.GLES20;

public class BlendFilter extends ShaderProgram {
    public final String shaderDir = "shader/effect/blend/";
    public String vertexShaderName = "blend_vs";
    public int blendMode = 0;
    public String fragmentShaderName;

    /**
     * The implicit no-argument super constructor builds nothing, so initFromPaths here is what
     * creates the buffers and program; field initializers have already run, so vertexShaderName is
     * set by then.
     */
    public BlendFilter(int blendMode) {
        this.blendMode = blendMode;
        this.fragmentShaderName = fragmentShaderFor(blendMode);
        initFromPaths("shader/effect/blend/" + vertexShaderName, "shader/effect/blend/" + fragmentShaderName);
    }

    public void render(int baseTexture, int blendTexture, float opacity) {
        GLES20.glUseProgram(this.programId);
        bindTexture("inputImageTexture", baseTexture, 0);
        bindTexture("inputImageTexture2", blendTexture, 1);
        // opacity is autoboxed to Float, the type the 1f branch of setUniform casts to.
        setUniform("opacity", "1f", opacity);
        super.draw();
    }

    /**
     * Modes without a case, such as 0, 1, 14 to 16, 20 to 22 or anything above 26, fall back to
     * blend_normal_fs.
     */
    public static String fragmentShaderFor(int blendMode) {
        switch (blendMode) {
            case 2:
                return "blend_multiply_fs";
            case 3:
                return "blend_screen_fs";
            case 4:
                return "blend_overlay_fs";
            case 5:
                return "blend_darken_fs";
            case 6:
                return "blend_lighten_fs";
            case 7:
                return "blend_colordodge_fs";
            case 8:
                return "blend_colorburn_fs";
            case 9:
                return "blend_hardlight_fs";
            case 10:
                return "blend_softlight_fs";
            case 11:
                return "blend_difference_fs";
            case 12:
                return "blend_exclusion_fs";
            case 13:
                return "blend_hardmix_fs";
            case 17:
                return "blend_lightercolor_fs";
            case 18:
                return "blend_linearburn_fs";
            case 19:
                return "blend_lineardodge_fs";
            case 23:
                return "blend_hue_fs";
            case 24:
                return "blend_saturation_fs";
            case 25:
                return "blend_color_fs";
            case 26:
                return "blend_luminosity_fs";
            default:
                return "blend_normal_fs";
        }
    }
}
