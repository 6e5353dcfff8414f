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
        Client.say((FormView) view, "tree " + key, "node " + nodeId + " selected of " + nodes);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    public void showNode(String nodeId) {
    }

    public void focusNode(TreeNode node) {
        Client.say((FormView) view, "tree " + key, "focus " + node.getId() + " " + node.getText());
    }
}
