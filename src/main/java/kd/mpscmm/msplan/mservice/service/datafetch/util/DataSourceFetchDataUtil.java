/*
 * Builds one query from a resource data config: the config's field transfer names the source
 * entity and the field pairs, its stored filter condition becomes a QFilter through the source
 * entity's metadata, and the caller's filter is added next to it. The returned DataSet is left
 * open for the caller to close.
 */
package kd.mpscmm.msplan.mservice.service.datafetch.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据源取数：按资源数据配置（mrp_resource_dataconfig）的实体字段映射从源单取数，
 * 源单记录经配置的过滤条件与调用方的附加条件过滤后，按映射转成目标字段，另带源单 id 列 billid。
 */
public class DataSourceFetchDataUtil {

    /**
     * @param dataConfigId 资源数据配置 id
     * @param params       取数参数（暂无）
     * @param extraFilter  附加在源单上的过滤条件，可为 null
     * @return 列为 billid 与映射的目标字段
     */
    public static DataSet getDataSetByModel(long dataConfigId, Map<String, Object> params, QFilter extraFilter) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(dataConfigId, "mrp_resource_dataconfig");
        DynamicObject transfer = config.getDynamicObject("billfieldtransfer");
        String srcEntity = transfer.getString("srcbill.number");
        // The id column always comes first as billid, and each entry row then appends a "source as
        // dest" alias; for example, rows qty→orderqty and bizdate→datetime give "id as billid,qty
        // as orderqty,bizdate as datetime".
        StringBuilder select = new StringBuilder("id as billid");
        for (DynamicObject row : transfer.getDynamicObjectCollection("entryentity")) {
            select.append(',').append(row.getString("sourcefieldname")).append(" as ").append(row.getString("destfieldname"));
        }
        List<QFilter> filters = new ArrayList<>();
        String filterTag = config.getString("filter_tag");
        // A blank filter_tag adds no condition from the config, leaving only the caller's filter.
        if (StringUtils.isNotBlank(filterTag)) {
            FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(srcEntity),
                    SerializationUtils.fromJsonString(filterTag, FilterCondition.class), false);
            builder.buildFilter(false);
            filters.add(builder.getQFilter());
        }
        filters.add(extraFilter);
        // The class name is passed as the query's algo key.
        return QueryServiceHelper.queryDataSet(DataSourceFetchDataUtil.class.getName(), srcEntity, select.toString(),
                filters.toArray(new QFilter[0]), null);
    }
}
