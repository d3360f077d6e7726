/*
 * Passes every frame through unchanged while holding an index and a flag that callers set through
 * postToWorker; process reads neither of them.
 */
package app.filter.round;

import app.gl.model.GlTexture;
import app.render.pipeline.RenderContext;
import app.render.pipeline.RenderPass;

public class ParamFilter extends RenderPass {

    public int index = -1;
    public boolean flag;

    public ParamFilter(RenderContext ctx) {
        super(ctx);
    }

    @Override
    public GlTexture process(GlTexture texture, int width, int height) {
        // Returns a retained reference, so the caller owns the result the same way as with filters
        // that create a new texture.
        return texture.retain();
    }

    @Override
    public void setSize(int width, int height, int ratioWidth, int ratioHeight) {
        super.setSize(width, height, ratioWidth, ratioHeight);
    }

    @Override
    public void onRelease() {
        super.onRelease();
    }

    private void setIndex(int index) {
        this.index = index;
    }

    public void setIndexLater(int index) {
        postToWorker(() -> setIndex(index));
    }

    private void updateIndex(int index) {
        this.index = index;
    }

    /**
     * Assigns the same field as setIndexLater, through the same postToWorker path.
     */
    public void updateIndexLater(int index) {
        postToWorker(() -> updateIndex(index));
    }

    private void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setFlagLater(boolean flag) {
        postToWorker(() -> setFlag(flag));
    }

}
