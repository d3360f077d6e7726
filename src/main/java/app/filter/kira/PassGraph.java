/*
 * Builds a render graph as ordered lists of passes. Each append wires the current list's tail into
 * a texture slot of the new pass at once. evaluate later renders the lists in the order they were
 * begun, each pass once per frame, and ends with the output pass. A list must be begun only after
 * every list that feeds its first pass, since that pass is rendered as part of the later list.
 */
package app.filter.kira;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class PassGraph {
    public List<RenderFilter> allNodes;
    public RenderFilter outputNode;
    public LinkedList<RenderFilter> currentBranch;
    public List<LinkedList<RenderFilter>> branches;
    public HashSet<RenderFilter> visited;

    public PassGraph() {
        allNodes = new ArrayList<>();
        branches = new ArrayList<>();
        visited = new HashSet<>();
    }

    public PassGraph beginBranch(RenderFilter start) {
        LinkedList<RenderFilter> branch = new LinkedList<>();
        branches.add(branch);
        branch.add(start);
        currentBranch = branch;
        return this;
    }

    public void release() {
        if (outputNode != null) outputNode.release();
        if (branches == null) return;
        for (LinkedList<RenderFilter> branch : branches) {
            for (RenderFilter node : branch) {
                node.release();
            }
            branch.clear();
        }
        branches.clear();
    }


    public void setOutput(RenderFilter node) {
        RenderFilter previous = currentBranch.getLast();
        outputNode = node;
        outputNode.setTexture(0, previous);
    }

    /**
     * If no list was begun or the current list is empty, the exception is printed and the node is
     * neither added nor wired.
     */
    public PassGraph append(RenderFilter node) {
        RenderFilter previous = null;
        try {
            previous = currentBranch.getLast();
        } catch (Exception e) {
            e.printStackTrace();
            return this;
        }
        currentBranch.add(node);
        node.setTexture(0, previous);
        return this;
    }

    public PassGraph appendAt(RenderFilter node, int slot) {
        RenderFilter previous = null;
        try {
            previous = currentBranch.getLast();
        } catch (Exception e) {
            e.printStackTrace();
            return this;
        }
        currentBranch.add(node);
        node.setTexture(slot, previous);
        return this;
    }

    public int evaluate(float brightness) {
        for (LinkedList<RenderFilter> branch : branches) {
            // Each list's last pass is skipped, since it is either the first pass of a later list
            // or the output. The visited set stops passes shared by several lists, such as a
            // common start, from rendering twice.
            for (int i = 0; i < branch.size() - 1; i++) {
                if (visited.contains(branch.get(i))) continue;
                branch.get(i).setTime(brightness);
                branch.get(i).render();
                visited.add(branch.get(i));
            }
        }
        visited.clear();
        outputNode.setTime(brightness);
        return outputNode.render();
    }

    public PassGraph beginChain(RenderFilter start) {
        LinkedList<RenderFilter> branch = new LinkedList<>();
        branches.add(branch);
        branch.add(start);
        currentBranch = branch;
        return this;
    }
}
