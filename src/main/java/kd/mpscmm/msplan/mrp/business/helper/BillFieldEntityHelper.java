package kd.mpscmm.msplan.mrp.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.designer.botp.BillTreeBuildParameter;

/**
 * Field helpers over entity metadata, shared by the field-listing forms.
 */
public class BillFieldEntityHelper {

    /**
     * The display name of a field's data type, as shown in the "datatype" column of field lists.
     */
    public static String getMetaDataFieldType(IDataEntityProperty property) {
        if (property instanceof BasedataProp) {
            return ResManager.loadKDString("基础资料", "BillFieldEntityHelper_0", "mpscmm-msplan-business");
        } else if (property instanceof DecimalProp) {
            return ResManager.loadKDString("小数", "BillFieldEntityHelper_1", "mpscmm-msplan-business");
        } else if (property instanceof IntegerProp || property instanceof LongProp) {
            return ResManager.loadKDString("整数", "BillFieldEntityHelper_2", "mpscmm-msplan-business");
        } else if (property instanceof DateTimeProp) {
            return ResManager.loadKDString("日期", "BillFieldEntityHelper_3", "mpscmm-msplan-business");
        } else if (property instanceof BooleanProp) {
            return ResManager.loadKDString("布尔", "BillFieldEntityHelper_4", "mpscmm-msplan-business");
        } else if (property instanceof ComboProp) {
            return ResManager.loadKDString("下拉列表", "BillFieldEntityHelper_5", "mpscmm-msplan-business");
        }
        return ResManager.loadKDString("文本", "BillFieldEntityHelper_6", "mpscmm-msplan-business");
    }

    /** Field nodes of the entity (ids "entity.field"), the primary key included when asked. */
    public static List<TreeNode> buildFldCalTreeNodes(BillTreeBuildParameter parameter) {
        return build(parameter, null);
    }

    /** Field nodes of the entity; with a matched property, only fields of the same kind. */
    public static List<TreeNode> buildFldTreeNodes(BillTreeBuildParameter parameter) {
        return build(parameter, parameter.getMatchedProperty());
    }

    private static List<TreeNode> build(BillTreeBuildParameter parameter, IDataEntityProperty match) {
        List<TreeNode> nodes = new ArrayList<>();
        MainEntityType type = parameter.getMainType();
        String entity = type.getName();
        for (IDataEntityProperty p : type.getProperties()) {
            boolean isPk = p == type.getPrimaryKey();
            if (isPk ? parameter.isIncludePKField() : p instanceof FieldProp && (match == null || match.getClass().isInstance(p))) {
                nodes.add(new TreeNode(entity, entity + "." + p.getName(), p.getDisplayName() == null ? p.getName() : p.getDisplayName().toString()));
            } else if (p instanceof EntryProp) {
                String entryId = entity + "." + p.getName();
                nodes.add(new TreeNode(entity, entryId, p.getName()));
                for (IDataEntityProperty q : ((EntryProp) p).getItemType().getProperties()) {
                    if (q instanceof FieldProp && (match == null || match.getClass().isInstance(q))) {
                        nodes.add(new TreeNode(entryId, entity + "." + q.getName(), q.getDisplayName() == null ? q.getName() : q.getDisplayName().toString()));
                    }
                }
            }
        }
        return nodes;
    }
}
