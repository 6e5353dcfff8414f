/*
 * Shows the rows that a check's SQL returns in a modal grid form. showSQLResultGrid passes only
 * the SQL text to the form, as a custom parameter. When the form creates its data, the plugin puts
 * that text on a new, unsaved configuration object. execSql then runs it through
 * ExecUtils.queryRows and fills the grid.
 */
package kd.mpscmm.msplan.resourcecheck;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecUtils;

/**
 * SQL 检查结果直接展示：运行检查的 SQL，把返回的行放进表格
 */
public class SqlDirectShowGridPlugin extends AbstractFormPlugin {
    public static final String FORM_ID = "msplan_rc_sqlresult";

    /** Opens the result grid form for the check (a saved check is reloaded there, a new one is run as edited). */
    public static void showSQLResultGrid(AbstractFormPlugin plugin, IFormView view, DynamicObject check) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(FORM_ID);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("sql", check.getString("txtsql"));
        view.showForm(p);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The configuration only carries the SQL and is never saved.
        DynamicObject check = BusinessDataServiceHelper.newDynamicObject("msplan_resourcecheck");
        check.set("txtsql", getView().getFormShowParameter().getCustomParam("sql"));
        execSql(getView(), "sqlexecentity", check);
    }

    /** Runs the check's SQL and puts each row, as "column=value ...", into the grid. */
    public void execSql(IFormView view, String gridKey, DynamicObject check) {
        List<String> rows = ExecUtils.queryRows(check.getString("txtsql"));
        // The grid is cleared first, so a rerun replaces rows instead of adding to them. A query
        // that throws stops before the grid is touched.
        view.getModel().deleteEntryData(gridKey);
        for (String row : rows) {
            // Each row string goes into the rowdata field of a new grid row, for example "id=7
            // name=null".
            view.getModel().setValue("rowdata", row, view.getModel().createNewEntryRow(gridKey));
        }
    }
}
