package app.media.render.graph;

import android.opengl.GLES20;

import app.gl.model.GlTexture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of a filter graph: it draws its callbacks, in order, into one new texture of the stage's
 * size, with its inputs bound to the sampler uniforms named when the graph was connected.
 */
public class FilterGroup2 {
    public final PipelineStage stage;
    public final List<FrameCallback> callbacks = new ArrayList<>();

    public FilterGroup2(PipelineStage stage) {
        this.stage = stage;
    }

    public FilterGroup2(PipelineStage stage, FrameCallback callback) {
        this(stage);
        addCallback(callback);
    }

    public void addCallback(FrameCallback callback) {
        callbacks.add(callback);
    }

    /**
     * Draws the node from inputs (sampler name to texture) into a new texture, which the caller
     * owns; the inputs stay the caller's.
     */
    public GlTexture process(LinkedHashMap<String, GlTexture> inputs) {
        int width = stage.getWidth();
        int height = stage.getHeight();
        GlTexture output = stage.acquire(width, height);
        GLES20.glViewport(0, 0, width, height);
        for (FrameCallback callback : callbacks) {
            if (!callback.isValid()) {
                continue;
            }
            int program = callback.getProgramId();
            GLES20.glUseProgram(program);
            Map<Integer, GlTexture> byLocation = new HashMap<>();
            int unit = 0;
            for (Map.Entry<String, GlTexture> entry : inputs.entrySet()) {
                int location = GLES20.glGetUniformLocation(program, entry.getKey());
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, entry.getValue().getId());
                GLES20.glUniform1i(location, unit);
                byLocation.put(location, entry.getValue());
                unit++;
            }
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            callback.render(byLocation, width, height);
        }
        stage.release();
        return output;
    }

    public void release() {
        for (FrameCallback callback : callbacks) {
            callback.release();
        }
        callbacks.clear();
    }
}
