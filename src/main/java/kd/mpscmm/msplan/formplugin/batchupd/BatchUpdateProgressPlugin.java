/*
 * Applies one new value to one field across a set of records as soon as the progress form binds
 * its data, with no user step. Record ids come from the keys of custom parameter batchupdfield,
 * the target entity from entitynumber and the value from newvalue. The field name comes from the
 * msplan_batchupdopera record whose id is batchopera. Each record is loaded, set, saved on its own
 * and counted, and the count goes back to the opener under "count".
 */
package kd.mpscmm.msplan.formplugin.batchupd;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 批量修改进度插件: writes the new value into the chosen field of each record, then
 * closes and returns the count of records changed.
 */
public class BatchUpdateProgressPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<?, ?> idBillnoMap = parameter.getCustomParam("batchupdfield");
        String entityNumber = parameter.getCustomParam("entitynumber");
        Object newValue = parameter.getCustomParam("newvalue");
        DynamicObject batchopera = BusinessDataServiceHelper.loadSingle(parameter.getCustomParam("batchopera"), "msplan_batchupdopera");
        String field = batchopera.getString("field");
        int done = 0;
        for (Object id : idBillnoMap.keySet()) {
            // Keys are parsed through their text, so numeric String or Long keys both work. Ids
            // with no record are skipped and not counted: 3 keys with one missing give count 2,
            // while messages show n/3.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(Long.valueOf(String.valueOf(id)), entityNumber);
            if (bill == null) {
                continue;
            }
            DynamicProperty property = (DynamicProperty) bill.getDynamicObjectType().getProperty(field);
            bill.set(field, property.convert(newValue));
            SaveServiceHelper.save(new DynamicObject[] {bill});
            done++;
            this.getView().showMessage(String.format(ResManager.loadKDString("已修改%1$s/%2$s", "BatchUpdateProgressPlugin_0",
                    "mpscmm-msplan-formplugin"), done, idBillnoMap.size()));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("count", done);
        this.getView().returnDataToParent(result);
        this.getView().close();
    }
}
