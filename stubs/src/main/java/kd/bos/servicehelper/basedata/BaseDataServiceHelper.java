package kd.bos.servicehelper.basedata;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's base-data service: an org sees the base data it created. */
public class BaseDataServiceHelper {
    public static QFilter getLookUpListFilter(String entity, Long orgId, QFilter filter) {
        if (EntityMetadataCache.getDataEntityType(entity).getProperty("createorg") == null) {
            return filter;
        }
        return new QFilter("createorg", "=", orgId).and(filter);
    }
}
