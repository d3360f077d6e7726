package app.filter.face;

import android.content.Context;

import app.gl.effect2.Bounds;

/**
 * Holds a {@link RenderGraph} and releases it.
 */
public class FilterChainHolder {
    public RenderGraph chain;

    /**
     * Starts with an empty graph; context and bounds are not read here.
     */
    public FilterChainHolder(Context context, Bounds bounds) {
        chain = new RenderGraph();
    }

    public void release() {
        chain.release();
    }
}
