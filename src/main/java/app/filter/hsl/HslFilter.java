/*
 * Builds an HSL adjustment shader program whose fragment shader file depends on device memory.
 * draw then renders one input texture with 24 parameter floats sent as eight vec3 values. Callers
 * copy new values in with setParams before calling draw, which binds the program, the texture and
 * the uniforms before the base class draws.
 */
package app.filter.hsl;

import android.opengl.GLES20;

import app.sticker.face2.ShaderProgram;
import app.util.DeviceInfo;

/**
 * HSL
 */
public class HslFilter extends ShaderProgram {
    /**
     * Eight vec3 values, uploaded as u_Params on every draw; the array is final, so setParams
     * fills it in place.
     */
    public final float[] params = new float[24];

    public HslFilter() {
        // Devices reporting more than 4 GB of total RAM get one fragment shader file and all
        // others get the other; both come from the same asset folder.
        super(vs, getShaderPath("shader/effect/hsl/",
                DeviceInfo.getTotalRamGb() > 4 ? "koloro_filter_hsl_fs_original.glsl" : "koloro_filter_hsl_fs_new.glsl"), true);
    }

    private static final String vs = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "attribute vec4 inputTextureCoordinate2;\n" +
            "\n" +
            "varying vec2 textureCoordinate;\n" +
            "\n" +
            "\n" +
            "varying vec2 textureCoordinate2;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
            "}";

    public void draw(int tex) {
        GLES20.glUseProgram(programId);
        bindTexture("inputImageTexture", tex, 0);
        setUniformVec3Array("u_Params", params.length / 3, params, 0);
        super.draw();
    }

    public void setParams(float[] params) {
        // Copies params.length floats from the start, so a shorter array leaves the later entries
        // as they were, and one longer than 24 throws IndexOutOfBoundsException.
        System.arraycopy(params, 0, this.params, 0, params.length);
    }
}
