package app.camera.drawer;

import app.render.pipeline.RenderContext;

/**
 * A pass of the camera chain that hands the frame on as it is; the effect pass's peak layers
 * ({@link EffectPass.ChainedPass}) draw through it.
 */
public class BaseChainPass extends BaseFilter {

    public BaseChainPass(RenderContext renderContext) {
        super(renderContext);
    }
}
