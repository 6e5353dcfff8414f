/*
 * Serializable bean for one plan order to be created: the dimension key and indicator number
 * locate the cell, alongside the date and quantity to save. No field is checked, so any of them
 * may be null.
 */
package kd.mpscmm.common.planscheme.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 待保存的新建计划订单
 */
public class NewPlanOrder implements Serializable {
    private static final long serialVersionUID = 1L;
    private String dimKey;
    private String indicatorNumber;
    private Date date;
    private BigDecimal qty;

    public String getDimKey() {
        return dimKey;
    }

    public void setDimKey(String dimKey) {
        this.dimKey = dimKey;
    }

    public String getIndicatorNumber() {
        return indicatorNumber;
    }

    public void setIndicatorNumber(String indicatorNumber) {
        this.indicatorNumber = indicatorNumber;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }
}
