package app.filter2.base;

import app.gl.TextureFramebuffer;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Filters drawn one after another, each into its own framebuffer and each reading the previous
 * one's output; onDraw returns the last output's texture.
 */
public class GroupFilter extends BaseGlFilter {
    public final List<BaseGlFilter> filters = new ArrayList<>();
    public final List<TextureFramebuffer> framebuffers = new ArrayList<>();

    public void addFilter(BaseGlFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
    }

    public List<BaseGlFilter> getFilters() {
        return filters;
    }

    @Override
    public void onInit() {
        for (BaseGlFilter filter : filters) {
            filter.ensureInitialized();
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        for (BaseGlFilter filter : filters) {
            filter.onOutputSizeChanged(width, height);
        }
        while (framebuffers.size() < filters.size()) {
            framebuffers.add(new TextureFramebuffer());
        }
    }

    @Override
    public int onDraw(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        ensureInitialized();
        runPendingOnDraw();
        int input = textureId;
        for (int i = 0; i < filters.size(); i++) {
            if (framebuffers.size() <= i) {
                framebuffers.add(new TextureFramebuffer());
            }
            TextureFramebuffer target = framebuffers.get(i);
            target.setup(outputWidth, outputHeight);
            android.opengl.GLES20.glViewport(0, 0, outputWidth, outputHeight);
            filters.get(i).onDraw(input, vertexBuffer, textureBuffer);
            target.restoreFramebuffer();
            input = target.getTextureId();
        }
        return input;
    }

    @Override
    public void onDestroy() {
        for (BaseGlFilter filter : filters) {
            filter.destroy();
        }
        for (TextureFramebuffer framebuffer : framebuffers) {
            framebuffer.release();
        }
        framebuffers.clear();
    }
}
