/*
 * Shows a field tree that the opener passes as JSON, remembers the last clicked field node in the
 * page cache, and on OK returns that node's id. The tree JSON is parsed again on each click
 * instead of being kept, so only the chosen id is held between requests.
 */
package kd.mpscmm.msplan.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 单据字段选择：展示打开方传入的字段树（参数 treenodes），确定时把选中节点的字段标识返回给打开方。
 */
public class BillFieldSelectFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener {
    private static final String TREE_VIEW = "treeviewap";
    private static final String BTN_OK = "btnok";
    /**
     * Page cache key for the id of the chosen field node; it is absent when nothing has been
     * clicked, or when the last click was on a non-field node.
     */
    private static final String SELECTED = "selectednode";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getControl(TREE_VIEW);
        treeView.addTreeNodeClickListener(this);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String nodesJson = this.getView().getFormShowParameter().getCustomParam("treenodes");
        // A blank parameter leaves the tree empty.
        if (StringUtils.isNotBlank(nodesJson)) {
            TreeView treeView = this.getControl(TREE_VIEW);
            treeView.addNode(SerializationUtils.fromJsonString(nodesJson, TreeNode.class));
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String nodesJson = this.getView().getFormShowParameter().getCustomParam("treenodes");
        // The clicked node is looked up by id in a fresh parse of the same JSON, which supplies
        // its parent id and children.
        TreeNode node = findNode(SerializationUtils.fromJsonString(nodesJson, TreeNode.class), String.valueOf(e.getNodeId()));
        // 只有字段节点可选：根节点（无上级）与分录节点（有下级）不是字段
        if (node == null || StringUtils.isBlank(node.getParentid()) || node.getChildren() != null && !node.getChildren().isEmpty()) {
            // A click on a non-field node clears the earlier choice, so OK then does nothing
            // instead of returning a field clicked before.
            this.getPageCache().remove(SELECTED);
        } else {
            this.getPageCache().put(SELECTED, node.getId());
        }
    }

    private static TreeNode findNode(TreeNode node, String id) {
        // Depth-first search in which a node is checked before its children; with duplicate ids,
        // the first node in that order is returned.
        if (id.equals(node.getId())) {
            return node;
        }
        TreeNode found = null;
        if (node.getChildren() != null) {
            // Stops as soon as one child's subtree yields the node; null means no node in this
            // subtree has the id.
            for (int i = 0; found == null && i < node.getChildren().size(); i++) {
                found = findNode(node.getChildren().get(i), id);
            }
        }
        return found;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            String selected = this.getPageCache().get(SELECTED);
            // Without a valid choice, OK neither returns data nor closes, so the form stays open.
            if (StringUtils.isNotBlank(selected)) {
                this.getView().returnDataToParent(selected);
                this.getView().close();
            }
        }
    }
}
