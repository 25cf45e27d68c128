/*
 * Reads voucher header fields and per-row entry fields from a form data model and casts each to a
 * typed value, so callers avoid repeating field keys and casts. Header getters pass a field key to
 * the model, and row getters also pass a row index, mostly through getEntryValue. Every BigDecimal
 * getter turns a null into BigDecimal.ZERO, while the long and boolean getters unbox directly, so
 * a null there throws NullPointerException. The only state is the model reference, fixed at
 * construction.
 */
package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.bd.rate.RateType;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.util.ContextUtil;

public class VoucherEditValueGetter {

    /**
     * Model that every getter reads from; it is final and never replaced.
     */
    private final IDataModel voucherEditModel;

    protected VoucherEditValueGetter(IDataModel voucherEditModel){
        // Rejecting null here lets every getter dereference the model without a check.
        Objects.requireNonNull(voucherEditModel);
        this.voucherEditModel = voucherEditModel;
    }

    protected long getId() {
        // Casting the Object result to long unboxes a Long, so a null value throws
        // NullPointerException and any other number type throws ClassCastException.
        return (long) voucherEditModel.getValue("id");
    }

    protected long getOrgId() {
        // The key comes from Voucher.id_ and the value is unboxed as a long, unlike
        // getPeriodDynObj, which reads the plain "period" key as an object.
        return (long) voucherEditModel.getValue(Voucher.id_("org"));
    }

    protected long getBookTypeId() {
        return (long) voucherEditModel.getValue(Voucher.id_("booktype"));
    }

    protected long getPeriodId() {
        return (long) voucherEditModel.getValue(Voucher.id_("period"));
    }

    protected DynamicObject getPeriodDynObj() {
        return (DynamicObject) voucherEditModel.getValue("period");
    }

    protected long getAccountTableId() {
         // Derived from the org, book type and period ids read above; all three reads unbox, so
         // each field must already hold a value.
         return AccSysUtil.getCurPeriodAccountTableId(getOrgId(), getBookTypeId(), getPeriodId());
    }

    protected DynamicObject getBook() {
        return (DynamicObject) voucherEditModel.getValue("book");
    }

    protected Date getBookDate() {
        return (Date)voucherEditModel.getValue("bookeddate");
    }

    protected Date getBizDate() {
        return (Date)voucherEditModel.getValue("bizdate");
    }

    protected String getStatus() {
        return (String) voucherEditModel.getValue("billstatus");
    }

    protected String getVoucherBillNo() {
        return (String)voucherEditModel.getValue("billno");
    }

    protected DynamicObject getLoaclCurrency() {
        return (DynamicObject)voucherEditModel.getValue("localcur");
    }

    protected long getSystemUserId(){
        // Taken from the request context rather than the model, so it does not depend on the
        // voucher being edited.
        return ContextUtil.getUserId();
    }

    protected String getMainStatus(){
        return (String) voucherEditModel.getValue("mainstatus");
    }

    protected String getSuppStatus(){
        return (String) voucherEditModel.getValue("suppstatus");
    }

    protected String getSourceType() {
        return (String) voucherEditModel.getValue("sourcetype");
    }

    protected boolean isReverse(){
        // Unboxed directly, so an unset flag throws rather than reading as false.
        return (boolean) voucherEditModel.getValue("isreverse");
    }

    protected boolean isPost(){
        return (boolean) voucherEditModel.getValue("ispost");
    }

    protected boolean hasReverse(){
        return (boolean) voucherEditModel.getValue("hasreverse");
    }

    protected BigDecimal getCashUnused(){
        BigDecimal cashUnused = (BigDecimal) voucherEditModel.getValue("cashunused");
        // A null amount is returned as zero so callers can do arithmetic without a null check.
        return (null == cashUnused) ? BigDecimal.ZERO : cashUnused;
    }

    protected BigDecimal getPlUnused(){
        BigDecimal plUnused = (BigDecimal) voucherEditModel.getValue("plunused");
        return (null == plUnused) ? BigDecimal.ZERO : plUnused;
    }

