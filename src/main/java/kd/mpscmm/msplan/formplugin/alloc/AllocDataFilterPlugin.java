/*
 * Edits a filter as a list of simple rows and hands it back as JSON plus readable text. The opener
 * passes the previous condition as custom parameter filterJson and the entity as entityNumber.
 * afterCreateNewData unpacks that JSON into rows of filterentry. The OK click packs the rows into
 * a new FilterCondition, builds it against the entity's metadata to get a description, returns
 * both and closes. The output key matches the input key, so a returned filterJson can be passed
 * straight back in to reopen the same rows.
 */
package kd.mpscmm.msplan.formplugin.alloc;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Data range editor opened by AllocPageShowHelper.showDataFilterPage: one row per condition
 * (field, compare, value), filled from the given filter. OK returns a HashMap with the
 * FilterCondition JSON ("filterJson") and its text ("filterDesc").
 */
public class AllocDataFilterPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // click below does not check which control was clicked; btnok is the only control this
        // plug-in registers for clicks.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String filterJson = this.getView().getFormShowParameter().getCustomParam("filterJson");
        if (StringUtils.isNotEmpty(filterJson)) {
            FilterCondition condition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
            for (SimpleFilterRow filterRow : condition.getFilterRow()) {
                int row = this.getModel().createNewEntryRow("filterentry");
                this.getModel().setValue("fieldname", filterRow.getFieldName(), row);
                this.getModel().setValue("comparetype", filterRow.getCompareType(), row);
                // Only the first value of each condition row is shown, and a row with no values
                // leaves the cell null. A multi-value condition therefore comes back with one
                // value after OK.
                this.getModel().setValue("filtervalue", filterRow.getValue().isEmpty() ? null : filterRow.getValue().get(0).getValue(), row);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        FilterCondition condition = new FilterCondition();
        for (DynamicObject row : this.getModel().getEntryEntity("filterentry")) {
            // Rows with no field are dropped, so a blank trailing row adds nothing. An empty
            // compare type becomes "=": field qty with compare left blank and value 5 yields qty =
            // 5.
            if (StringUtils.isNotEmpty(row.getString("fieldname"))) {
                String compare = StringUtils.isEmpty(row.getString("comparetype")) ? "=" : row.getString("comparetype");
                SimpleFilterRow filterRow = new SimpleFilterRow();
                filterRow.setFieldName(row.getString("fieldname"));
                filterRow.setCompareType(compare);
                filterRow.getValue().add(new FilterValue(row.getString("filtervalue")));
                condition.getFilterRow().add(filterRow);
            }
        }
        String entityNumber = this.getView().getFormShowParameter().getCustomParam("entityNumber");
        FilterBuilder builder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(entityNumber), condition);
        // The builder is used only for the description text; the JSON below is serialized from the
        // condition itself.
        builder.buildFilter();
        HashMap<String, String> result = new HashMap<>();
        result.put("filterJson", SerializationUtils.toJsonString(condition));
        result.put("filterDesc", builder.getFilterStringDesc());
        this.getView().returnDataToParent(result);
        this.getView().close();
    }
}
