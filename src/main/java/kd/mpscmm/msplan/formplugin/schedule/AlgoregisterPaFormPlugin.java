/*
 * Edits parameter rows in the "entryentity" grid. Clicking the button on a row's "pvalue_txt"
 * opens a parameter dialog set up by ScheduleUtils.setInitParameter. The dialog's result comes
 * back through closedCallBack under the action id "paramdefcallback". Each row keeps four linked
 * fields: "pvalue_txt" for display, "pvalue" for the value, "pentity" for the entity record, and
 * "pvalue_large_tag", a JSON map whose first key is a form id. propertyChanged keeps these fields
 * consistent, resetting all four when "ptype" changes and emptying the value when the display text
 * is cleared.
 */
package kd.mpscmm.msplan.formplugin.schedule;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msplan.schedule.utils.ScheduleUtils;

public class AlgoregisterPaFormPlugin extends AbstractFormPlugin {
    public void initialize() {
        super.initialize();
        TextEdit pv = (TextEdit)getControl("pvalue_txt");
        // Registers this plugin for the field's button, so the click below receives it.
        pv.addButtonClickListener(this);
    }

    public void click(final EventObject evt) {
        Control c = (Control)evt.getSource();
        String key = c.getKey();
        if ("pvalue_txt".equals(key)) {
            EntryGrid entryGrid = (EntryGrid)getView().getControl("entryentity");
            int[] rowIdx = entryGrid.getSelectRows();
            // With no grid row selected the dialog is not opened.
            if (rowIdx.length == 0) {
                return;
            }
            pValueTxtClick();
        }
    }

    private void pValueTxtClick() {
        FormShowParameter parameter = new FormShowParameter();
        // The dialog is seeded from the grid's current row, while the callback writes into the
        // first selected row.
        int entryRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        String paramType = (String)getModel().getValue("ptype", entryRowIndex);
        String value = (String)getModel().getValue("pvalue", entryRowIndex);
        // For type "I" the value passed to the dialog is the JSON held in "pvalue_large_tag"
        // rather than "pvalue".
        if ("I".equals(paramType)) {
            value = (String)getModel().getValue("pvalue_large_tag", entryRowIndex);
        }
        DynamicObject pentity = (DynamicObject)getModel().getValue("pentity", entryRowIndex);
        ScheduleUtils.setInitParameter(parameter, paramType, value, pentity, false);
        // The action id must match the one checked in closedCallBack, or the result is ignored.
        parameter.setCloseCallBack(new CloseCallBack(this, "paramdefcallback"));
        getView().showForm(parameter);
    }

    public void closedCallBack(final ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // A dialog closed without returning data changes nothing.
        if (StringUtils.equals(evt.getActionId(), "paramdefcallback") &&
                returnData != null) {
            EntryGrid entryGrid = (EntryGrid)getView().getControl("entryentity");
            int[] rowIdx = entryGrid.getSelectRows();
            if (rowIdx.length == 0) {
                return;
            }
            Map<String, Object> dataMap = (Map)returnData;
            // The dialog's payload sits in a nested map under "returnData"; any other shape is
            // ignored.
            Object returndataMap = dataMap.get("returnData");
            if (returndataMap instanceof Map) {
                Map<String, Object> param = (Map)returndataMap;
                String type = (String)param.get("type");
                String paramvalue = (String)param.get("paramvalue");
                if ("basedata".equals(type)) {
                    Map<String, Object> basedatavalue = (Map)param.get("basedatavalue");
                    if (basedatavalue != null) {
                        // For single base data the record id becomes the value, and the entity
                        // record is loaded from cache by the returned "number".
                        getModel().setValue("pvalue", basedatavalue.get("id"), rowIdx[0]);
                        String formId = (String)basedatavalue.get("number");
                        getModel().setValue("pentity",
                                BusinessDataServiceHelper.loadSingleFromCache(formId, "bos_entityobject"), rowIdx[0]);
                    }
                    // The display text is set even when no base data value came back.
                    getModel().setValue("pvalue_txt", paramvalue, rowIdx[0]);
                } else if ("mulbasedata".equals(type)) {
                    String basedatavalue = (String)param.get("basedatavalue");
                    getModel().setValue("pvalue_large_tag", basedatavalue, rowIdx[0]);
                    // The full selection is kept in "pvalue_large_tag", and the display is cut to
                    // 30 characters: a 45-character text shows as its first 30 plus "...".
                    if (paramvalue.length() > 30) {
                        getModel().setValue("pvalue_txt", paramvalue.substring(0, 30) + "...", rowIdx[0]);
                    } else {
                        getModel().setValue("pvalue_txt", paramvalue, rowIdx[0]);
                    }
                    if (basedatavalue != null) {
                        Map<String, List> map = (Map)SerializationUtils.fromJsonString(basedatavalue, Map.class);
                        // Only the first key of the JSON map is used as the form id, e.g.
                        // {"f":[1,2]} gives "f".
                        String formId = (String)((Map.Entry)map.entrySet().iterator().next()).getKey();
                        getModel().setValue("pentity",
                                BusinessDataServiceHelper.loadSingleFromCache(formId, "bos_entityobject"), rowIdx[0]);
                    }
                } else {
                    // Any other type stores the same string as both display text and value.
                    getModel().setValue("pvalue_txt", paramvalue, rowIdx[0]);
                    getModel().setValue("pvalue", paramvalue, rowIdx[0]);
                }
            }
        }
    }