    protected BigDecimal getCashTotal(){
        BigDecimal cashUnused = (BigDecimal) voucherEditModel.getValue("cashtotal");
        // The value read is the "cashtotal" field; as with the other amounts, null becomes zero.
        return (null == cashUnused) ? BigDecimal.ZERO : cashUnused;
    }

    protected BigDecimal getPlTotal(){
        BigDecimal plUnused = (BigDecimal) voucherEditModel.getValue("pltotal");
        return (null == plUnused) ? BigDecimal.ZERO : plUnused;
    }

    protected long getCurrencyId(int rowIndex){
        // Reads the model directly instead of through getEntryValue, with the same effect; a
        // missing currency on the row throws on unboxing.
        return (long) voucherEditModel.getValue(Voucher.id_("currency"), rowIndex);
    }

    protected DynamicObject getAccount(int rowIndex) {
        return (DynamicObject)getEntryValue("account", rowIndex);
    }

    protected long getAccountId(int rowIndex) {
        return (long)getEntryValue(Voucher.id_("account"),rowIndex);
    }

    protected BigDecimal getCreditLocal(int rowIndex) {
        // A row with no credit amount yields zero, as with the debit and cash flow amounts below.
        BigDecimal bigDecimal = (BigDecimal)getEntryValue("creditlocal", rowIndex);

        return (bigDecimal == null) ? BigDecimal.ZERO : bigDecimal;
    }

    protected BigDecimal getDebitLocal(int rowIndex) {
        BigDecimal bigDecimal = (BigDecimal)getEntryValue("debitlocal", rowIndex);
        return (bigDecimal == null) ? BigDecimal.ZERO : bigDecimal;
    }

    protected BigDecimal getMainCfAmount(int rowIndex) {
        BigDecimal bigDecimal = (BigDecimal)getEntryValue("maincfamount", rowIndex);
        return (bigDecimal == null) ? BigDecimal.ZERO : bigDecimal;
    }

    protected BigDecimal getSuppCfAmount(int rowIndex) {
        BigDecimal bigDecimal = (BigDecimal)getEntryValue("suppcfamount", rowIndex);
        return (bigDecimal == null) ? BigDecimal.ZERO : bigDecimal;
    }

    protected DynamicObject getMainCfItem(int rowIndex) {
        return (DynamicObject)getEntryValue("maincfitem", rowIndex);
    }

    protected DynamicObject getSuppCfItem(int rowIndex) {
        return (DynamicObject)getEntryValue("suppcfitem", rowIndex);
    }

    protected DynamicObject getCyrrency(int rowIndex) {
        return (DynamicObject)getEntryValue("currency", rowIndex);
    }

    protected DynamicObject getMeasureunit(int rowIndex) {
        return (DynamicObject)getEntryValue("measureunit", rowIndex);
    }

    protected RateType getRateType(int rowIndex) {
        // The row stores the rate type as a string, which RateType.getRateType converts to the
        // enum.
        return RateType.getRateType((String)getEntryValue("ratetype", rowIndex));
    }

    protected DynamicObjectCollection getVoucherEntries(){
        // Returns the whole entry collection rather than a single row.
        return voucherEditModel.getEntryEntity("entries");
    }

    protected Map<String, Object> getAssgrpValue(int rowIndex) {
        DynamicObject assgrpDynValue = (DynamicObject) getEntryValue("assgrp", rowIndex);
        // A row without an auxiliary group yields an empty, modifiable map, so callers can test
        // isEmpty() or putAll without a null check.
        if(assgrpDynValue == null) {
            return new HashMap<>(16);
        }
        // Parses the group's "value" string as flex JSON and returns its field-to-value map.
        FlexValueJson flexValueJson = new FlexValueJson(assgrpDynValue.getString("value"));
        return flexValueJson.getValueMap();
    }

    private Object getEntryValue(String key, int rowIndex){
        // Single path for the row reads in this class, all of which pass the same row index to the
        // model.
        return voucherEditModel.getValue(key, rowIndex);
    }

}
