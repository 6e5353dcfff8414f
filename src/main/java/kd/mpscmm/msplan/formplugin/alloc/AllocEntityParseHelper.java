/*
 * Resolves a dotted property path such as "entryentity.material.name" against an entity's metadata
 * and builds a readable caption from it. findPropertys walks the path one segment at a time: a
 * first-level field, then optionally a field inside an entry, then up to two levels of basedata
 * references, and ends with any unresolved tail as a single null-valued entry.
 * buildPropFullCaption takes that ordered map, prefixes the caption of the table holding the first
 * field, and joins the display names with ".".
 */
package kd.mpscmm.msplan.formplugin.alloc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * 分摊字段构造器
 */
public class AllocEntityParseHelper {

	/**
	 *
	 * @param mainType
	 *            实体单据对象
	 * @param fullPropName
	 *            属性完整路径，比如entryentity.entryentity1.fff
	 * @return 返回完整字段中文名称
	 */
	public static String buildPropFullCaption(EntityType mainType, String fullPropName) {
		// Captions are collected in path order, starting with the table caption.
		List<String> captions = new ArrayList<>();
		Map<String, IDataEntityProperty> props = findPropertys(mainType, fullPropName);
		// findPropertys puts at least one entry in the map whenever it returns, so next() has a
		// value; the first field decides which table caption leads.
		IDataEntityProperty firstProp = props.entrySet().iterator().next().getValue();
		if (firstProp != null) {
			IDataEntityType parentType = null;
			// For an entry, the leading caption is the entry's own item type rather than the
			// entity containing it.
			if (firstProp instanceof EntryProp) {
				parentType = ((EntryProp) firstProp).getItemType();
			} else {
				parentType = firstProp.getParent();
			}
			// Fields on the main entity are labelled with the bill-header caption; fields in an
			// entry get that entry's display name.
			if (parentType instanceof MainEntityType) {
				captions.add(ResManager.loadKDString("单据头", "AllocEntityParseHelper_0", "mpscmm-msplan-formplugin"));
			} else if (parentType instanceof EntityType) {
				LocaleString displayCaption = ((EntityType) parentType).getDisplayName();
				captions.add(displayCaption == null ? "" : displayCaption.toString());
			}
		}

		for (Map.Entry<String, IDataEntityProperty> item : props.entrySet()) {
			if (item.getValue() == null) { // 未匹配到字段时，直接取原字段名称
				captions.add(item.getKey());
				continue;
			}
			IDataEntityProperty property = item.getValue();
			// The entry's name is already present as the leading caption, so it is not repeated.
			if (property instanceof EntryProp) { // 如果是单据体，不需要名称
				continue;
			}
			if (property instanceof DynamicProperty) {
				LocaleString displayCaption = ((DynamicProperty) property).getDisplayName();
				captions.add(displayCaption == null ? item.getKey() : displayCaption.toString());
				continue;
			}
			captions.add(item.getKey());
		}
		// Example: for "entryentity.material.name" the result is
		// "EntryCaption.MaterialCaption.NameCaption"; an unresolved tail shows up under its raw
		// path.
		return StringUtils.join(captions.toArray(), ".");
	}

