/*
 * Supplies the names of fields to leave out of field mapping for the demand, supply and BOM
 * explosion models. All three return the same four creator and modifier fields.
 */
package kd.mpscmm.msplan.mrp.common.consts;

import java.util.HashSet;
import java.util.Set;

/**
 * Fields of the planning model entities that are not offered for field mapping: the record's own
 * bookkeeping, which no source bill supplies.
 */
public class BillFieldTransferNotSelectFieldConst {

    /**
     * A new set is built on each call, so a caller may add or remove names without affecting other
     * callers.
     */
    private static Set<String> bookkeepingFields() {
        Set<String> fields = new HashSet<>(8);
        fields.add("creator");
        fields.add("createtime");
        fields.add("modifier");
        fields.add("modifytime");
        return fields;
    }

    /** 需求单据模型 */
    public static Set<String> getDemandModelNotViewFields() {
        return bookkeepingFields();
    }

    /** 供应单据模型 */
    public static Set<String> getSupplyModelNotViewFields() {
        return bookkeepingFields();
    }

    /** BOM展开模型 */
    public static Set<String> getBomModelNotViewFields() {
        return bookkeepingFields();
    }
}
