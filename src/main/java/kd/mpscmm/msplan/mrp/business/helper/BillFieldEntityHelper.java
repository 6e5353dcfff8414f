/*
 * Turns an entity's metadata into the field lists that field pickers and the formula editor show.
 * getMetaDataFieldType maps a property's class to a localized type label. buildFldTreeNodes walks
 * the header and entries recursively, with filters for the primary key, stored fields and matching
 * type. buildPropFullCaption prefixes a field caption with its owning entry or the bill head.
 * buildFldCalTreeNodes gives a list one level deep whose ids all start with the entity name. Nodes
 * are returned as flat lists linked only by parent ids.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.tree.TreeNode;

/**
 * Field helpers over entity metadata, shared by the field-listing forms.
 */
public class BillFieldEntityHelper {

    /**
     * The display name of a field's data type, as shown in the "datatype" column of field lists.
     */
    public static String getMetaDataFieldType(IDataEntityProperty property) {
        // Checks run in order and the first match wins. LongProp shares the integer label, and any
        // property matching none of the checks gets the text label.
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

    /**
     * The field nodes of the parameter's entity: header fields under the root (parent ""), an entry
     * node per entry with its fields as "entry.field". The primary key only when asked; only stored
     * fields unless asked otherwise; with a matched property, only fields of the same data type.
     */
    public static List<TreeNode> buildFldTreeNodes(BillTreeBuildParameter parameter) {
        List<TreeNode> nodes = new ArrayList<>();
        // The root call has parent id "" and no prefix, which is what lets addFieldNodes tell the
        // header apart from entries.
        addFieldNodes(parameter, parameter.getMainType(), "", "", nodes);
        return nodes;
    }

    private static void addFieldNodes(BillTreeBuildParameter parameter, DynamicObjectType type, String parentId, String prefix, List<TreeNode> nodes) {
        IDataEntityProperty matched = parameter.getMatchedProperty();
        for (IDataEntityProperty p : type.getProperties()) {
            // An entry gets its own node keyed by its path, then its fields go beneath it with
            // that path plus a dot as prefix. Entry billentry with field qty yields node billentry
            // under "" and node billentry.qty under billentry, and a nested entry extends the path
            // further.
            if (p instanceof EntryProp) {
                String entryKey = prefix + p.getName();
                nodes.add(new TreeNode(parentId, entryKey, ((EntryProp) p).getItemType().getDisplayName().toString()));
                addFieldNodes(parameter, ((EntryProp) p).getItemType(), entryKey, entryKey + ".", nodes);
            } else if (p instanceof FieldProp && !"seq".equals(p.getName())
                    && (p != type.getPrimaryKey() || parameter.isIncludePKField() && prefix.isEmpty())
                    && (!parameter.isOnlyPhysicsField() || StringUtils.isNotEmpty(p.getAlias()))
                    && (matched == null || matched.getClass() == p.getClass())) {
                // A field reaches here only if it is not seq. The primary key passes only when
                // asked for and only at header level, so entry keys never appear. With
                // isOnlyPhysicsField, fields without an alias are skipped. A matched property
                // admits only fields of exactly its class, not subclasses.
                nodes.add(new TreeNode(parentId, prefix + p.getName(), caption(p)));
            }
        }
    }

    /**
     * "<entry caption or 单据头>.<field caption>" of a field key, which may be a path "entry.field".
     */
    public static String buildPropFullCaption(MainEntityType mainType, String key) {
        // The name after the last dot is looked up, so "billentry.qty" and "qty" resolve alike;
        // with no dot, lastIndexOf gives -1 and the whole key is used. An unknown field returns
        // the key unchanged.
        IDataEntityProperty p = mainType.findProperty(key.substring(key.lastIndexOf('.') + 1));
        if (p == null) {
            return key;
        }
        DynamicObjectType parent = ((DynamicProperty) p).getParent();
        // A field whose parent is missing or is the main type belongs to the head and gives
        // "单据头.<caption>". An entry field gives "<entry caption>.<field caption>".
        String head = parent == null || parent == mainType
                ? ResManager.loadKDString("单据头", "BillFieldEntityHelper_7", "mpscmm-msplan-business")
                : parent.getDisplayName().toString();
        return head + "." + caption(p);
    }

    private static String caption(IDataEntityProperty p) {
        // Falls back to the key when a property has no display name.
        return p.getDisplayName() == null ? p.getName() : p.getDisplayName().toString();
    }

    /** Field nodes of the entity (ids "entity.field"), the primary key included when asked. */
    public static List<TreeNode> buildFldCalTreeNodes(BillTreeBuildParameter parameter) {
        // Passes no match, so every field qualifies.
        return build(parameter, null);
    }

    private static List<TreeNode> build(BillTreeBuildParameter parameter, IDataEntityProperty match) {
        List<TreeNode> nodes = new ArrayList<>();
        MainEntityType type = parameter.getMainType();
        String entity = type.getName();
        for (IDataEntityProperty p : type.getProperties()) {
            boolean isPk = p == type.getPrimaryKey();
            // The primary key is decided by isIncludePKField alone. Other properties must be
            // fields, and with a match the test is isInstance, so subclasses of the match's class
            // pass too.
            if (isPk ? parameter.isIncludePKField() : p instanceof FieldProp && (match == null || match.getClass().isInstance(p))) {
                nodes.add(new TreeNode(entity, entity + "." + p.getName(), p.getDisplayName() == null ? p.getName() : p.getDisplayName().toString()));
            } else if (p instanceof EntryProp) {
                String entryId = entity + "." + p.getName();
                // Entry nodes use the entry key as caption, and their fields' ids are entity.field
                // without the entry name. Entity pom with entry billentry and field qty gives id
                // pom.qty under parent pom.billentry.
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
