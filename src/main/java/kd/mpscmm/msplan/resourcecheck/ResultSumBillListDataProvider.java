/*
 * Loads list rows for the check result entity, keeping only list fields whose keys contain no
 * underscore. It makes sure reserve10, reserve8 and reserve1 are among the fields, appending any
 * that are missing as entryentity fields. It then fetches the requested page through
 * ListDataProvider and sorts those rows in memory by reserve10 and reserve8 as integers, then
 * reserve1 as a string, all ascending.
 */
package kd.mpscmm.msplan.resourcecheck;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.filter.SortType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckParaUtils;

/**
 * 结果汇总取数设置（Bom_IntegrityCheck_S  Bom_Routeintegrity_S），需要按照reserve10、reserve8、reserve1进行升序排列
 */
public class ResultSumBillListDataProvider extends ListDataProvider {

    private static final String APPPARAM = "mpscmm-msplan-formplugin";
    private static final Log log = LogFactory.getLog(ResultSumBillListDataProvider.class);

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        //获取所有列的key，在进行过滤，去掉包含下划线的路径，也就是业务实体中的字段
        List<ListField> listFields = this.getListFields();
        // Keys with an underscore are dropped before the reserve fields are checked.
        List<ListField> newListFields = listFields.stream().filter(e -> !e.getKey().contains("_")).collect(Collectors.toList());
        boolean reserve10Bool = false;
        boolean reserve8Bool = false;
        boolean reserve1Bool = false;
        //校验列的情况,如果没有需要追加一个
        String reserve10 = "reserve10";
        String reserve8 = "reserve8";
        String reserve1 = "reserve1";
        for (ListField field : newListFields) {
            String key = field.getKey();
            if (reserve10.equals(key)) {
                reserve10Bool = true;
            }
            if (reserve8.equals(key)) {
                reserve8Bool = true;
            }
            if (reserve1.equals(key)) {
                reserve1Bool = true;
            }
        }
        // Appending missing fields makes sure each row has the three values the sort below reads.
        if (!reserve10Bool) {
            newListFields.add(this.getListField(reserve10));
        }
        if (!reserve8Bool) {
            newListFields.add(this.getListField(reserve8));
        }
        if (!reserve1Bool) {
            newListFields.add(this.getListField(reserve1));
        }
        // Fields must be set before super.getData, which queries with the current list fields.
        this.setListFields(newListFields);
        //取数，然后进行排序
        DynamicObjectCollection rows =  super.getData(start, limit);
        // Only the fetched page is sorted; example: rows (reserve10 2, reserve8 1) and (1, 5) sort
        // as (1, 5) first, and ties compare reserve1 as text, so "A10" comes before "A9".
        rows.sort(Comparator.comparingInt((DynamicObject obj) -> obj.getInt("entryentity.reserve10"))
                .thenComparing((DynamicObject obj) -> obj.getInt("entryentity.reserve8"))
                .thenComparing((DynamicObject obj) -> obj.getString("entryentity.reserve1")));
        // 查询结果
        return rows;
    }

    /**
     * 构建列对象信息
     * @param key 字段key
     * @return
     */
    private ListField getListField(String key) {
        //处理实体字段
        ListField listField = new ListField(key);
        listField.setEntityName("entryentity");
        listField.setClient(true);
        listField.setSortType(SortType.ASC);
        listField.setFieldName("entryentity." + key);
        IDataEntityProperty entryPropertied = ResourceCheckParaUtils.getIDataEntityProperty("msplan_checkresult", "entryentity." + key);
        listField.setSrcFieldProp(entryPropertied);
        return listField;
    }
}
