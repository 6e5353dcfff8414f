package kd.bos.stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Stand-in for the other application's data condition dialog: the user types a condition row
 * (field, compare, value, logic "1" for or) and clicks btnok; the row is added to the condition
 * passed in as "filter", and the form returns {filter (JSON), number, row} to its opener and closes.
 */
public class DataConditionSetPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        String filter = getView().getFormShowParameter().getCustomParam("filter");
        FilterCondition condition = StringUtils.isBlank(filter) ? new FilterCondition()
                : SerializationUtils.fromJsonString(filter, FilterCondition.class);
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName((String) getModel().getValue("field"));
        row.setCompareType((String) getModel().getValue("compare"));
        row.setLogic((String) getModel().getValue("logic"));
        FilterValue value = new FilterValue();
        value.setValue(getModel().getValue("value"));
        row.setValue(new ArrayList<>());
        row.getValue().add(value);
        condition.getFilterRow().add(row);
        Map<String, Object> data = new HashMap<>();
        data.put("filter", SerializationUtils.toJsonString(condition));
        data.put("number", getView().getFormShowParameter().getCustomParam("number"));
        data.put("row", getView().getFormShowParameter().getCustomParam("row"));
        getView().returnDataToParent(data);
        getView().close();
    }
}
