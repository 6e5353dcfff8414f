package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the platform's filter row: compareType is the comparison itself (=, <>, >, >=, <, <=, like, in). */
public class SimpleFilterRow {
    private String leftBracket = "";
    private String rightBracket = "";
    private String logic = "0";
    private String fieldName;
    private String compareType;
    private List<FilterValue> value = new ArrayList<>();

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value;
    }
}
