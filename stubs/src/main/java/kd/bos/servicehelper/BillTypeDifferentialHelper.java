package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillTypeControlInfo;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.stub.Meta;

/**
 * Stand-in for the platform's bill-type field control: one control info per field of the form, with
 * the must-input, locked and hidden statuses its metadata file gives under "fieldControl"
 * ({"field": {"mustInput": true, "lock": ["audit"], "hide": ["view"]}}); a layout named under
 * "layoutControl" ({"layout": {"field": {...}}}) gives its own statuses instead.
 */
public class BillTypeDifferentialHelper {
    public static Map<String, BillTypeControlInfo> getFullControlInfos(String layoutNumber, String formId) {
        Meta meta = Meta.get(formId);
        JSONObject layouts = meta.json().getJSONObject("layoutControl");
        JSONObject control = layouts != null && layouts.containsKey(layoutNumber) ? layouts.getJSONObject(layoutNumber) : meta.json().getJSONObject("fieldControl");
        Map<String, BillTypeControlInfo> infos = new LinkedHashMap<>();
        for (IDataEntityProperty p : meta.getType().getAllFields().values()) {
            JSONObject c = control == null || control.getJSONObject(p.getName()) == null ? new JSONObject() : control.getJSONObject(p.getName());
            infos.put(p.getName(), new BillTypeControlInfo(p.getName(), p.getDisplayName().getLocaleValue(), fieldType(p),
                    c.getBooleanValue("mustInput"), list(c, "lock"), list(c, "hide")));
        }
        return infos;
    }

    private static List<String> list(JSONObject c, String key) {
        List<String> list = new ArrayList<>();
        if (c.getJSONArray(key) != null) {
            c.getJSONArray(key).forEach(o -> list.add(o.toString()));
        }
        return list;
    }

    private static String fieldType(IDataEntityProperty p) {
        return p instanceof OrgProp ? "OrgField" : p instanceof BasedataProp ? "BasedataField" : p instanceof ComboProp ? "ComboField"
                : p instanceof DecimalProp ? "DecimalField" : p instanceof BooleanProp ? "CheckBoxField" : p instanceof DateTimeProp ? "DateTimeField"
                : p instanceof IntegerProp || p instanceof LongProp ? "IntegerField" : "TextField";
    }
}
