/*
 * Finds bright spots in a source texture and draws a star sprite at each one. renderStars renders
 * a luminance threshold of the source into a pooled width×height target, reads it back, and scans
 * a 10×10 grid of blocks for each block's brightest pixel. Blocks whose peak stands far enough
 * above their mean, and that lie outside every disabled rect, become points with a per-star
 * brightness. starPass then draws those points into a second pooled target of the output size.
 */
package render.disco.star;

import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.util.Log;

import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import render.disco.star.shader.BlendAddShader;
import render.disco.star.shader.DiscoPointShader;
import render.disco.star.shader.LumThresholdShader;
import render.disco.star.shader.StarShader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

// 黑白阈值 -> 按块取最亮点 -> 绘制十字星
public class DiscoStarPass {
    public final List<StarShader> passes = new ArrayList<>();
    public final LumThresholdShader thresholdPass = new LumThresholdShader();
    public final DiscoPointShader starPass = new DiscoPointShader();
    public final BlendAddShader blendPass = new BlendAddShader();
    public int width = 512;
    public int height = 512;
    public TextureManager targetPool;
    /**
     * Must be set through setStarTexId before renderStars; while it is -1, renderStars logs and
     * returns null.
     */
    public int starTexId = -1;
    public void blend(int src, int src2, int width, int height) {
        blendPass.draw(new int[]{src, src2}, width, height, new float[]{1.0f});
    }

    public float minLum = 0.01f;
    public float maxLum = 0.99f;
    public boolean enabled = false;

    public DiscoStarPass(TextureManager targetPool) {
        passes.add(thresholdPass);
        passes.add(starPass);
        passes.add(blendPass);
        this.targetPool = targetPool;
    }

    public final float lerp(float a, float b, float f) {
        return a + f * (b - a);
    }

