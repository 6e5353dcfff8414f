package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.stub.Client;

/**
 * Stand-in for the platform's tree control: written from the project's calls only. It holds the
 * client's nodes, the focused node and the expanded ones. A user's node click moves the focus and
 * fires treeNodeClick; a click asked for by a plug-in comes back after the current event.
 */
public class TreeView extends Control {
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final List<TreeNode> roots = new ArrayList<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private final TreeState treeState = new TreeState();
    private boolean multi = true;

    public static class TreeState {
        private String focusNodeId;

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    /** Adds the node (with its children) under its parent, or as a root. */
    public void addNode(TreeNode node) {
        TreeNode parent = node.getParentid() == null ? null : find(roots, node.getParentid());
        if (parent == null) {
            roots.add(node);
        } else {
            parent.addChild(node);
        }
    }

    public void deleteAllNodes() {
        roots.clear();
        expanded.clear();
        treeState.focusNodeId = null;
    }

    public void deleteNode(String id) {
        remove(roots, id);
        if (id.equals(treeState.focusNodeId)) {
            treeState.focusNodeId = null;
        }
    }

    /** Replaces the client's node of the same id. */
    public void updateNode(TreeNode node) {
        TreeNode old = find(roots, node.getId());
        if (old != null) {
            old.setText(node.getText());
            old.setLeaf(node.isLeaf());
            old.setChildren(node.getChildren());
        }
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node.getId();
    }

    /** Scrolls the node into view: its ancestors are expanded. */
    public void showNode(String id) {
        List<String> path = new ArrayList<>();
        if (path(roots, id, path)) {
            expanded.addAll(path);
        }
    }

    public void expand(String id) {
        expanded.add(id);
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    /** A plug-in clicks a node: the click comes back from the client after the current event. */
    public void treeNodeClick(String parentId, String nodeId) {
        treeState.focusNodeId = nodeId;
        Client.later(() -> fire(parentId, nodeId));
    }

    /** The user clicks a node. */
    public void click(String nodeId) {
        List<String> path = new ArrayList<>();
        if (!path(roots, nodeId, path)) {
            throw new IllegalArgumentException("tree " + key + " has no node " + nodeId);
        }
        treeState.focusNodeId = nodeId;
        fire(path.isEmpty() ? null : path.get(path.size() - 1), nodeId);
    }

    private void fire(String parentId, String nodeId) {
        for (TreeNodeClickListener l : new ArrayList<>(treeNodeClickListeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    private static TreeNode find(List<TreeNode> nodes, String id) {
        for (TreeNode n : nodes == null ? new ArrayList<TreeNode>() : nodes) {
            TreeNode hit = id.equals(n.getId()) ? n : find(n.getChildren(), id);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    private static boolean remove(List<TreeNode> nodes, String id) {
        return nodes != null && (nodes.removeIf(n -> id.equals(n.getId())) || nodes.stream().anyMatch(n -> remove(n.getChildren(), id)));
    }

    /** Fills path with the ids of the node's ancestors; false when the node is not in the tree. */
    private static boolean path(List<TreeNode> nodes, String id, List<String> path) {
        for (TreeNode n : nodes == null ? new ArrayList<TreeNode>() : nodes) {
            if (id.equals(n.getId())) {
                return true;
            }
            path.add(n.getId());
            if (path(n.getChildren(), id, path)) {
                return true;
            }
            path.remove(path.size() - 1);
        }
        return false;
    }

    /** The nodes as the user sees them, one a line; the focused node is marked with "*". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        print(sb, roots, "    ");
        return sb.toString();
    }

    private void print(StringBuilder sb, List<TreeNode> nodes, String indent) {
        for (TreeNode n : nodes == null ? new ArrayList<TreeNode>() : nodes) {
            sb.append(indent).append(n.getId()).append(' ').append(n.getText()).append(n.getId().equals(treeState.focusNodeId) ? " *" : "").append('\n');
            print(sb, n.getChildren(), indent + "  ");
        }
    }
}