    public void propertyChanged(final PropertyChangedArgs event) {
        if (event == null) {
            return;
        }
        super.propertyChanged(event);
        IDataEntityProperty dataEntityProperty = event.getProperty();
        String propertyName = (dataEntityProperty == null) ? null : dataEntityProperty.getName();
        if (StringUtils.isBlank(propertyName)) {
            return;
        }
        ChangeData[] changeDatas = event.getChangeSet();
        // Each change entry is handled on its own, using the row index it carries.
        for (ChangeData changeData : changeDatas) {
            propertyChanged(changeData, propertyName);
        }
    }

    private void propertyChanged(final ChangeData changeData, final String propertyName) {
        Object oldObject = changeData.getOldValue();
        changeData.getDataEntity();
        Object newObject = changeData.getNewValue();
        // Values that match as strings, ignoring case, are skipped; a change from or to null is
        // always handled.
        if (oldObject != null && newObject != null &&
                oldObject.toString().equalsIgnoreCase(newObject.toString())) {
            return;
        }
        int rowIndex = changeData.getRowIndex();
        if ("ptype".equals(propertyName)) {
            pTypeChange(rowIndex, newObject);
        }
        if ("pvalue_txt".equals(propertyName)) {
            String value = (String)newObject;
            if (value == null || value.length() == 0) {
                getModel().setValue("pvalue", null, rowIndex);
                String large = (String)getModel().getValue("pvalue_large_tag");
                // Emptying the text keeps the form id key in the JSON but nulls its list:
                // {"f":[1,2]} becomes {"f":null}.
                if (large != null && large.length() > 0) {
                    Map<String, List> map = (Map)SerializationUtils.fromJsonString(large, Map.class);
                    ((Map.Entry<String, List>)map.entrySet().iterator().next()).setValue(null);
                    getModel().setValue("pvalue_large_tag", SerializationUtils.toJsonString(map), rowIndex);
                }
            }
        }
    }

    private int getSelectRows(final String key) {
        EntryGrid g = (EntryGrid)getView().getControl(key);
        int[] i = g.getSelectRows();
        // Returns the first selected row, or -1 when nothing is selected.
        if (i.length > 0) {
            return i[0];
        }
        return -1;
    }

    private void pTypeChange(final int rowIndex, final Object newObject) {
        int i = getSelectRows("entryentity");
        // Clears the row that changed, not the selected one, and only when some row is selected.
        if (i >= 0) {
            getModel().setValue("pvalue_txt", null, rowIndex);
            getModel().setValue("pvalue", null, rowIndex);
            getModel().setValue("pentity", null, rowIndex);
            getModel().setValue("pvalue_large_tag", null, rowIndex);
        }
    }
}
