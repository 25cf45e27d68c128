/*
 * Holds flags and running amounts that describe one voucher's entries. Callers set the flags and
 * amounts while they go through the entries and read them back afterwards. A fresh instance has
 * every flag false and every amount zero, which stands for a voucher where nothing has been found
 * yet.
 */
package kd.fi.gl.formplugin.flex;

import java.math.BigDecimal;

/**
 * What one voucher's entries add up to when its cash-flow statuses (mainstatus, suppstatus) are
 * worked out again: which kinds of accounts and items it has and the amounts on them.
 */
public class CashflowCheck {
    /**
     * Every flag starts false, so a caller only needs to set those that hold.
     */
    private boolean profitAndLossValue;
    private boolean hasCash;
    private boolean hasPltype;
    private boolean hasOther;
    private boolean hasMainCf;
    private boolean needDesign;
    private boolean plMainCf;
    private boolean hasSuppCf;
    /**
     * The amounts start at BigDecimal.ZERO rather than null, so a caller can add to them without a
     * null check.
     */
    private BigDecimal cashAmount = BigDecimal.ZERO;
    private BigDecimal suppAcctAmount = BigDecimal.ZERO;
    private BigDecimal mainCfAmount = BigDecimal.ZERO;
    private BigDecimal dealactivityAmount = BigDecimal.ZERO;
    private BigDecimal suppCfAmount = BigDecimal.ZERO;

    public boolean isProfitAndLossValue() {
        return profitAndLossValue;
    }

    public void setProfitAndLossValue(boolean profitAndLossValue) {
        this.profitAndLossValue = profitAndLossValue;
    }

    public boolean isHasCash() {
        return hasCash;
    }

    public void setHasCash(boolean hasCash) {
        this.hasCash = hasCash;
    }

    public boolean isHasPltype() {
        return hasPltype;
    }

    public void setHasPltype(boolean hasPltype) {
        this.hasPltype = hasPltype;
    }

    public boolean isHasOther() {
        return hasOther;
    }

    public void setHasOther(boolean hasOther) {
        this.hasOther = hasOther;
    }

    public boolean isHasMainCf() {
        return hasMainCf;
    }

    public void setHasMainCf(boolean hasMainCf) {
        this.hasMainCf = hasMainCf;
    }

    public boolean isNeedDesign() {
        return needDesign;
    }

    public void setNeedDesign(boolean needDesign) {
        this.needDesign = needDesign;
    }

    public boolean isPlMainCf() {
        return plMainCf;
    }

    public void setPlMainCf(boolean plMainCf) {
        this.plMainCf = plMainCf;
    }

    public boolean isHasSuppCf() {
        return hasSuppCf;
    }

    public void setHasSuppCf(boolean hasSuppCf) {
        this.hasSuppCf = hasSuppCf;
    }

    public BigDecimal getCashAmount() {
        return cashAmount;
    }

    /**
     * The setters store what they are given as it is. Passing null replaces the zero start value,
     * and a later add would then fail.
     */
    public void setCashAmount(BigDecimal cashAmount) {
        this.cashAmount = cashAmount;
    }

    public BigDecimal getSuppAcctAmount() {
        return suppAcctAmount;
    }

    public void setSuppAcctAmount(BigDecimal suppAcctAmount) {
        this.suppAcctAmount = suppAcctAmount;
    }

    public BigDecimal getMainCfAmount() {
        return mainCfAmount;
    }

    public void setMainCfAmount(BigDecimal mainCfAmount) {
        this.mainCfAmount = mainCfAmount;
    }

    public BigDecimal getDealactivityAmount() {
        return dealactivityAmount;
    }

    public void setDealactivityAmount(BigDecimal dealactivityAmount) {
        this.dealactivityAmount = dealactivityAmount;
    }

    public BigDecimal getSuppCfAmount() {
        return suppCfAmount;
    }

    public void setSuppCfAmount(BigDecimal suppCfAmount) {
        this.suppCfAmount = suppCfAmount;
    }
}
