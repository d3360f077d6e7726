/*
 * Keeps one WatermarkRenderer per key for the current program, plus a pool of idle renderers to
 * reuse. Changing the program through setProgram sends every active renderer back to the pool,
 * getRenderer then hands out pooled ones, and clear releases them all.
 */
package app.watermark.text;

import android.text.TextUtils;

import app.effect.text.render.TextRendererFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WatermarkCache {

    public final Map<String, WatermarkRenderer> renderers = new HashMap<>();
    public final List<WatermarkRenderer> pool = new ArrayList<>();

    public final TextRendererFactory rendererFactory = TextRendererFactory.getInstance();

    public String currentProgram;

    public WatermarkRenderer getRenderer(String program, int type) {
        // A cached renderer is returned as it is; the type argument is used only when a new
        // renderer is taken from the pool.
        if (renderers.containsKey(program)) {
            return renderers.get(program);
        }

        WatermarkRenderer renderer = obtainFromPool();
        renderer.setTextRenderer(rendererFactory.getRenderer(type));
        renderers.put(program, renderer);
        return renderer;
    }

    public final WatermarkRenderer obtainFromPool() {
        // An empty pool gets one fresh renderer, so the removal below always finds an element.
        if (pool.size() == 0) {
            WatermarkRenderer renderer = new WatermarkRenderer();
            pool.add(renderer);
        }

        WatermarkRenderer renderer = pool.get(0);
        pool.remove(0);
        return renderer;
    }

    public final void recycle(WatermarkRenderer renderer) {
        renderer.clearProgram();
        // The size check runs before adding, so the pool can hold up to six renderers; any beyond
        // that are released.
        if (pool.size() <= 5) {
            pool.add(renderer);
        }else {
            renderer.release();
        }
    }

    public void clear() {
        for (WatermarkRenderer renderer : renderers.values()) {
            renderer.release();
        }
        renderers.clear();

        for (WatermarkRenderer renderer : pool) {
            renderer.release();
        }
        pool.clear();
        currentProgram = null;
    }

    public void setProgram(String program) {
        if (TextUtils.equals(currentProgram, program)) {
            return;
        }

        for (WatermarkRenderer renderer : renderers.values()) {
            recycle(renderer);
        }
        renderers.clear();

        currentProgram = program;
    }
}
