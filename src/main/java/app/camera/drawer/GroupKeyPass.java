package app.camera.drawer;

import app.render.pipeline.RenderContext;

/**
 * The camera chain's pass between the face passes and the colour filter; it hands the frame on
 * as it is.
 */
public class GroupKeyPass extends BaseFilter {

    public GroupKeyPass(RenderContext renderContext) {
        super(renderContext);
    }
}
