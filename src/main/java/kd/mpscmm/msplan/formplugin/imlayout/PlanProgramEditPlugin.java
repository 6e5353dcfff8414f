/*
 * Sets defaults on new records and narrows a lookup. When a record is created, the
 * "adjusteffectset" and "type" fields are both set to "B", and "adjusteffectset" is locked after
 * every data bind. When the "invlevel" lookup opens, its list is limited to entries whose type is
 * "B". The filter applies only if registerListener found the control and attached this plugin as
 * its listener.
 */
package kd.mpscmm.msplan.formplugin.imlayout;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class PlanProgramEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);

        // The null check means the listener is added only when the view returns a control for this
        // key; otherwise beforeF7Select is never called.
        BasedataEdit invLevel = (BasedataEdit)this.getView().getControl("invlevel");
        if(invLevel != null){
            invLevel.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        IDataModel model= this.getModel();
        model.setValue("adjusteffectset", "B");
        model.setValue("type", "B");
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        IFormView view= this.getView();
        // Runs after every bind, so the "B" set at creation, or any loaded value, stays read-only
        // in the view.
        view.setEnable(Boolean.FALSE, new String[]{"adjusteffectset"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    public void beforeF7Select(BeforeF7SelectEvent e){
        String key = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        QFilter qfilter = null;
        // Only the invlevel key gets a filter; for any other key qfilter stays null and the list
        // opens without this restriction.
        if("invlevel".equals(key)){
            qfilter = new QFilter("type", "=","B");
        }
        if(qfilter != null){
            showParameter.getListFilterParameter().setFilter(qfilter);
        }
    }
}
