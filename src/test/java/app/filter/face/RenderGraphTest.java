package app.filter.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.gl.effect2.GlFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The face beauty graph (BeautyFilterGroup) is wired with from/then/into and drawn once per frame:
 * each node draws once, after the nodes that feed it, and the output last.
 */
@RunWith(RobolectricTestRunner.class)
public class RenderGraphTest {
    static final List<String> drawn = new ArrayList<>();

    static class Node extends GlFilter {
        final String name;

        Node(String name) {
            super(2);
            this.name = name;
        }

        @Override
        public void draw() {
            drawn.add(name);
        }
    }

    @Test
    public void chainsDrawEachNodeOnceInOrderAndLinkSlots() {
        drawn.clear();
        Node a = new Node("a"), b = new Node("b"), c = new Node("c"), d = new Node("d");
        RenderGraph graph = new RenderGraph();
        graph.from(a).then(b).into(c, 1);
        graph.from(a).into(c, 0);
        graph.from(c).into(d, 0);
        graph.setInput(a);
        graph.setOutput(d);

        assertSame(d, graph.output);
        assertSame(d, graph.outputNode);
        assertEquals(Integer.valueOf(0), a.downstreamTargets.get(b));
        assertEquals(Integer.valueOf(0), a.downstreamTargets.get(c));
        assertEquals(Integer.valueOf(1), b.downstreamTargets.get(c));
        assertEquals(Integer.valueOf(0), c.downstreamTargets.get(d));

        graph.render(0f);
        assertEquals(Arrays.asList("a", "b", "c", "d"), drawn);
        // the next frame draws everything again
        graph.render(0f);
        assertEquals(8, drawn.size());
    }

    @Test
    public void onResultGetsTheOutputTexture() {
        GlFilter out = new GlFilter(1);
        final int[] got = {-2};
        out.onResult(id -> got[0] = id);
        out.onFinishListener.onFinish(7);
        assertEquals(7, got[0]);
    }
}
