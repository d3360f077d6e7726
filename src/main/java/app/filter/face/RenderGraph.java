package app.filter.face;

import app.gl.effect2.GlFilter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * A graph-like renderer that supports chains joining at a single output.
 * Each chain is a LinkedList from a root filter to a terminal node.
 */
public class RenderGraph {
    public final List<LinkedList<GlFilter>> chains = new ArrayList<>(8);  // all rendering chains
    public GlFilter outputNode;                                      // convergence point
    /**
     * The same node as outputNode, for the callers that read it under this name.
     */
    public GlFilter output;
    /**
     * The node the caller feeds the source texture into (setInput); drawing starts at the chains.
     */
    public GlFilter input;
    public LinkedList<GlFilter> currentChain;
    public HashSet<GlFilter> visited = new HashSet<>(10);

    public void release() {
        if (outputNode != null) outputNode.destroy();
        for (LinkedList<GlFilter> chain : chains) {
            for (GlFilter f : chain) f.destroy();
            chain.clear();
        }
        chains.clear();
        visited.clear();
    }

    /**
     * Designate the final node where all chains converge.
     */
    public void setOutputNode(GlFilter node) {
        this.outputNode = node;
        this.output = node;
    }

    public void setOutput(GlFilter node) {
        setOutputNode(node);
    }

    public void setInput(GlFilter node) {
        this.input = node;
    }

    /**
     * from / then / into: the same chains written as "from(a).then(b).into(c, slot)". from
     * starts a chain at a, then appends through slot 0, into appends the node that the chain
     * feeds at the given slot. A chain's tail draws only as the output or as the head of a later
     * chain, so chains are written in the order their results are needed.
     */
    public RenderGraph from(GlFilter filter) {
        return startChain(filter);
    }

    public RenderGraph then(GlFilter filter) {
        return appendNode(filter);
    }

    public RenderGraph into(GlFilter filter, int textureSlot) {
        return appendNodeAt(filter, textureSlot);
    }

    public void render(float time) {
        drawChains(time);
    }

    /**
     * Start a new primary chain from this filter.
     *
     * @return this for fluent chaining
     */
    public RenderGraph startChain(GlFilter filter) {
        LinkedList<GlFilter> chain = new LinkedList<>();
        chains.add(chain);
        chain.add(filter);
        currentChain = chain;
        return this;
    }

    /**
     * Append filter to current chain (tail), connecting from current last node.
     *
     * @return this for fluent chaining
     */
    public RenderGraph appendNode(GlFilter filter) {
        // Requires startChain or startSecondaryChain first, or currentChain is null. The new node
        // reads the previous tail through texture slot 0.
        GlFilter last = currentChain.getLast();
        currentChain.add(filter);
        filter.linkTo(0, last);
        return this;
    }

    /**
     * Append filter using a specific texture slot on the last node.
     *
     * @return this for fluent chaining
     */
    public RenderGraph appendNodeAt(GlFilter filter, int textureSlot) {
        // Same as appendNode, but the previous tail feeds the given texture slot instead of slot
        // 0.
        GlFilter last = currentChain.getLast();
        currentChain.add(filter);
        filter.linkTo(textureSlot, last);
        return this;
    }

    /**
     * outputNode must be set before this is called. Each chain's tail is skipped: the tail is
     * taken to be the shared output node, which is drawn once after every chain. A node that
     * appears in several chains draws once per call. A one-node chain draws nothing from its own
     * list. time is not read.
     */
    public void drawChains(float time) {
        for (LinkedList<GlFilter> chain : chains) {
            // draw every node except the chain's tail, each shared node only once
            for (int i = 0; i < chain.size() - 1; i++) {
                if (!visited.contains(chain.get(i))) {
                    chain.get(i).draw();
                    visited.add(chain.get(i));
                }
            }
        }
        outputNode.draw();
        // visited is cleared so that every node draws again on the next call.
        visited.clear();
    }

    /**
     * Start a new secondary chain.
     *
     * @return this for fluent chaining
     */
    public RenderGraph startSecondaryChain(GlFilter filter) {
        // Behaves exactly like startChain. The new chain becomes the target of later appends.
        LinkedList<GlFilter> chain = new LinkedList<>();
        chains.add(chain);
        chain.add(filter);
        currentChain = chain;
        return this;
    }

    /**
     * Update vertex/texture matrices for all chains.
     */
    public void updateMatrices(float[] vertexMatrix, float[] textureMatrix) {
        for (LinkedList<GlFilter> chain : chains) {
            // As in drawChains, chain tails are skipped and the output node is updated on its own.
            for (int i = 0; i < chain.size() - 1; i++) {
                chain.get(i).setVertexCoords(vertexMatrix, textureMatrix);
            }
        }
        if (outputNode != null) {
            outputNode.setVertexCoords(vertexMatrix, textureMatrix);
        }
    }
}
