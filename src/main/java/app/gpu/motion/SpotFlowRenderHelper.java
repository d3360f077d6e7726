/*
 * Builds a three-band composition of one input frame in a newly obtained pool texture. render
 * splits the height into top, centre and bottom bands and computes a clip-space rectangle and a
 * texture crop for each. It draws the input three times through the pipeline's shared ShowFilter,
 * and only the centre crop moves with value. The order is obtainFrame (binds the output), the
 * three draws, then releaseFrames (unbinds it).
 */
package app.gpu.motion;

import app.effect.pipeline.EffectPipeline;
import app.filter2.ShowFilter;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

public class SpotFlowRenderHelper {

    public EffectPipeline pipeline;
    public TextureManager framePool;

    public SpotFlowRenderHelper(EffectPipeline pipeline, TextureManager framePool){
        this.pipeline = pipeline;
        this.framePool = framePool;
    }

    public final GlTexture obtainFrame(int width, int height) {
        GlTexture texture = framePool.createTextureSized(width, height);
        framePool.bindOutput(texture);
        return texture;
    }

    public GlTexture render(GlTexture inputTexture, float value, int width, int height){
        //top
        float topHeight = height * 0.215f;
        // For height 1000 the top is 215 and the band height is 535, so the centre spans 215 to
        // 750 and the lower band 750 to 1285. The upper rectangle starts at -320, above the frame.
        float bottomHeight = 0.75f * height - topHeight;
        float[] texCoordTop = computeFrameCoords(width, height, 0, topHeight-bottomHeight, width, topHeight, 0);

        float centerHeight = topHeight + bottomHeight;
        // value 0 to 1 maps to a shift of -1 to 1, with 0.5 giving no shift.
        float[] texCoordCenter = computeFrameCoords(width, height, 0, topHeight, width, centerHeight, (value-0.5f)*2);

        float[] texCoordBottom = computeFrameCoords(width, height, 0, centerHeight, width, topHeight+2*bottomHeight, 0);

        float[] vertexTop = computeVertexCoords(width, height, 0, topHeight-bottomHeight, width, topHeight);
        float[] vertexCenter = computeVertexCoords(width, height, 0, topHeight, width, centerHeight);
        float[] vertexBottom = computeVertexCoords(width, height, 0, centerHeight, width, topHeight+2*bottomHeight);

        ShowFilter showFilter = pipeline.getShowFilter();

        // The output is bound as the render target before any draw, so all three bands land in it.
        GlTexture outputTexture = obtainFrame(width, height);

        //Top
        showFilter.setPositions(vertexTop);
        showFilter.setTexCoords(texCoordTop);
        showFilter.drawWithOptions(inputTexture.getTextureId(), null, null, true, false);
        //Center
        showFilter.setPositions(vertexCenter);
        showFilter.setTexCoords(texCoordCenter);
        showFilter.drawWithOptions(inputTexture.getTextureId(), null, null, false,  false);
        //Bottom
        showFilter.setPositions(vertexBottom);
        showFilter.setTexCoords(texCoordBottom);
        showFilter.drawWithOptions(inputTexture.getTextureId(), null, null, false,  false);


        // Only the framebuffer binding is undone here, and outputTexture is handed to the caller.
        releaseFrames();

        return outputTexture;
    }

    public final void releaseFrames() {
        framePool.unbindFramebuffer();
    }

    /**
     * Returns four (s,t) pairs for a crop the size of the rectangle, centred in the image. Only
     * the rectangle's size is used, not x1 or y1, and value slides the crop across the spare
     * scaled space.
     */
    public final float[] computeFrameCoords(int imgWidth, int imgHeight, float x1, float y1, float x2, float y2, float value)
    {
        float width = (float) imgWidth;
        float height = (float) imgHeight;
        float pixelWidth = x2 - x1;
        float pixelHeight = y2 - y1;
        float scale;

        // If the image is wider relative to the rectangle, heights are matched; otherwise widths
        // are matched.
        if (width / height > pixelWidth * 1f / pixelHeight) {
            scale = pixelHeight / height;
        } else {
            scale = pixelWidth / width;
        }

        float dx = width * scale;
        float dy = height * scale;

        float tx1 = width/2  - pixelWidth/2;
        float ty1 = height/2  + pixelHeight/2;
        float tx2 =  width/2  + pixelWidth/2;
        float ty2 =  height/2  - pixelHeight/2;

        // For a 1000x1000 image and a 1000x535 rectangle, t spans 0.2325 to 0.7675. value 1 moves
        // it to 0 to 0.535.
        if (dy > pixelHeight) {
            float gap = (dy - pixelHeight) / 2.0f;
            ty1 -= value*gap;
            ty2 -= value*gap;
        }

        if (dx > pixelWidth) {
            float gap = (dx - dy) / 2.0f;
            tx1 -= value*gap;
            tx2 -= value*gap;
        }

        // Dividing by the scaled size normalises the edges to texture coordinates.
        float _x1 = tx1/dx;
        float _x2 = tx2/dx;
        float _y1 = ty1/dy;
        float _y2 = ty2/dy;

        // The lower two corners come first, then the upper two, in the same order as
        // computeVertexCoords, so each vertex pairs with its coordinate.
        return new float[]{_x1, _y2,
                _x2, _y2,
                _x1, _y1,
                _x2, _y1};
    }


    /**
     * Converts a pixel rectangle to clip space with y flipped, so pixel row 0 is clip y 1. y 750
     * of 1000 gives -0.5.
     */
    public final float[] computeVertexCoords(float imgWidth, float imgHeight, float x1, float y1, float x2, float y2)
    {
        float width = imgWidth;
        float height = imgHeight;

        float _x1 = ((x1*2.0f)/width)-1.0f;
        float _x2 = ((x2*2.0f)/width)-1.0f;
        float _y1 = 1f-((y1*2.0f)/height);
        float _y2 = 1f-((y2*2.0f)/height);

        return new float[]{_x1, _y2,
                _x2, _y2,
                _x1, _y1,
                _x2, _y1};
    }

}
