package app.beauty.effect;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.prilaren.utils.EncryptShaderUtil;
import com.weltetec.xt.util.BitmapUtil;

import app.beauty.face2.GlShaderProgram;
import app.beauty.face2.QuadFilter;
import app.gl.GlResources;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

/**
 * Anti-redness: where the skin mask (drawn through the face mesh the quad filter holds) covers the face,
 * the red that stands above green and blue is pulled back toward them, by the intensity.
 */
public class LipRenderer {
    public static final String FRAGMENT = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform float intensity;\n"
            + "void main()\n"
            + "{\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    float mask = texture2D(inputImageTexture2, textureCoordinate).r * intensity;\n"
            + "    float redness = max(color.r - max(color.g, color.b), 0.0);\n"
            + "    vec3 calm = color.rgb + redness * vec3(-0.6, 0.2, 0.2);\n"
            + "    gl_FragColor = vec4(mix(color.rgb, calm, clamp(mask, 0.0, 1.0)), color.a);\n"
            + "}";

    public final TextureManager renderer;
    public QuadFilter quadFilter;
    public GlShaderProgram program;
    public int maskTexture;

    public LipRenderer(TextureManager renderer) {
        this.renderer = renderer;
    }

    public void setQuadFilter(QuadFilter quadFilter) {
        this.quadFilter = quadFilter;
    }

    /** The caller owns the returned texture; setQuadFilter must have run. */
    public GlTexture render(GlTexture source, int width, int height, float intensity) {
        if (program == null) {
            program = new GlShaderProgram(DualInputBlurPass.VERTEX, FRAGMENT, true);
        }
        if (maskTexture == 0) {
            Bitmap bitmap = EncryptShaderUtil.instance.getImageFromAsset("shader/texture/face_mask_6.png");
            if (BitmapUtil.isBitmapValid(bitmap)) {
                maskTexture = GlUtil.loadTexture(bitmap);
                BitmapUtil.recycleBitmap(bitmap);
            }
        }
        GlTexture mask = renderer.createTextureSized(width, height);
        renderer.bindOutput(mask);
        quadFilter.draw(maskTexture, GlResources.flipYMatrix);
        renderer.unbindFramebuffer();

        GlTexture output = renderer.createTextureSized(width, height);
        renderer.bindOutput(output);
        GLES20.glUseProgram(program.program);
        program.bindTexture("inputImageTexture", source.textureId(), 0);
        program.bindTexture("inputImageTexture2", mask.textureId(), 1);
        program.setUniform("intensity", "1f", intensity);
        program.draw();
        renderer.unbindFramebuffer();
        mask.release();
        return output;
    }

    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
        if (maskTexture != 0) {
            GlUtil.deleteTexture(maskTexture);
            maskTexture = 0;
        }
    }
}
