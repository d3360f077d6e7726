/*
 * Blurs inputTexture into outputTexture with two draws of one BlurStepProgram: a horizontal draw
 * into middleTexture, then a vertical draw from middleTexture into outputTexture. All three
 * textures and radius must be set before apply. Each apply creates, binds and deletes its own
 * Framebuffer, and the program attaches each draw's target to it.
 */
package gl.blur;

import app.gl.model.Framebuffer;
import app.gl.model.GlTexture;
import app.util.Assertions;

/**
 * 基础模糊滤镜，先水平后垂直两遍模糊
 * Basic Blurring
 *
 */
public class BlurFilter {
    /** 模糊程序 **/
    public final BlurStepProgram pass = new BlurStepProgram();

    /** 输入 **/
    public GlTexture inputTexture;
    /** 输出 **/
    public GlTexture outputTexture;
    /** 中间(缓存)产物(纹理) **/
    public GlTexture middleTexture;

    /** 模糊半径(像素单位，1到1024) **/
    public int radius;
    /** 水平方向每个纹素的UV步长，不大于0时取1/输入宽度 **/
    public float stepX;
    /** 垂直方向每个纹素的UV步长，不大于0时取1/输入高度 **/
    public float stepY;


    public BlurFilter() {
    }

    public void release() {
        pass.release();
    }

    public void apply() {
        Assertions.requireNonNullWithMessage(inputTexture, "输入不能为空");
        Assertions.requireNonNullWithMessage(middleTexture, "中间纹理不能为空");
        Assertions.requireNonNullWithMessage(outputTexture, "输出不能为空");
        Assertions.assertTrueWithMessage(radius > 0 && radius <= 1024, "滤波尺寸不能大于1024");

        // The program attaches its output to whichever framebuffer is bound, so this one must be
        // bound before either draw.
        Framebuffer framebuffer = new Framebuffer();
        framebuffer.bind();

        //第一遍，水平
        pass.radius = radius;
        pass.inputTexture = inputTexture;
        pass.outputTexture = middleTexture;
        {
            float c = 1.0f;
            // With no step set, this moves one texel across: a 720-wide input gives 1/720, about
            // 0.00139.
            pass.stepX = stepX > 0 ? stepX : c * (1f / inputTexture.getWidth());
            pass.stepY = 0;
        }
        pass.draw();

        //第二遍，垂直
        pass.inputTexture = middleTexture;
        pass.outputTexture = outputTexture;
        pass.stepX = 0;
        {
            float c = 1.0f;
            // The default vertical step comes from the input's height, and the zeroed stepX keeps
            // this pass on one axis.
            pass.stepY = stepY > 0 ? stepY : c * (1f / inputTexture.getHeight());
        }
        pass.draw();

        framebuffer.unbind();
        framebuffer.delete();
    }


}
