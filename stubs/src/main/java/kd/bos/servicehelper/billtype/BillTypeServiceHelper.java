package kd.bos.servicehelper.billtype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.stub.Meta;

/**
 * Stand-in for the platform's bill-type service: a form's layouts are its own (id and number = the
 * form id) and those its metadata file names under "layouts" ({"number": "name"}).
 */
public class BillTypeServiceHelper {
    public static List<Map<String, Object>> getBillLayoutByFormId(String formId) {
        Meta meta = Meta.get(formId);
        List<Map<String, Object>> layouts = new ArrayList<>();
        layouts.add(layout(formId, meta.getName()));
        JSONObject more = meta.json().getJSONObject("layouts");
        if (more != null) {
            more.forEach((number, name) -> layouts.add(layout(number, name.toString())));
        }
        return layouts;
    }

    public static List<Map<String, Object>> getBillLayoutByFormId(String formId, String modelType) {
        return getBillLayoutByFormId(formId);
    }

    private static Map<String, Object> layout(String number, String name) {
        Map<String, Object> m = new HashMap<>();
        m.put("id", number);
        m.put("number", number);
        m.put("name", new LocaleString(name));
        return m;
    }
}
