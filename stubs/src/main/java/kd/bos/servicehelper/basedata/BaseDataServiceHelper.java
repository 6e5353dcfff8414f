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
}