    /**
     * Takes x, y in 0..1; y is compared as 1 - pos[1], flipping the bottom-up read-back rows into
     * top-down rect space. A null array blocks nothing.
     */
    public final boolean isInAnyRect(RectF[] rects, float[] pos) {
        if (rects == null) {
            return false;
        }
        for (RectF rect : rects) {
            if (pos[0] >= rect.left && pos[0] <= rect.right && 1.0f - pos[1] >= rect.top && 1.0f - pos[1] <= rect.bottom) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets starTexId so renderStars returns null until a new texture is set.
     */
    public void release() {
        for (int i = 0; i < passes.size(); i++) {
            passes.get(i).release();
        }
        int[] textures = new int[] {starTexId};
        GLES20.glDeleteTextures(1, textures, 0);
        starTexId = -1;
    }

    public boolean flipped = false;
    /**
     * starParams holds threshold position, snap strength, star size and angle. The result holds
     * only the stars over transparent black.
     */
    public GlTexture renderStars(int srcTexId, int dstWidth, int dstHeight,
                                float[] starParams,
                                RectF[] disabledRects) {
        if (starTexId == -1) {
            Log.e("DiscoStarPass", "draw: starTexId=-1");
            return null;
        }
        float snapThreshold = starParams[0];
        // For example, snap 0.25 gives sqrt 0.5, realSnap 0.7 and thresholdNum 0.3; snap inputs in
        // 0..1 keep thresholdNum within 0.1..0.5, and negative inputs clamp to 0.
        float realSnap = lerp(0.5f, 0.9f, (float) Math.sqrt(Math.max(0.0f, starParams[1])));
        float starSize = lerp(0.0f, 0.5f, starParams[2]);
        float angle = starParams[3];
        float thresholdNum = 1.0F - realSnap;
        int tempWidth = width;
        int tempHeight = height;
        GlTexture tempTarget = targetPool.obtain(tempWidth, tempHeight);
        targetPool.bind(tempTarget);
        thresholdPass.draw(new int[]{srcTexId}, tempWidth, tempHeight, new float[]{lerp(minLum, maxLum, snapThreshold)});
        // The read-back must happen before unbind, while tempTarget is the current framebuffer; GL
        // fills rows from the bottom, so row 0 is the image's bottom row.
        ByteBuffer outBuffer = ByteBuffer.allocateDirect(tempWidth * tempHeight * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, tempWidth, tempHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, outBuffer);

        targetPool.unbind();
        int yCountX = 10;
        int xCountY = 10;
        // 我们是输出黑白阈值，取的渲染结果的亮度值
        int xBlocks = tempWidth / yCountX;
        int yBlocks = xBlocks;
        byte[] buffer = new byte[outBuffer.capacity()];
        outBuffer.get(buffer);

        List<float[]> coordinates = new ArrayList<>();
        List<Float> addedBrightnessValues = new ArrayList<>();
        for (int x = 0; x < xCountY; x++) {
            for (int y = 0; y < yCountX; y++) {
                Rect block = new Rect(x * xBlocks, y * yBlocks, (x + 1) * xBlocks, (y + 1) * yBlocks);
                float maxLumOfBlock = Float.MIN_VALUE;
                float minLumOfBlock = Float.MAX_VALUE;
                float blockLumAvg = 0f;
                float[] maxLumCoordinatesOfBlock = new float[]{-1f, -1f};
                for (int by = block.top; by < block.bottom; by++) {
                    for (int bx = block.left; bx < block.right; bx++) {
                        int i = (by * tempWidth + bx) * 4;
                        int r = buffer[i] & 0xFF;
                        int g = buffer[i + 1] & 0xFF;
                        int b = buffer[i + 2] & 0xFF;
                        // Rec. 709 weights sum to 1, which keeps lum within 0..1.
                        float lum = r * 0.2125f / 255f + g * 0.7154f / 255f + b * 0.0721f / 255f;
                        blockLumAvg += lum;
                        if (lum > maxLumOfBlock) {
                            maxLumCoordinatesOfBlock[0] = bx;
                            maxLumCoordinatesOfBlock[1] = by;
                            maxLumOfBlock = lum;
                        }

                        minLumOfBlock = Math.min(lum, minLumOfBlock);
                    }
                }
                blockLumAvg /= block.width() * block.height();

                int countLumInBlockGreaterThenAvg = 0;
                for (int by = block.top; by < block.bottom; by++) {
                    for (int bx = block.left; bx < block.right; bx++) {
                        int i = (by * tempWidth + bx) * 4;
                        if ((buffer[i] & 0xFF) * 0.2125f / 255f + (buffer[i + 1] & 0xFF) * 0.7154f / 255f + (buffer[i + 2] & 0xFF) * 0.0721f / 255f >= blockLumAvg) {
                            countLumInBlockGreaterThenAvg++;
                        }
                    }
                }
                float areaRate = (countLumInBlockGreaterThenAvg / (float) (block.width() * block.height())) * 1.45f;
                // For example, a peak of 1.0 and a mean of 0.2 differ by 0.8, which passes a
                // thresholdNum of 0.3.
                if (maxLumOfBlock - blockLumAvg > thresholdNum) {
                    float[] normalizeUv = new float[]{maxLumCoordinatesOfBlock[0] / tempWidth, maxLumCoordinatesOfBlock[1] / tempHeight};

                    if (isInAnyRect(disabledRects, normalizeUv)) {
                        continue;
                    }

                    coordinates.add(maxLumCoordinatesOfBlock.clone());
                    // Wide bright areas dim the star: areaRate 0.29 (20% of pixels above the mean
                    // × 1.45) gives a factor of 1 - 0.0841 and a brightness of about 1.42, while
                    // about 69% or more gives a brightness of 0.05.
                    float areaRateFactor = 1f - (float) Math.min(Math.pow(areaRate, 2.0), 1.0);
                    float brightnessScale = 1.5f;
                    float baseColor = 0.05f;
                    float finalBrightness = baseColor + brightnessScale * areaRateFactor;
                    addedBrightnessValues.add(finalBrightness);
                }
            }
        }
        if (!coordinates.isEmpty()) {
            float[] newStarPositions = new float[coordinates.size() * 2];
            for (int i = 0; i < coordinates.size(); i++) {
                // 像素坐标转换到 [-1, 1]
                newStarPositions[i * 2] = (coordinates.get(i)[0] / tempWidth) * 2f + -1f;
                newStarPositions[(i * 2) + 1] = ((coordinates.get(i)[1] / tempHeight) * 2f + -1f);
            }
            float[] valuesFloatArray = new float[addedBrightnessValues.size()];
            for (int i = 0; i < addedBrightnessValues.size(); i++) {
                valuesFloatArray[i] = addedBrightnessValues.get(i);
            }
            starPass.setPositions(newStarPositions);
            starPass.setBrightnessValues(valuesFloatArray);
        } else {
            // A single float gives 1 / 2 = 0 points, so the star draw only clears its target.
            starPass.setPositions(new float[]{0f});
            starPass.setBrightnessValues(new float[]{0f});
        }

        GlTexture targetBlendTarget = targetPool.obtain(dstWidth, dstHeight);
        targetPool.bind(targetBlendTarget);

        starPass.draw(new int[]{starTexId, tempTarget.getTextureId(), srcTexId}, dstWidth, dstHeight, new float[]{starSize, angle});
        targetPool.unbind();
        // Recycled only after the star draw, because that draw samples its texture on unit 1.
        tempTarget.recycle();
        return targetBlendTarget;

    }

    /**
     * Narrows the threshold range to 0.1..0.5; the star texture is kept.
     */
    public void resetParams() {
        minLum = 0.1f;
        maxLum = 0.5f;
        enabled = false;

    }

    public void setStarTexId(int id) {
        this.starTexId = id;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

}
