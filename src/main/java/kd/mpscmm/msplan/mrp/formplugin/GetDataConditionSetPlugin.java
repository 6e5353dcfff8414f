/*
 * Hosts a filter grid for picking a data-source condition. After data binding, the grid is bound
 * to the entity named by custom parameter number and gets that entity's field columns from
 * MrpEntityTypeUtil. It is then loaded with the condition deserialized from parameter filter. On
 * OK, the grid's condition is serialized back to JSON and returned with number and row before the
 * form closes.
 */
package kd.mpscmm.msplan.mrp.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msplan.mrp.business.helper.MrpEntityTypeUtil;

/**
 * 取数条件设置: the data source condition popup. It offers the fields of the source bill given as
 * "number", shows the condition given as "filter" (FilterCondition JSON) and, on OK, returns
 * filter, number and row to the opener.
 */
public class GetDataConditionSetPlugin extends AbstractFormPlugin {
    private static final String FILTERGRIDAP = "filtergridap";
    private static final String BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTNOK);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String number = this.getView().getFormShowParameter().getCustomParam("number");
        String filter = this.getView().getFormShowParameter().getCustomParam("filter");
        FilterGrid filterGrid = this.getView().getControl(FILTERGRIDAP);
        // A blank number leaves the grid without an entity or columns, and a blank filter leaves
        // it empty, so opening without a filter shows no condition.
        if (StringUtils.isNotBlank(number)) {
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(number);
            filterGrid.setEntityNumber(mainEntityType.getName());
            filterGrid.setFilterColumns(new MrpEntityTypeUtil().getFilterColumns(mainEntityType));
        }
        if (StringUtils.isNotBlank(filter)) {
            filterGrid.SetValue(SerializationUtils.fromJsonString(filter, FilterCondition.class));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Other clicks passed to this plug-in are ignored.
        if (BTNOK.equals(((Control) evt.getSource()).getKey())) {
            FilterGrid filterGrid = this.getView().getControl(FILTERGRIDAP);
            Map<String, Object> data = new HashMap<>(4);
            data.put("filter", SerializationUtils.toJsonString(filterGrid.getFilterGridState().getFilterCondition()));
            // number and row are echoed back unchanged from the show parameters, so the opener can
            // tell which source, and which of its own rows, the condition belongs to.
            data.put("number", this.getView().getFormShowParameter().getCustomParam("number"));
            data.put("row", this.getView().getFormShowParameter().getCustomParam("row"));
            this.getView().returnDataToParent(data);
            this.getView().close();
        }
    }
}
