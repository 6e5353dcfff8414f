package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's base-data service. The stand-in shares no base data between orgs: an
 * org sees the records it created.
 */
public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }

    /** The filter with the org's visibility added, when the entity is created per org. */
    public static QFilter getLookUpListFilter(String entity, Long orgId, QFilter filter) {
        if (kd.bos.entity.EntityMetadataCache.getDataEntityType(entity).getProperty("createorg") == null) {
            return filter;
        }
        return getBaseDataFilter(entity, orgId).and(filter);
    }
}
