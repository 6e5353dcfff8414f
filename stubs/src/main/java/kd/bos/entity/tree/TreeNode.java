package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the platform's tree node: written from the project's calls only. */
public class TreeNode implements java.io.Serializable {
    private String parentid;
    private String id;
    private String text;
    private boolean isOpened;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /** Adds to the list this node and its descendants, down to maxLevel levels, whose text contains the given text. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> list, String searchText, int maxLevel) {
        if (text != null && searchText != null && text.contains(searchText)) {
            list.add(this);
        }
        if (children != null && maxLevel > 1) {
            for (TreeNode c : children) {
                c.getTreeNodeListByText(list, searchText, maxLevel - 1);
            }
        }
        return list;
    }

    @Override
    public String toString() {
        return text + (children == null ? "" : " " + children);
    }

    private boolean leaf;

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }
}
