package app.camera.drawer;

import app.render.pipeline.RenderContext;

/**
 * The pass the camera chain adds when logging is on; it hands the frame on as it is.
 */
public class DebugPass extends BaseFilter {

    public DebugPass(RenderContext renderContext) {
        super(renderContext);
    }
}