	/**
	 *
	 * @param mainType
	 *            实体单据对象
	 * @param fullPropName
	 *            属性完整路径，比如entryentity.entryentity1.fff
	 * @return 返回每个字段对象
	 */
	public static Map<String, IDataEntityProperty> findPropertys(EntityType mainType, String fullPropName) {
		Map<String, IDataEntityProperty> props = new LinkedHashMap<>();
		// The entity's own name or "billhead" refers to the whole header, represented by the
		// primary key under the original string.
		if (mainType.getName().equalsIgnoreCase(fullPropName) || "billhead".equalsIgnoreCase(fullPropName)) {
			props.put(fullPropName, mainType.getPrimaryKey());
			return props;
		}

		IDataEntityProperty prop = null;
		String[] keys = fullPropName.split("\\."); // 全路径字段按.分隔
		// Holds the segments not yet resolved; each successful lookup removes the front one, so
		// what is left is always a trailing run of the path.
		List<String> unknowKeys = new ArrayList<>(keys.length);
		for (int i = 0; i < keys.length; i++) {
			unknowKeys.add(keys[i]);
		}

		int nextKeyIndex = 1;
		String key1 = keys[0];
		if (keys.length == 1) { // 字段全路径只有1个字段，直接从实体对象的第一层中找到匹配
			prop = mainType.findProperty(key1);
			if (prop != null) {
				props.put(key1, prop);
			} else {
				props.put(key1, null); // 字段如果不存在，默认返回未匹配
			}
			unknowKeys.clear();
		} else if (keys.length > 1) { // 字段全路径有多个字段，需要查看下一层
			// 第一层未匹配到字段时，整个路径视为未匹配
			prop = mainType.findProperty(key1);
			if (prop == null) {
				// If the first segment does not resolve, the whole path becomes one unmatched
				// entry.
				props.put(fullPropName, null);
				unknowKeys.clear();
			} else {
				props.put(key1, prop);
				unknowKeys.remove(0);
				String key2 = keys[nextKeyIndex];
				if (prop instanceof EntryProp) { // 如果第一层是单据体，需要下一层字段是从单据体获取
					// Entry fields are searched on the main entity by bare name first, then by the
					// "entry.field" form.
					prop = mainType.findProperty(key2);
					if (prop == null) {
						// 相对路径不存在，再尝试用完整路径获取
						prop = mainType.findProperty(key1 + "." + key2);
					}
					// The index advances even on failure; prop is then null, the basedata step is
					// skipped, and key2 with everything after it stays in unknowKeys.
					nextKeyIndex++;
					if (prop != null) {
						props.put(key2, prop);
						unknowKeys.remove(0);
					}
				}
				// A basedata field with more segments is followed into its referenced entity.
				if (prop instanceof BasedataProp && keys.length > nextKeyIndex) {
					key2 = keys[nextKeyIndex];
					nextKeyIndex++;
					BasedataProp bdProp = (BasedataProp) prop;
					MainEntityType baseEntityType = (MainEntityType) bdProp.getComplexType();
					IDataEntityProperty subProperty = null;
					// The primary key name is checked explicitly before the general property
					// lookup.
					if (baseEntityType.getPrimaryKey().getName().equals(key2)) {
						subProperty = baseEntityType.getPrimaryKey();
					} else {
						subProperty = baseEntityType.findProperty(key2);
					}
					if (subProperty != null) {
						props.put(key2, subProperty);
						unknowKeys.remove(0);
					}
					// A second basedata hop is attempted; segments beyond it are never resolved
					// and fall into the unknown tail.
					if (subProperty instanceof BasedataProp && keys.length > nextKeyIndex) {
						String key3 = keys[nextKeyIndex];
						nextKeyIndex++;
						BasedataProp bdProp2 = (BasedataProp) subProperty;
						MainEntityType baseEntityType2 = (MainEntityType) bdProp2.getComplexType();
						IDataEntityProperty subProperty2 = null;
						if (baseEntityType2.getPrimaryKey().getName().equals(key3)) {
							subProperty2 = baseEntityType2.getPrimaryKey();
						} else {
							subProperty2 = baseEntityType2.findProperty(key3);
						}
						if (subProperty2 != null) {
							props.put(key3, subProperty2);
							unknowKeys.remove(0);
						}
					}
				}
			}
		}
		// Leftover segments are joined into one null-valued key, e.g. "entryentity.qty.x" with qty
		// a plain field gives {entryentity, qty, "x"→null}.
		if (unknowKeys.size() > 0) {
			props.put(StringUtils.join(unknowKeys, "."), null);
		}
		return props;
	}
}
