/*
 * Customizes the resource check result list, which extends ResourceCheckExecBaseFormPlugin.
 * Clicking billno opens a report form in a new tab, instead of the default bill, when the result's
 * check has checkrange "A" and the result's checkstatus is "C". Unless the custom parameter
 * isShowAll is "true", the list is limited to results whose check belongs to the current app or
 * has no app. The custom parameter formcaption is used as the caption for opened reports and
 * result bills.
 */
package kd.mpscmm.msplan.resourcecheck;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ResourceCheckResultListFormPlugin extends ResourceCheckExecBaseFormPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        super.billListHyperLinkClick(e);
        if("billno".equals(e.getFieldName())) {
            BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) e.getHyperLinkClickEvent();
            if (event != null) {
                // Uses the clicked row, or the first selected row when the event has none.
                ListSelectedRow currentRow = event.getCurrentRow() == null ? this.getSelectedRows().get(0) : event.getCurrentRow();
                Long pkId = (Long) currentRow.getPrimaryKeyValue();
                QFilter qf = new QFilter("id", "=", pkId);
                // Reads the result's resourcecheck and checkstatus, then that check's checkrange.
                DynamicObject resourceCheckResult = QueryServiceHelper.queryOne("msplan_checkresult", "resourcecheck,checkstatus", new QFilter[]{qf});
                //获取资源检查名称和资源检查状态
                String selectFields = "lastcheckresultid,resultentitynumber,checkrange";
                qf = new QFilter("id", "=", resourceCheckResult.getLong("resourcecheck"));
                DynamicObject resourceCheck = QueryServiceHelper.queryOne("msplan_resourcecheck", selectFields, new QFilter[]{qf});
                String status = resourceCheckResult.getString("checkstatus");
                String checkRange = resourceCheck.getString("checkrange");
                // Only checkrange "A" with status "C" opens the report, and cancelling the event
                // stops the default link action; other rows fall through to it.
                if ("A".equals(checkRange) && "C".equals(status)) {
                    //需要打开历史报告
                    this.toResouceCheckResultReport("msplan_checkresultreport", pkId);
                    e.setCancel(true);
                }
            }
        }
    }

    /**
     * Opens the report in a new main tab, filtered by f_checkresult set to the result id and
     * f_datastatus set to "B", and uses formcaption when it is non-empty.
     */
    private void toResouceCheckResultReport(String entityNumber, Long resultId) {
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId(entityNumber);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.getFilter().addFilterItem("f_checkresult", resultId);
        queryParam.getFilter().addFilterItem("f_datastatus", "B");
        String formcaption = (String)this.getView().getFormShowParameter().getCustomParams().get("formcaption");
        if(formcaption != null && formcaption.length() > 0) {
            parameter.setCaption(formcaption);
        }

        parameter.setQueryParam(queryParam);
        this.getView().showForm(parameter);
    }

    @Override
    public void hyperLinkClick(ListHyperLinkClickEvent e) {
        super.hyperLinkClick(e);
        e.getKey();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        //非显示全部时，只查询当前应用下的资源检查结果
        Map<String, Object> customParams = (Map<String, Object>)this.getView().getFormShowParameter().getShowParameter().getCustomParams();
        // An absent isShowAll value, or any value other than "true", applies the app filter.
        if (!"true".equals(customParams.get("isShowAll"))) {
            String showMode = this.getView().getFormShowParameter().getAppId();
            // Matches a check whose fieldappid or appid.number equals the current app id, or one
            // whose fieldappid and appid are both empty.
            QFilter qFilter = new QFilter("resourcecheck.fieldappid", "=", showMode);
            qFilter.or("resourcecheck.appid.number", "=", showMode);
            QFilter qFilter1 = new QFilter("resourcecheck.fieldappid", "=", "");
            qFilter1.and("resourcecheck.appid", "=", "");
            qFilter.or(qFilter1);
            e.getQFilters().add(qFilter);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillOperationStatus billOperationStatus = e.getParameter().getBillStatus();
        if (billOperationStatus != null) {
            String formcaption = (String)this.getView().getFormShowParameter().getCustomParams().get("formcaption");
            String formId = e.getParameter().getFormId();
            // The caption is replaced only for msplan_checkresult bills that have a bill status,
            // and only when formcaption is given.
            if(formcaption != null && "msplan_checkresult".equals(formId)) {
                e.getParameter().setCaption(formcaption);
            }

        }
    }
}
