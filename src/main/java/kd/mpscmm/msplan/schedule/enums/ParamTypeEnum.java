/*
 * Maps each one-letter parameter type code to the names of the dialog fields that edit a value of
 * that type. ScheduleUtils sends these names to the dialog as the fields to show.
 */
package kd.mpscmm.msplan.schedule.enums;

/**
 * Types of a rule's parameter (ptype / pruletype codes) and the fields of the parameter dialog that
 * edit a value of that type.
 */
public enum ParamTypeEnum {
    BOOLEAN("A", "booleantype"),
    STRING("B", "paramvalue"),
    DECIMAL("C", "paramvalue"),
    LONG("D", "paramvalue"),
    DATETIME("E", "datetimetype"),
    /**
     * Base-data types show the type field as well as the value field.
     */
    BASEDATA("F", "basedatatype", "basedatavalue"),
    MULBASEDATA("I", "basedatatype", "mulbasedatavalue");

    private final String paramType;
    private final String[] fields;

    ParamTypeEnum(String paramType, String... fields) {
        this.paramType = paramType;
        this.fields = fields;
    }

    public String getParamType() {
        return paramType;
    }

    public String[] getFields() {
        return fields;
    }

    /** The type of this code; a string for an unknown code. */
    public static ParamTypeEnum of(String paramType) {
        // An unknown or null code gives STRING, because equals is called on the constant's code.
        for (ParamTypeEnum t : values()) {
            if (t.paramType.equals(paramType)) {
                return t;
            }
        }
        return STRING;
    }
}
