package app.media.render.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The effect presets wire their passes as a graph (connect, connectNext, addStage): each node must
 * run after the nodes feeding it, and only the output node's texture may outlive the run.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterPipelineTest {

    @Test
    public void nodesRunAfterTheirInputsAndIntermediatesAreReleased() {
        List<String> calls = new ArrayList<>();
        Stage stage = new Stage();
        FilterPipeline pipeline = new FilterPipeline(stage);
        FilterGroup2 blur = new FilterGroup2(stage, new Recorder("blur", calls));
        FilterGroup2 sharpen = new FilterGroup2(stage, new Recorder("sharpen", calls));
        FilterGroup2 mix = new FilterGroup2(stage, new Recorder("mix", calls));
        // mix is named before blur, as SharpenGroup names its sharpen pass first
        pipeline.connect(mix, "inputImageTexture")
                .connect(blur, "inputImageTexture")
                .connectNext(sharpen, "inputImageTexture")
                .connectNext(mix, "inputImageTexture2")
                .build();

        GlTexture input = GlTexture.wrap(99, 16, 16);
        pipeline.setInput(input);
        GlTexture output = pipeline.execute();

        // without a GL driver every sampler has location 0, so a node sees its last-bound input
        int blurOut = stage.made.get(0).getId();
        int sharpenOut = stage.made.get(1).getId();
        assertEquals(List.of("blur:99", "sharpen:" + blurOut, "mix:" + sharpenOut), calls);
        assertSame(stage.made.get(2), output);
        assertEquals(1, output.getRefCount());
        assertEquals("blur's output went back to the pool", 0, stage.made.get(0).getRefCount());
        assertEquals(0, stage.made.get(1).getRefCount());
        assertEquals("the caller's input is untouched", 99, input.getId());
    }

    @Test
    public void subGraphIsANodeFedByItsParent() {
        List<String> calls = new ArrayList<>();
        Stage stage = new Stage();
        FilterPipeline inner = new FilterPipeline(stage);
        inner.connect(new FilterGroup2(stage, new Recorder("inner", calls)), "inputImageTexture").build();
        FilterPipeline outer = new FilterPipeline(stage);
        outer.connect(new FilterGroup2(stage, new Recorder("first", calls)), "inputImageTexture")
                .connectNext(inner, "inputImageTexture")
                .build();
        outer.setInput(GlTexture.wrap(5, 16, 16));

        GlTexture output = outer.execute();

        assertEquals(List.of("first:5", "inner:" + stage.made.get(0).getId()), calls);
        assertSame(stage.made.get(1), output);
        assertEquals(0, stage.made.get(0).getRefCount());
    }

    /** Draws into pool textures, as the effect renderer's frame slot does. */
    static class Stage implements PipelineStage {
        final TextureManager pool = new TextureManager();
        final List<GlTexture> made = new ArrayList<>();

        @Override
        public int getWidth() {
            return 16;
        }

        @Override
        public int getHeight() {
            return 16;
        }

        @Override
        public GlTexture acquire(int width, int height) {
            GlTexture texture = pool.createTextureSized(width, height);
            pool.bindOutput(texture);
            made.add(texture);
            return texture;
        }

        @Override
        public void release() {
            pool.unbindFramebuffer();
        }
    }

    static class Recorder implements FrameCallback {
        final String name;
        final List<String> calls;

        Recorder(String name, List<String> calls) {
            this.name = name;
            this.calls = calls;
        }

        @Override
        public void render(Map<Integer, GlTexture> inputs, int width, int height) {
            for (GlTexture input : inputs.values()) {
                calls.add(name + ":" + input.getId());
            }
        }

        @Override
        public int getProgramId() {
            return 1;
        }

        @Override
        public void release() {
        }
    }
}
