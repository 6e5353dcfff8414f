package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Client;

/**
 * Stand-in for the platform's tree control: it holds the nodes a plug-in added and shows them; a
 * node click asked by a plug-in comes back as the click event after the current event has returned.
 */
public class TreeView extends Control {
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private boolean multi = true;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void deleteAllNodes() {
        nodes.clear();
        treeState.focusNodeId = null;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isMulti() {
        return multi;
    }

    public void treeNodeClick(String parentId, String nodeId) {
        Client.later(() -> nodeClicked(parentId, nodeId));
    }

    /** A click on a node, by the user or sent back by the client. */
    public void nodeClicked(String parentId, String nodeId) {
        treeState.focusNodeId = nodeId;
        Client.say((FormView) view, "tree " + key, "node " + nodeId + " selected of " + nodes);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    public void showNode(String nodeId) {
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node.getId();
        Client.say((FormView) view, "tree " + key, "focus " + node.getId() + " " + node.getText());
    }

    private final TreeState treeState = new TreeState();
    private final java.util.Set<String> expanded = new java.util.LinkedHashSet<>();

    /** The client's tree state: the focused node. */
    public static class TreeState {
        private String focusNodeId;

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void deleteNode(String id) {
        remove(nodes, id);
        if (id.equals(treeState.focusNodeId)) {
            treeState.focusNodeId = null;
        }
    }

    /** Replaces the client's node of the same id. */
    public void updateNode(TreeNode node) {
        TreeNode old = find(nodes, node.getId());
        if (old != null) {
            old.setText(node.getText());
            old.setLeaf(node.isLeaf());
            old.setChildren(node.getChildren());
        }
    }

    public void expand(String id) {
        expanded.add(id);
    }

    private static TreeNode find(List<TreeNode> list, String id) {
        for (TreeNode n : list == null ? new ArrayList<TreeNode>() : list) {
            TreeNode hit = id.equals(n.getId()) ? n : find(n.getChildren(), id);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    private static boolean remove(List<TreeNode> list, String id) {
        return list != null && (list.removeIf(n -> id.equals(n.getId())) || list.stream().anyMatch(n -> remove(n.getChildren(), id)));
    }

    /** The nodes as the user sees them, one a line; the focused node is marked with "*". */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        print(sb, nodes, "    ");
        return sb.toString();
    }

    private void print(StringBuilder sb, List<TreeNode> list, String indent) {
        for (TreeNode n : list == null ? new ArrayList<TreeNode>() : list) {
            sb.append(indent).append(n.getId()).append(' ').append(n.getText()).append(n.getId().equals(treeState.focusNodeId) ? " *" : "").append('\n');
            print(sb, n.getChildren(), indent + "  ");
        }
    }
}
