/*
 * Keeps the "execqueue" field in step with the "isbatchcompute" switch on a parameter form.
 * Turning the switch on enables the field and fills in the queue name, and turning it off disables
 * the field and clears it.
 */
package kd.mpscmm.msplan.resourcecheck;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ParamConfigEditPlugin extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proptyKey = e.getProperty().getName();
        // Only the first entry of the change set is read, and it is cast to Boolean below, so the
        // switch is expected to be a boolean field.
        Object newObj = e.getChangeSet()[0].getNewValue();
        IFormView fv = getView();
        IDataModel dm = getModel();
        if("isbatchcompute".equalsIgnoreCase(proptyKey)){
            fv.setEnable((Boolean) newObj, "execqueue");
            if(!(Boolean) newObj){
                dm.setValue("execqueue", "");
            }else{
            	// A JVM system property with this key overrides the built-in default queue name.
            	String queueName = System.getProperty("mmc.mrp.BatchTaskConsumer.queue.register",
                    "kd.mpscmm.msplan.mservice.service.batchtask.consumer.BatchTaskConsumer_queue");
               
                dm.setValue("execqueue", queueName);
            }
        }
    }

}
