/*
 * Looks up, through the cached mapping query, which source bills have enabled field mappings into
 * a given entity, and tells whether a loaded record is a real one by checking its primary key.
 */
package kd.mpscmm.msplan.mservice.service.alloc.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads the bill field mappings (sbs_billfieldmapping) that feed allocation entities.
 */
public class AllocFieldMapHelper {

    /**
     * Adds to entitys the source bill numbers of the enabled mappings whose target is the given
     * entity, and returns it.
     */
    public static Set<String> getSrcEntityByTargetEntity(String targetEntity, Set<String> entitys) {
        // Both conditions are passed together, so a mapping counts only when it targets this
        // entity and is enabled.
        QFilter target = new QFilter("targetobj.number", "=", targetEntity);
        QFilter enable = new QFilter("isenable", "=", Boolean.TRUE);
        for (DynamicObject mapping : BusinessDataServiceHelper.loadFromCache("sbs_billfieldmapping", new QFilter[]{target, enable}).values()) {
            String number = mapping.getString("sourcebill.number");
            // Mappings with a null or empty source number are skipped; since entitys is a set, a
            // source named by several mappings is added only once.
            if (number != null && !number.isEmpty()) {
                entitys.add(number);
            }
        }
        return entitys;
    }

    /**
     * True when there is no record: null, or a record whose pk is empty or 0.
     */
    public static boolean isNull(DynamicObject obj) {
        if (obj == null) {
            return true;
        }
        Object pk = obj.getPkValue();
        // The pk is compared through toString, so both a Long 0 and a String "0" count as no
        // record.
        return pk == null || "".equals(pk.toString()) || "0".equals(pk.toString());
    }
}
