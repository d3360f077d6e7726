/*
 * Renders a frame in three offscreen passes: the input is drawn through ShowFilter with the quad
 * for the y range 0 to height/2 into lookup framebuffer 0, then with the quad for height/2 to
 * height into lookup framebuffer 1. SplitTopBottomFilter then combines the two textures into
 * lookup framebuffer 2, whose texture id is returned. Each pass binds its target before drawing
 * and calls finishAndRead before its texture is used.
 */
package app.effect.motion;

import com.weltetec.xt.effect.bean.EffectMotion;

import app.effect.pipeline.EffectPipeline;
import app.filter2.ShowFilter;
import app.gl.TextureFramebuffer;
import app.gpu.motion.SplitTopBottomFilter;

/**
 * TwoPassMotionEffect - 两阶段运动特效
 * 
 * 将输入纹理按两个区域分别绘制，再混合两个结果
 */
public class TwoPassMotionEffect extends MotionRenderBase {

    public ShowFilter showFilter;
    public SplitTopBottomFilter blendFilter;

    public TwoPassMotionEffect(EffectPipeline pipeline) {
        super(pipeline);
        // The fields have no initializer, so a filter assigned while the superclass constructor
        // ran is kept; these checks create only the missing ones.
        if (showFilter == null) {
            showFilter = new ShowFilter();
        }
        if (blendFilter == null) {
            blendFilter = new SplitTopBottomFilter();
        }
    }

    @Override
    public int renderFrame(int inputTexture, int frameIndex, EffectMotion effectMotion, int width, int height) {
        // 两阶段渲染：分别渲染上下两半
        float halfHeight = height / 2.0f;
        
        // 计算上半部分和下半部分的顶点坐标
        float[] bottomUV = computeQuad(width, height,
                0f, 0f,
                (float) width, halfHeight);
        
        float[] topUV = computeQuad(width, height,
                0f, halfHeight,
                (float) width, (float) height);

        // Step 1: 渲染下半部分到 lookupFBO0
        TextureFramebuffer lookupFBO0 = context.getOrCreateLookup(0);
        bindTarget(width, height, lookupFBO0);
        
        showFilter.setPositions(bottomUV);
        showFilter.drawWithOptions(inputTexture, null, null, true, false);
        
        finishAndRead(lookupFBO0);
        int bottomTexture = lookupFBO0.getTextureId();

        // Step 2: 渲染上半部分到 lookupFBO1
        TextureFramebuffer lookupFBO1 = context.getOrCreateLookup(1);
        bindTarget(width, height, lookupFBO1);
        
        showFilter.setPositions(topUV);
        showFilter.drawWithOptions(inputTexture, null, null, true, false);
        
        finishAndRead(lookupFBO1);
        int topTexture = lookupFBO1.getTextureId();

        // Step 3: 混合两个结果
        TextureFramebuffer lookupFBO2 = context.getOrCreateLookup(2);
        bindTarget(width, height, lookupFBO2);
        
        blendFilter.render(bottomTexture, topTexture);
        
        finishAndRead(lookupFBO2);

        return lookupFBO2.getTextureId();
    }

    @Override
    public void release() {
        // Each filter is set to null after release, so a second release call skips it.
        super.release();
        if (showFilter != null) {
            showFilter.release();
            showFilter = null;
        }
        if (blendFilter != null) {
            blendFilter.release();
            blendFilter = null;
        }
    }

    /**
     * 计算区域对应的顶点坐标
     */
    public final float[] computeQuad(int fullWidth, int fullHeight,
                                float minX, float minY, float maxX, float maxY) {
        int width = fullWidth;
        int height = fullHeight;
        float imageRatio = width / (float) height;
        float regionRatio = (maxX - minX) / (maxY - minY);

        float scale;
        // This picks the larger of the two fits, so the quad covers the whole region and crops the
        // image. Example: width 1000, height 800 and region 0..1000 by 0..400 give ratios 1.25 and
        // 2.5, so scale = 1000/1000 = 1.
        if (imageRatio > regionRatio) {
            scale = (maxY - minY) / (float) height;
        } else {
            scale = (maxX - minX) / (float) width;
        }

        float cxDiff = width / 2f - (maxX + minX) / 2f;
        float cyDiff = height / 2f - (maxY + minY) / 2f;
        
        // The quad is centered on the region's center, and region y is negated into NDC. In the
        // example cyDiff = 400 - 200 = 200, giving x from -1 to 1 and y from -0.5 to 1.5.
        float x0 = (-width * scale / 2f - cxDiff) / (width / 2f);
        float y0 = (height * scale / 2f + cyDiff) / (height / 2f);
        float x1 = (width * scale / 2f - cxDiff) / (width / 2f);
        float y1 = (-height * scale / 2f + cyDiff) / (height / 2f);

        // Vertices run lower-left, lower-right, upper-left, upper-right in NDC, since y1 lies
        // below y0.
        return new float[]{
                x0, y1,
                x1, y1,
                x0, y0,
                x1, y0
        };
    }
}
