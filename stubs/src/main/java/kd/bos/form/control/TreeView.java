package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Client;

/** Stand-in for the platform's tree control: the nodes added are shown to the user; a node click fires treeNodeClick. */
public class TreeView extends Control {
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public void addNode(TreeNode root) {
        StringBuilder sb = new StringBuilder();
        print(root, "", sb);
        Client.say((FormView) view, "tree " + key, "\n" + sb.toString().replaceAll("\n$", ""));
    }

    private static void print(TreeNode node, String indent, StringBuilder sb) {
        sb.append(indent).append(node.getId()).append(' ').append(node.getText()).append('\n');
        if (node.getChildren() != null) {
            node.getChildren().forEach(c -> print(c, indent + "  ", sb));
        }
    }

    /** A plug-in clicks a node: the client sends the click after the current event has returned. */
    public void treeNodeClick(String parentId, String nodeId) {
        Client.later(() -> clickNode(parentId, nodeId));
    }

    /** A user's click on a node. */
    public void clickNode(String parentId, String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(listeners)) {
            l.treeNodeClick(e);
        }
    }
}
