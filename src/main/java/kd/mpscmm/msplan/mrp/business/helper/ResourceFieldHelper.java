/*
 * Feeds the formula editor with a field tree rooted at the entity and an XML list of function ids.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.List;

import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.tree.TreeNode;

/**
 * 公式编辑用的字段树与函数列表
 */
public class ResourceFieldHelper {

    /** The entity's fields for the formula editor, under one root node. */
    public static TreeNode buildCalTreeNodes(BillTreeBuildParameter parameter) {
        String entity = parameter.getMainType().getName();
        TreeNode root = new TreeNode("", entity, parameter.getMainType().getDisplayName().toString());
        List<TreeNode> nodes = BillFieldEntityHelper.buildFldCalTreeNodes(parameter);
        // Every node from buildFldCalTreeNodes, entry fields included, is attached directly under
        // the root.
        nodes.forEach(root::addChild);
        return root;
    }

    /** The functions the formula editor offers, as its XML list. */
    public static String getFuncsXML(String[] names) {
        StringBuilder xml = new StringBuilder("<FunctionTypes>");
        for (String name : names) {
            // Names go in as given, so {"SUM"} gives
            // <FunctionTypes><FunctionType><Id>SUM</Id></FunctionType></FunctionTypes>. An empty
            // array gives just the outer tags.
            xml.append("<FunctionType><Id>").append(name).append("</Id></FunctionType>");
        }
        return xml.append("</FunctionTypes>").toString();
    }
}
