package app.media.render.graph;

import app.gl.model.GlTexture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A filter graph over input textures bound by sampler name (setInput binds "inputImageTexture").
 * connect(node, name) feeds the graph's input of that name (else its first input) to node's
 * sampler name, connectNext(node, name) feeds the output of the node last named to it, and
 * addStage(node) names a node without an edge so that the next connectNext starts from it. The node
 * named last is the graph's output. A graph is itself a node of a larger graph, its inputs being the
 * textures fed to it.
 */
public class FilterPipeline extends FilterGroup2 {

    public static class Edge {
        public final FilterGroup2 from;
        public final FilterGroup2 to;
        public final String name;

        public Edge(FilterGroup2 from, FilterGroup2 to, String name) {
            this.from = from;
            this.to = to;
            this.name = name;
        }
    }

    public final List<Edge> edges = new ArrayList<>();
    public final List<FilterGroup2> nodes = new ArrayList<>();
    public List<FilterGroup2> order = new ArrayList<>();
    public FilterGroup2 current;
    public FilterGroup2 outputNode;
    public final Map<String, GlTexture> boundInputs = new LinkedHashMap<>();

    public FilterPipeline(PipelineStage stage) {
        super(stage);
    }

    public FilterPipeline connect(FilterGroup2 node, String name) {
        return addEdge(null, node, name);
    }

    public FilterPipeline connectNext(FilterGroup2 node, String name) {
        return addEdge(current, node, name);
    }

    public FilterPipeline addStage(FilterGroup2 node) {
        addNode(node);
        current = node;
        return this;
    }

    public FilterPipeline addStage(FilterGroup2 node, String name) {
        return connect(node, name);
    }

    public FilterPipeline addSourceStage(FilterGroup2 node, String name) {
        return connectNext(node, name);
    }

    private FilterPipeline addEdge(FilterGroup2 from, FilterGroup2 to, String name) {
        addNode(to);
        edges.add(new Edge(from, to, name));
        current = to;
        outputNode = to;
        return this;
    }

    private void addNode(FilterGroup2 node) {
        if (!nodes.contains(node)) {
            nodes.add(node);
        }
    }

    /**
     * Orders the nodes so that each runs after every node feeding it.
     */
    public FilterPipeline build() {
        List<FilterGroup2> sorted = new ArrayList<>();
        List<FilterGroup2> pending = new ArrayList<>(nodes);
        while (!pending.isEmpty()) {
            FilterGroup2 ready = null;
            for (FilterGroup2 node : pending) {
                boolean inputsDone = true;
                for (Edge edge : edges) {
                    if (edge.to == node && edge.from != null && !sorted.contains(edge.from)) {
                        inputsDone = false;
                        break;
                    }
                }
                if (inputsDone) {
                    ready = node;
                    break;
                }
            }
            if (ready == null) {
                throw new IllegalStateException("filter graph has a cycle");
            }
            sorted.add(ready);
            pending.remove(ready);
        }
        order = sorted;
        return this;
    }

    public void bindTexture(String name, GlTexture texture) {
        boundInputs.put(name, texture);
    }

    public void setInput(GlTexture input) {
        bindTexture("inputImageTexture", input);
    }

    private GlTexture graphInput(String name) {
        GlTexture texture = boundInputs.get(name);
        if (texture == null && !boundInputs.isEmpty()) {
            texture = boundInputs.values().iterator().next();
        }
        return texture;
    }

    /**
     * Runs the graph on the input and returns the output node's texture, which the caller owns,
     * or null for an empty graph. The textures between nodes are released here.
     */
    public GlTexture execute() {
        if (outputNode == null) {
            return null;
        }
        Map<FilterGroup2, GlTexture> outputs = new HashMap<>();
        for (FilterGroup2 node : order) {
            LinkedHashMap<String, GlTexture> inputs = new LinkedHashMap<>();
            for (Edge edge : edges) {
                if (edge.to == node) {
                    inputs.put(edge.name, edge.from == null ? graphInput(edge.name) : outputs.get(edge.from));
                }
            }
            outputs.put(node, node.process(inputs));
        }
        GlTexture result = outputs.remove(outputNode);
        for (GlTexture texture : outputs.values()) {
            texture.release();
        }
        return result;
    }

    @Override
    public GlTexture process(LinkedHashMap<String, GlTexture> inputs) {
        boundInputs.putAll(inputs);
        return execute();
    }

    @Override
    public void release() {
        super.release();
        for (FilterGroup2 node : nodes) {
            node.release();
        }
        nodes.clear();
        edges.clear();
        order.clear();
        boundInputs.clear();
        current = null;
        outputNode = null;
    }
}
