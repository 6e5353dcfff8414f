package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class SimpleFilterRow implements Serializable {
    private String fieldName;
    private String compareType;
    private List<FilterValue> value = new ArrayList<>();
    private String leftBracket = "";
    private String rightBracket = "";
    private String logic = "0";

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

    @Override
    public String toString() {
        return leftBracket + fieldName + " " + compareType + " " + (value.isEmpty() ? "" : value.get(0).getValue()) + rightBracket;
    }
}
