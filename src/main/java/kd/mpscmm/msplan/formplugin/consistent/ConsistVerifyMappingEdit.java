/*
 * Restricts the verifymapping picker to mapping rows whose srcbill is the bill chosen in this
 * form's srcbill field and whose destbill is msplan_consistency_record, cancelling the picker with
 * a prompt when no source bill is chosen.
 */
package kd.mpscmm.msplan.formplugin.consistent;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * @Description 一致性模型引用的单据来源定义。
 */
public class ConsistVerifyMappingEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit verifymapping = (BasedataEdit) this.getControl("verifymapping");
        // The null check lets the plugin sit on forms that lack this control.
        if (verifymapping != null) {
            verifymapping.addBeforeF7SelectListener(this);
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control con = (Control) evt.getSource();
        String key = con.getKey();
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        if ("verifymapping".equals(key)) {
            DynamicObject billObj = (DynamicObject) this.getModel().getValue("srcbill");
            if (billObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“来源单据”字段。", "ConsistVerifyMappingEdit_0", "mpscmm-msplan-formplugin", new Object[0]));
                // Cancelling stops the list from opening, since no meaningful filter can be built.
                evt.setCancel(true);
                return;
            }
            QFilter qFilter = new QFilter("srcbill", "=", billObj.getPkValue());
            qFilter.and("destbill", "=", "msplan_consistency_record");
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }
}
