/*
 * Shader filter that uploads the frame size and a sampling step derived from that size before each
 * draw; StructureFilter uses it to make its blurred copy.
 */
package app.filter.effect2;

import app.gl.GlUtil;
import app.gl.model.GlTexture;

/**
 * 用于对结构做模糊处理
 */
public class BlurStepFilter extends BaseGlFilter {

    public int sizeLocation = -1;
    public int stepLocation = -1;

    public float blurStep = 0.001f;

    public int frameWidth;
    public int frameHeight;

    public BlurStepFilter() {
        super(GlUtil.getShaderString("shader/tone/vxtfgidp"));
    }

    @Override
    public boolean onInit() {
        super.onInit();
        sizeLocation = getUniformLocation("u_Size");
        stepLocation = getUniformLocation("bstep");
        return true;
    }

    @Override
    public void onPreDraw() {
        super.onPreDraw();
        setVec2(sizeLocation, new float[]{frameWidth, frameHeight});

        // Integer division is applied before the floor of 1: a 1920x1080 frame gives 1920 / 500 =
        // 3, and any frame whose longer side is under 1000 pixels gives 1.
        blurStep = Math.max(Math.max(frameWidth, frameHeight) / 500, 1);
        setFloat(stepLocation, blurStep);
    }

    @Override
    public boolean drawFrame(GlTexture inputTexture) {
        // The size is captured from the input on every draw, so the size and step uniforms follow
        // the current texture.
        frameWidth = inputTexture.getWidth();
        frameHeight = inputTexture.getHeight();
        return super.drawFrame(inputTexture);
    }
}
