/*
 * Serializable bean for one display period of a plan: its name, its period type and show type as
 * combo codes, its start and end dates, and a completeness flag. The setters store values as given
 * and do not check that the start comes before the end.
 */
package kd.mpscmm.common.planscheme.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 计划展示期间：一列期间的名称、类型、展示方式、起止日期及是否完整
 */
public class PlanPeriod implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String periodType;
    private String showType;
    private Date start;
    private Date end;
    /**
     * False until it is set, since a primitive boolean has no null.
     */
    private boolean complete;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPeriodType() {
        return periodType;
    }

    public void setPeriodType(String periodType) {
        this.periodType = periodType;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }
}
