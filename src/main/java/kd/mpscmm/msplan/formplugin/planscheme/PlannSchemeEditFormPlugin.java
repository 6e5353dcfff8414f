/*
 * Fills the planname drop-down with one option per basedata-typed property of the
 * msplan_plantemplate entity each time the form's data is bound. afterBindData calls
 * initPlannameCombo, which loads the entity metadata and the combo control and gives up quietly if
 * either is missing. buildComboItems then walks the properties, skipping entry properties and
 * excluded keys, and passes each basedata property to createComboItem. Each item uses the property
 * name as both id and value, and the display name as its caption.
 */
package kd.mpscmm.msplan.formplugin.planscheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

/**
 * 单据表单插件
 */
public class PlannSchemeEditFormPlugin extends AbstractBillPlugIn {
	private static final String FIELD_PLANNAME = "planname";
	/**
	 * Property names that are never offered, even when they are basedata-typed. Entry properties
	 * are skipped separately in buildComboItems.
	 */
	private static final Set<String> EXCLUDE_FIELD_KEYS = new HashSet<>(Arrays.asList(
			"number",
			"name",
			"status",
			"enable",
			"creator",
			"createtime",
			"modifier",
			"modifytime",
			"masterid",
			"id",
			"qty",
			"datetime",
			"auxproperty"
	));

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		/*
			控件标识	planname

			选项集：使用计划模板的基础资料字段（排除指定字段）作为选项值。
		 */
		initPlannameCombo();
	}

	/**
	 * 初始化 planname ComboEdit 控件
	 * 根据计划模板实体的字段信息动态生成下拉选项
	 */
	private void initPlannameCombo() {
		// 获取计划模板实体元数据
		MainEntityType planTplType = EntityMetadataCache.getDataEntityType("msplan_plantemplate");
		// Without the template metadata there is nothing to list, so the control keeps the options
		// it already had.
		if (planTplType == null) {
			return;
		}

		// 获取 planname 控件
		ComboEdit plannameEdit = (ComboEdit) this.getControl(FIELD_PLANNAME);
		if (plannameEdit == null) {
			return;
		}

		// 构建选项列表
		// 获取所有属性字段信息并转换为 ComboItem 列表
		List<ComboItem> comboItems = buildComboItems(planTplType);
		// 设置选项
		plannameEdit.setComboItems(comboItems);
	}

	/**
	 * 构建下拉选项列表
	 * @param planTplType 实体元数据
	 * @return 选项列表
	 */
	private List<ComboItem> buildComboItems(MainEntityType planTplType) {
		List<ComboItem> comboItems = new ArrayList<>(10);
		
		// 获取所有属性字段信息
		DataEntityPropertyCollection properties = planTplType.getProperties();
		
		for (IDataEntityProperty prop : properties) {
			// A null name becomes the empty string, so the set lookup and the item id never
			// receive null.
			String fieldKey = prop.getName() != null ? prop.getName() : "";
			// 跳过分录
			if (prop instanceof EntryProp) {
				continue;
			}
			// 跳过排除名单
			if (EXCLUDE_FIELD_KEYS.contains(fieldKey)) {
				continue;
			}
			if(isTargetField(prop)){
				ComboItem comboItem = createComboItem(fieldKey,prop);
				comboItems.add(comboItem);
			}
		}

		return comboItems;
	}

	/**
	 * 判断是否是目标字段
	 * @param prop 字段属性
	 * @return 是否是目标字段
	 */
	private boolean isTargetField(IDataEntityProperty prop) {
		// 基础资料字段主要使用 BasedataProp
		return prop instanceof BasedataProp;
	}

	/**
	 * 创建下拉选项
	 * @param fieldKey 字段标识
	 * @param prop 字段属性
	 * @return 下拉选项
	 */
	private ComboItem createComboItem(String fieldKey, IDataEntityProperty prop) {
		ComboItem comboItem = new ComboItem();
		comboItem.setId(fieldKey);
		comboItem.setValue(fieldKey);
		// The caption falls back to the key. For example, a property named unit with no locale
		// display text is shown as "unit".
		String displayName = fieldKey;
		LocaleString localeStr = prop.getDisplayName();
		if (localeStr != null
				&& localeStr.getLocaleValue() != null) {
			displayName = localeStr.getLocaleValue();
		}
		comboItem.setCaption(new LocaleString(displayName));
		return comboItem;
	}
}
