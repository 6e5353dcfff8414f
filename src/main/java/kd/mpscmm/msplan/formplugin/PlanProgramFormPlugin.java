/*
 * Controls the plan program form. Two quota scheme text fields open a list of enabled
 * msbd_quotascheme records on click. The chosen record's id and a "number-name" caption are
 * written back, and the caption is rebuilt from the stored id whenever data is bound. Checkboxes
 * and combos switch other fields between required and optional. The advanced replace fields are
 * shown and enabled only when the form has all replace fields, isreplace is on with
 * replaceratiosplit A, and the license check passes. These rules are applied both at binding and
 * on each relevant property change.
 */
package kd.mpscmm.msplan.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.formplugin.lisence.LicenseAdvancedReplaceHelper;

public class PlanProgramFormPlugin extends AbstractFormPlugin {
	/**
	 * Fields come in pairs: the text field shows the caption and the matching id field stores the
	 * key.
	 */
	private static final String OUTQUOTASCHEME = "outquotascheme";
	private static final String OUTSOURCEQUOTA = "outsourcequota";
	private static final String OUTQUOTASCHEMEID = "outquotaschemeid";
	private static final String OUTSOURCEQUOTAID = "outsourcequotaid";
	private static final String SRC_MSBD_QUOTASCHEME = "msbd_quotascheme";

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		final String propertyName = e.getProperty().getName();
		// Toggling ispurquota drops both chosen schemes: the ids are set to 0 and the captions
		// emptied.
		if ("ispurquota".equals(propertyName)) {
			getModel().setValue(OUTQUOTASCHEMEID, 0L);
			getModel().setValue(OUTQUOTASCHEME, "");

			getModel().setValue(OUTSOURCEQUOTAID, 0L);
			getModel().setValue(OUTSOURCEQUOTA, "");
		} else if ("isautoauditplanbill".equals(propertyName)) {
			setAuditOrderTypeMustInput();
		} else if ("isautodropplanbill".equals(propertyName)) {
			setDropOrderTypeMustInput();
		} else if ("appmode".equals(propertyName)) {
			// A new appmode resets computemode to B and clears the priority model. The priority
			// model then becomes required only when appmode is B.
			getModel().setValue("computemode", "B");
			getModel().setValue("prioritymodel", null);
			// appmode为B时，优先级模型必录
			BasedataEdit bde = (BasedataEdit) this.getControl("prioritymodel");
			bde.setMustInput("B".equals(this.getModel().getValue("appmode")));
		} else if ("advtype".equals(propertyName)) {
			DecimalEdit advdaysControl = (DecimalEdit) this.getControl("advdays");
			// advdays is required only while advtype is B.
			advdaysControl.setMustInput("B".equals(this.getModel().getValue("advtype")));
		} else if ("isreplace".equals(propertyName) || "replaceratiosplit".equals(propertyName)) {
			// 设置替换相关字段enable情况
			setFieldEnableByAdvancedReplaceLicense();
		}
	}

	@Override
	public void beforeBindData(final EventObject e) {
		super.beforeBindData(e);
		// An id of 0 means no scheme is chosen. Otherwise the caption is reloaded from the scheme
		// record.
		final Long outquotaschemeid = (Long) this.getModel().getValue(OUTQUOTASCHEMEID);
		if (outquotaschemeid.longValue() != 0) {
			setValue(OUTQUOTASCHEME, OUTQUOTASCHEMEID, outquotaschemeid);
		}

		final Long outsourcequotaid = (Long) this.getModel().getValue(OUTSOURCEQUOTAID);
		if (outsourcequotaid.longValue() != 0) {
			setValue(OUTSOURCEQUOTA, OUTSOURCEQUOTAID, outsourcequotaid);
		}

		setAuditOrderTypeMustInput();
		setDropOrderTypeMustInput();
		Boolean isDisable = (Boolean) (this.getModel().getDataEntity()).getBoolean("ignoreadvdays");
		// When ignoreadvdays is unset or false, advtype defaults to A if empty and becomes
		// required. Otherwise it is optional.
		if ((isDisable == null) || !isDisable.booleanValue()) {
			String advtype = (this.getModel().getDataEntity()).getString("advtype");
			if (StringUtils.isEmpty(advtype)) {
				(this.getModel().getDataEntity()).set("advtype", "A");
			}
			((ComboEdit) this.getControl("advtype")).setMustInput(Boolean.valueOf(true));
		} else {
			((ComboEdit) this.getControl("advtype")).setMustInput(Boolean.valueOf(false));
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// 设置替换相关字段enable情况
		setFieldEnableByAdvancedReplaceLicense();
	}

	/** 高级替换相关字段 */
	private static final String[] advanceReplaceFields = new String[] { "replacesppriority", "isfirstcalcindepend",
			"isreplaceoptimum" };

	/**
	 * 设置高级替换相关字段是否可见、可用
	 */
	private void setFieldEnableByAdvancedReplaceLicense() {

		// A form lacking any replace field is left untouched.
		if (this.havAdvancedReplaceField()) {
			final boolean isreplace = (boolean) this.getModel().getValue("isreplace");
			final String replaceratiosplit = (String) this.getModel().getValue("replaceratiosplit");
			// The license is checked only when the field values already allow the fields. Without
			// a license the fields are hidden and disabled.
			boolean enable = isreplace && "A".equals(replaceratiosplit);
			if (enable) {
				// 许可
				LicenseCheckResult checkResult = LicenseAdvancedReplaceHelper.getReplaceLicenseCheckResult();
				enable = checkResult.getHasLicense();
			}
			this.getView().setVisible(enable, advanceReplaceFields);
			this.getView().setEnable(enable, advanceReplaceFields);
		}

	}

	/** 替换控制相关字段 */
	private static final String[] replaceAboutFields = new String[] { "isreplace", "replaceratiosplit",
			"replacesppriority", "isfirstcalcindepend", "isreplaceoptimum" };

	/**
	 * Returns true only if the entity type defines every field in replaceAboutFields. The first
	 * missing field ends the check.
	 */
	private boolean havAdvancedReplaceField() {
		// 判断表是否含有替换控制字段
		final MainEntityType dataEntityType = this.getModel().getDataEntityType();

		boolean havReplaceFields = true;
		for (String field : replaceAboutFields) {
			if (dataEntityType.getProperty(field) == null) {
				havReplaceFields = false;
				break;
			}
		}

		return havReplaceFields;
	}

	@Override
	public void registerListener(EventObject e) {
		// Clicks on the two caption fields reach beforeClick, which opens the scheme list.
		TextEdit edit = (TextEdit) this.getControl(OUTQUOTASCHEME);
		edit.addClickListener(this);

		TextEdit edit1 = (TextEdit) this.getControl(OUTSOURCEQUOTA);
		edit1.addClickListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		Control source = (Control) evt.getSource();
		String fieldKey = source.getKey();
		if (OUTQUOTASCHEME.equals(fieldKey))
			showListForm(OUTQUOTASCHEME);
		else if (OUTSOURCEQUOTA.equals(fieldKey)) {
			showListForm(OUTSOURCEQUOTA);
		}
	}

	private void showListForm(String actionId) {
		// The field key becomes the callback action id, so closedCallBack knows which field to
		// fill. Only enabled schemes are listed.
		ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(SRC_MSBD_QUOTASCHEME, false, 0);

		listShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
		List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
		filters.add(new QFilter("enable", "=", "1"));
		getView().showForm(listShowParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		if (OUTQUOTASCHEME.equals(e.getActionId())) {
			// Only the first selected row is used. If no ListSelectedRowCollection comes back,
			// nothing changes.
			if ((e.getReturnData() != null) && ((e.getReturnData() instanceof ListSelectedRowCollection))) {
				ListSelectedRowCollection col = (ListSelectedRowCollection) e.getReturnData();
				Long primaryKeyValue = (Long) col.get(0).getPrimaryKeyValue();
				setValue(OUTQUOTASCHEME, OUTQUOTASCHEMEID, primaryKeyValue);
			}
		} else if ((OUTSOURCEQUOTA.equals(e.getActionId())) && (e.getReturnData() != null)
				&& ((e.getReturnData() instanceof ListSelectedRowCollection))) {
			ListSelectedRowCollection col = (ListSelectedRowCollection) e.getReturnData();
			Long primaryKeyValue = (Long) col.get(0).getPrimaryKeyValue();
			setValue(OUTSOURCEQUOTA, OUTSOURCEQUOTAID, primaryKeyValue);
		}
	}

	private void setValue(String filed, String filedId, Object primaryKeyValue) {
		QFilter qFilter = new QFilter("id", "=", primaryKeyValue);
		DynamicObject dynamicObject = QueryServiceHelper.queryOne(SRC_MSBD_QUOTASCHEME, "number,name",
				qFilter.toArray());
		// If the id matches no scheme, both fields keep their values. Otherwise a scheme with
		// number Q01 and name Main gives the caption Q01-Main, and the id is stored.
		if (dynamicObject == null) {
			return;
		}
		getModel().setValue(filed, dynamicObject.getString("number") + "-" + dynamicObject.getString("name"));
		getModel().setValue(filedId, primaryKeyValue);
	}

	/**
	 *
	 * 功能描述: 若选择自动审核，审核订单类型必填
	 *
	 */
	private void setAuditOrderTypeMustInput() {
		// With auto audit on, auditordertype is required; with it off, the field is optional
		// again.
		boolean isAutoAuditPlanBill = ((Boolean) this.getModel().getValue("isautoauditplanbill")).booleanValue();
		ComboEdit auditOrderTypeCtrl = (ComboEdit) this.getControl("auditordertype");
		auditOrderTypeCtrl.setMustInput(isAutoAuditPlanBill);
	}

	/**
	 * 若选择自动下达，下达订单类型必填
	 */
	private void setDropOrderTypeMustInput() {
		// With auto drop on, dropordertype is required; with it off, the field is optional again.
		boolean isAutoDropPlanBill = ((Boolean) this.getModel().getValue("isautodropplanbill")).booleanValue();
		ComboEdit dropOrderTypeCtrl = (ComboEdit) this.getControl("dropordertype");
		dropOrderTypeCtrl.setMustInput(isAutoDropPlanBill);
	}
}
