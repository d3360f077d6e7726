/*
 * Abstract render pass that only forwards its render context to RenderPass.
 */
package app.filter.round;

import app.render.pipeline.RenderContext;
import app.render.pipeline.RenderPass;

/**
 * 滤镜
 */
public abstract class BaseFilter extends RenderPass {

    public BaseFilter(RenderContext context) {
        super(context);
    }
}
