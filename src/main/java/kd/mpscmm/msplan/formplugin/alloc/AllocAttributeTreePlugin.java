/*
 * Lists the selectable field paths of an entity as entry rows. The paths are filtered by the
 * include and exclude rules of the TreeNodeParams JSON that the opener passes, and the paths
 * chosen before are ticked. nodes builds the paths: header fields by name, entry fields as
 * entry.field, and, for each base data field, one more path per sub-field. Cancel closes the form
 * without returning anything.
 */
package kd.mpscmm.msplan.formplugin.alloc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msplan.mservice.service.alloc.pojo.TreeNodeParams;

/**
 * Field picker opened by AllocPageShowHelper.showAttributeTreePage: one row per field path of the
 * entity (header, entry and base data sub-fields) allowed by the TreeNodeParams. OK returns the
 * ticked rows as a JSON array of {id, text}.
 */
public class AllocAttributeTreePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String entityNumber = this.getView().getFormShowParameter().getCustomParam("entityNumber");
        String paramsJson = this.getView().getFormShowParameter().getCustomParam("treeNodeParams");
        // Parsed again in click rather than kept in the page, so both places read the same
        // parameter.
        TreeNodeParams params = JSON.parseObject(paramsJson, TreeNodeParams.class);
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNumber);
        for (Map.Entry<String, String> node : nodes(type, params).entrySet()) {
            int row = this.getModel().createNewEntryRow("nodeentry");
            this.getModel().setValue("nodeid", node.getKey(), row);
            this.getModel().setValue("nodetext", node.getValue(), row);
            // Ticking matches the full path, such as material.number, not the caption shown.
            this.getModel().setValue("selected", params.getSelectedNodes().contains(node.getKey()), row);
        }
    }

    private static Map<String, String> nodes(MainEntityType type, TreeNodeParams params) {
        // A list keeps metadata order: each field's own path comes before the paths of its
        // sub-fields.
        List<String> paths = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            // Fields inside an entry are prefixed with the entry name; only one level is walked,
            // since a sub-entry is not a FieldProp and so yields no paths.
            if (p instanceof EntryProp) {
                for (IDataEntityProperty q : ((EntryProp) p).getItemType().getProperties()) {
                    addPaths(paths, p.getName() + ".", q);
                }
            } else {
                addPaths(paths, "", p);
            }
        }
        // The LinkedHashMap keeps the order of the paths as the order of the rows.
        Map<String, String> nodes = new LinkedHashMap<>();
        for (String path : paths) {
            if (allowed(path, params)) {
                String caption = AllocEntityParseHelper.buildPropFullCaption(type, path);
                // Without full text only the last dot-separated part of the caption shows; for
                // example, a caption Material.Number shows as Number.
                String[] split = caption.split("\\.");
                nodes.put(path, params.isDisplayFullText() ? caption : split[split.length - 1]);
            }
        }
        return nodes;
    }

    private static void addPaths(List<String> paths, String prefix, IDataEntityProperty p) {
        // Non-field properties, id and seq yield no path, and their sub-fields are not visited.
        if (!(p instanceof FieldProp) || "id".equals(p.getName()) || "seq".equals(p.getName())) {
            return;
        }
        paths.add(prefix + p.getName());
        // A base data field adds one path per sub-field except id, so material gives material and
        // material.number; sub-fields are not expanded any further.
        if (p instanceof BasedataProp) {
            for (IDataEntityProperty sub : ((BasedataProp) p).getComplexType().getProperties()) {
                if (sub instanceof FieldProp && !"id".equals(sub.getName())) {
                    paths.add(prefix + p.getName() + "." + sub.getName());
                }
            }
        }
    }

    /** A path, or the field it belongs to, must be included (when any are) and not excluded. */
    private static boolean allowed(String path, TreeNodeParams params) {
        // With no include nodes every path starts included; otherwise a path needs at least one
        // match, and the excludes are applied afterwards.
        boolean included = params.getIncludeNodes().isEmpty();
        for (String node : params.getIncludeNodes()) {
            // A node matches the path itself, any path under it, or a path that ends in it: node
            // number matches material.number, and node material matches material.name.
            included |= path.equals(node) || path.startsWith(node + ".") || path.endsWith("." + node);
        }
        for (String node : params.getExcludeNodes()) {
            // Exclusion wins over inclusion, so a path that is both included and excluded is
            // dropped.
            included &= !(path.equals(node) || path.startsWith(node + ".") || path.endsWith("." + node));
        }
        return included;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            JSONArray picked = new JSONArray();
            for (DynamicObject row : this.getModel().getEntryEntity("nodeentry")) {
                if (row.getBoolean("selected")) {
                    // The LinkedHashMap keeps id before text in the returned JSON.
                    JSONObject node = new JSONObject(new LinkedHashMap<>());
                    node.put("id", row.getString("nodeid"));
                    node.put("text", row.getString("nodetext"));
                    picked.add(node);
                }
            }
            String paramsJson = this.getView().getFormShowParameter().getCustomParam("treeNodeParams");
            // When the params do not allow several picks, two or more ticked rows show the tip and
            // keep the form open; with none ticked, an empty JSON array is returned.
            if (picked.size() > 1 && !JSON.parseObject(paramsJson, TreeNodeParams.class).isMulti()) {
                this.getView().showTipNotification(ResManager.loadKDString("只能选择一个字段。", "AllocAttributeTreePlugin_0", "mpscmm-msplan-formplugin"));
                return;
            }
            this.getView().returnDataToParent(picked.toJSONString());
        }
        // Reached after OK with a valid pick and after cancel; cancel returns nothing to the
        // opener.
        this.getView().close();
    }
}
