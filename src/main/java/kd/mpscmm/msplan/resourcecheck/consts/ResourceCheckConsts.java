package kd.mpscmm.msplan.resourcecheck.consts;

/**
 * 资源检查常量
 */
public class ResourceCheckConsts {
    /** Primary key of the single msplan_rc_paramset record. */
    public static final Long KEY_PARAMDEFID = 1L;
}
