/*
 * When a new bill is created on a form opened with custom param resourcecheck_ecsd set to "true",
 * the plugin fills in some defaults. It sets org to the current request's organization,
 * expandconfig to a fixed id and searchdate to the current time. Each field is filled only when
 * its control on the form has the expected edit type.
 */
package kd.mpscmm.msplan.resourcecheck;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;

/**
 * 以 resourcecheck_ecsd 参数打开时，为新建数据预置组织、扩展配置和查询日期
 */
public class ResourceCheckParaEcsdFormPlugin extends AbstractBillPlugIn {
    
    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object change = parameter.getCustomParam("resourcecheck_ecsd");
        // The param must be the string "true"; a missing value or any other value leaves the new
        // data untouched.
        if(!"true".equals(change)){
            return;
        }
        Control org = this.getView().getControl("org");
        if(org instanceof BasedataEdit){
            Long orgId = RequestContext.get().getOrgId();
            // An org id of 0 is treated like no org, and the field stays empty.
            if (orgId != null && orgId != 0L) {
                this.getModel().setValue("org", orgId);
            }
        }
        Control expandconfig= this.getView().getControl("expandconfig");
        if(expandconfig instanceof BasedataEdit){
            // The value is a fixed literal id, not derived from context.
            Long value = 1637711947497568256L;
            this.getModel().setValue("expandconfig", value);
        }
        Control datetimefield = this.getView().getControl("searchdate");
        if(datetimefield instanceof DateTimeEdit){
            Date date= new Date();
            this.getModel().setValue("searchdate", date);
        }
    }
}
