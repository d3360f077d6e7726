/*
 * Pairs a layer's texture holder, whose matrix places the layer, with its mask data.
 */
package relight.layer;

import gl.blur.TextureHolder;

/**
 * 图层类
 */
public class RenderLayer {
    public TextureHolder transform;
    public MaskData mask;

}
