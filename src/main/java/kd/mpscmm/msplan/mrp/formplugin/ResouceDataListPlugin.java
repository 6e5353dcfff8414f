/*
 * Restricts the data source configuration list by sourcetype: opened from mrp_cps_runner or
 * mps_plancalcwizard it shows mrp and msmpmm records, under the mrp app it shows mrp records,
 * otherwise it shows records whose sourcetype equals the app id.
 */
package kd.mpscmm.msplan.mrp.formplugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 标准数据配置
 */
public class ResouceDataListPlugin extends AbstractListPlugin {

	private static final String SOURCETYPE = "sourcetype";

	@Override
	public void setFilter(SetFilterEvent e) {
		String showMode = this.getView().getFormShowParameter().getAppId();
		String parentFormId = this.getView().getFormShowParameter().getParentFormId();
		if ("mrp_cps_runner".equals(parentFormId) || "mps_plancalcwizard".equals(parentFormId)){
			QFilter typeFilter = new QFilter(SOURCETYPE, "in", new String[] {"mrp","msmpmm"});
			e.getQFilters().add(typeFilter);
		}else if ("mrp".equals(showMode)) {
			QFilter typeFilter = new QFilter(SOURCETYPE, "=", "mrp");
			// Records with a blank source type are listed under the mrp app too.
			typeFilter = typeFilter.or(new QFilter(SOURCETYPE, "=", ""));
			e.getQFilters().add(typeFilter);
		}else if ("mps_plancalcwizard".equals(parentFormId)){
			QFilter typeFilter = new QFilter(SOURCETYPE, "in", new String[] {"mrp","msmpmm"});
			e.getQFilters().add(typeFilter);
		}  else {
			QFilter typeFilter = new QFilter(SOURCETYPE, "=", showMode);
			e.getQFilters().add(typeFilter);
		}
	}
}
