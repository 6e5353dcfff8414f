/*
 * Edit form for a demand priority group. When opened with the priority_id parameter, a new record
 * takes parent, prioritytype and createorg from custom parameters, and the parent field is locked.
 * The parent F7 list is limited to groups of the same priority type. When tree_curr_id is also
 * given, the current group and all its descendants are excluded, so a group cannot be placed under
 * itself. Descendants are found by loading every group of that type from mrp_demandpriority_group,
 * linking the rows into Node trees by parent id, and walking down recursively from the current
 * group.
 */
package kd.mpscmm.msplan.mrp.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 需求优先级分组编辑界面
 */
public class PriorityGroupPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String CUSTOM_PRIORITY_ID = "priority_id";
    private static final String PRIORITYTYPE = "prioritytype";
    private static final String ID = "id";
    private static final String PARENT = "parent";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //设置上级分组
        if (this.getView().getFormShowParameter().getCustomParam(CUSTOM_PRIORITY_ID) != null) {
            Object id = this.getView().getFormShowParameter().getCustomParam(CUSTOM_PRIORITY_ID);
            Object groupid = this.getView().getFormShowParameter().getCustomParam(ID);
            Object orgid = this.getView().getFormShowParameter().getCustomParam("createorg");
            // The id custom parameter is used as the parent group, while priority_id sets the
            // priority type.
            getModel().setValue(PARENT, groupid);
            getModel().setValue(PRIORITYTYPE, id);
            getModel().setValue("createorg", orgid);
            //设置上级分组不可修改
            this.getView().setEnable(Boolean.FALSE, PARENT);
        }
    }

    /**
     * 注册事件
     *
     * @param e 事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //事件 注册下拉选择事件监听
        BasedataEdit edit = (BasedataEdit) getControl(PARENT);
        // If the form has no parent control, no listener is registered and the parent list is not
        // filtered.
        if (edit != null) {
            edit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 下拉框过滤
     *
     * @param e 事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        //获取属性名称
        String propertyName = e.getProperty().getName();
        //获取当前优先分级，如果为PARENT，则设置上级分级不能为该项,同时过滤掉子上级
        if (PARENT.equals(propertyName) && this.getView().getFormShowParameter().getCustomParam(CUSTOM_PRIORITY_ID) != null) {

            //优先分级ID值的QFilter
            Object id = this.getView().getFormShowParameter().getCustomParam(CUSTOM_PRIORITY_ID);
            QFilter idfilter = new QFilter(PRIORITYTYPE + ".id", "=", id);

            //如果是编辑的分组，则当前项和自己的子上级不可选择
            if (this.getView().getFormShowParameter().getCustomParam("tree_curr_id") != null) {
                //当前ID的项
                Map<String, Object> map = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("tree_curr_id");
                // tree_curr_id must be a map whose "value" is the current group's id as a numeric
                // string. Any other shape fails on the cast or in Long.valueOf.
                Long currentId = Long.valueOf((String) map.get("value"));
                //当前ID的项不可选择的QFilter
                QFilter currentFilter = new QFilter(ID, "!=", currentId);
                //组装到QFilter 中
                idfilter = idfilter.and(currentFilter);
                //获取当前项的所有子上级的QFilter
                QFilter parentFiler = getParentFilter(id, currentId);
                if (parentFiler != null) {
                    //组装到QFilter 中
                    idfilter = idfilter.and(parentFiler);
                }

            }
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            // setFilter replaces the list's filter with this combined condition.
            param.getListFilterParameter().setFilter(idfilter);
        }
    }

    /**
     * 根据优先级级别值 获取 排除当前分组所有下级分组的过滤器
     *
     * @param priorityId 优先分级id
     * @param currentId  当前分组
     * @return 优先分级不可选过滤器，无下级时为null
     */
    private QFilter getParentFilter(Object priorityId, Long currentId) {

        //优先分级ID值的QFilter
        QFilter idfilter = new QFilter(PRIORITYTYPE, "=", priorityId);
        // Maps each group id to its Node, so a child can find its parent node by the parent value.
        Map<Object, Node> map = new HashMap<Object, Node>(8);
        // try-with-resources closes the DataSet once every row has been copied into the map.
        try (DataSet ds = QueryServiceHelper.queryDataSet("getParentFilter",
                "mrp_demandpriority_group", ID + ',' + PARENT, new QFilter[]{idfilter}, null)) {

            //将数据遍历，记录每个分组的id和parent
            for (Row d : ds) {
                Object id = d.get(ID);
                Object parent = d.get(PARENT);
                map.put(id, new Node(id, parent));
            }
        }
        //循环组装树结构
        for (Map.Entry<Object, Node> entry : map.entrySet()) {
            Node node = entry.getValue();
            // A group whose parent is not among the loaded rows is left unattached as a root.
            Node parent = map.get(node.parent);
            if (parent != null) {
                parent.addChild(node);
            }
        }

        //根据当前id获取当前id 的树结构
        Node node = map.get(currentId);
        //根据树结构获取子上级所有的id集合
        Set<Object> children = getAllChildren(node);
        //如果集合为空，则直接返回null
        if (children.isEmpty()) {
            return null;
        }
        //返回过滤器
        return new QFilter(ID, "not in", children);
    }

    /**
     * 获取当前树存在的所有下级的id集合
     *
     * @param node 树节点
     * @return 所有下级的id集合
     */
    private Set<Object> getAllChildren(Node node) {
        Set<Object> result = new HashSet<Object>(2);
        if (node == null) {
            return result;
        }
        // Collects the direct children's ids first, then the recursion adds deeper descendants.
        // The set drops any repeated id.
        Set<Object> collect = node.children.stream().map(x -> x.id).collect(Collectors.toSet());
        result.addAll(collect);
        for (Node child : node.children) {
            result.addAll(getAllChildren(child));
        }
        return result;
    }

    /**
     * 树节点
     */
    private static class Node {
        /**
         * id and parent are the raw values read from the dataset row; children is filled only by
         * getParentFilter's linking loop.
         */
        Object id;
        Object parent;
        List<Node> children;

        Node(Object id, Object parent) {
            this.id = id;
            this.parent = parent;
            children = new ArrayList<>(4);
        }

        /**
         * Appends without checking for duplicates, so each link is added once only because each
         * node is visited once in the linking loop.
         */
        void addChild(Node node) {
            children.add(node);
        }
    }


}
