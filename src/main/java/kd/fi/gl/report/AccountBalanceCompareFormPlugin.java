/*
 * Supports an account balance comparison report between the main account book and a chosen target
 * account book type. registerListener limits the target book type picker to types that have an
 * account book in the current org. beforePropertyChanged turns a chosen target type into that
 * book's account table and rejects a type whose period type differs from the main one.
 * processRowData blanks repeated target-side columns and, when the org parameter "showbyaccountdc"
 * is on, moves amounts to the account's balance side. verifyQuery stops any query that has no
 * target book type.
 */
package kd.fi.gl.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLUtil;

public class AccountBalanceCompareFormPlugin extends AbstractReportFormPlugin {

    /**
     * Value of an account's "dc" string that marks a debit-direction account; setAmountByDC treats
     * any other value, null included, as credit.
     */
    private static final String DC_DEBIT = "1";

    @Override
    public void registerListener(EventObject eventObject) {

        IDataModel model = this.getModel();

        long orgid = (Long) model.getValue("org_id");
        BasedataEdit toaccounttype = this.getControl("tobooktype");
        // registerListener runs on every request, so orgid is the org of the request that opens
        // the F7.
        toaccounttype.addBeforeF7SelectListener(evt->{
            // 过滤账簿类型
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            // Appending to the list parameter's own filter list is what narrows the rows the
            // picker shows.
            List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
            QFilter orgf = new QFilter("org", "=", orgid);
            // Reads every account book of the org, fetching only its book type id.
            DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "bookstype", new QFilter[] {orgf});
            List<Long> typeid = new ArrayList<>(2);
            if (books != null) {
                for (DynamicObject book : books) {
                    typeid.add(book.getLong("bookstype"));
                }
            }
            // Example: if the org has books of types 10 and 20, the picker lists only types 10 and
            // 20.
            QFilter bookf = new QFilter("id", "in", typeid);
            qFilters.add(bookf);
        });


    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        IDataModel model = this.getModel();
        long orgid = (Long) model.getValue("org_id");
        String key = e.getProperty().getName();
        // Only "tobooktype" is handled; any other property passes through unchanged.
        switch(key){
            case "tobooktype":
                long booktypeId = 0L;
                // The new value can arrive either as a raw Long id or as a loaded object, so both
                // forms are reduced to booktypeId.
                if (e.getChangeSet()[0].getNewValue() instanceof Long) {
                    booktypeId = (Long) e.getChangeSet()[0].getNewValue();
                } else {
                    DynamicObject booktype = (DynamicObject) e.getChangeSet()[0].getNewValue();
                    // Clearing the book type also clears the target account table and skips the
                    // book lookup.
                    if (booktype == null) {
                        model.setValue("toaccounttable", null);
                        break;
                    }
                    booktypeId = booktype.getLong("id");
                }
                long periodTypeId = (Long) model.getValue("periodtype_id");


                // 查询账簿类型对应的账簿
                if (orgid != 0 && booktypeId != 0) {
                    QFilter orgf = new QFilter("org", "=", orgid);
                    QFilter bookTypeF = new QFilter("bookstype", "=", booktypeId);
                    DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "accounttable,periodtype", new QFilter[] {orgf, bookTypeF});
                    if (book == null) {
                        model.setValue("toaccounttable", null);
                        break;
                    }
                    // Example: main period type 1 and target book period type 2 throws the
                    // localized mismatch message before toaccounttable is touched.
                    if (book.getLong("periodtype") != periodTypeId) {
                        throw new KDBizException(ResManager.loadKDString("目标账簿类型对应的期间类型与主账簿期间类型不一致，不支持查询", "AccountBalanceCompareFormPlugin", "fi-gl-report"));
                    }
                    // The target book's account table id becomes the value of toaccounttable.
                    model.setValue("toaccounttable", book.getLong("accounttable"));
                }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    /**
     * A missing system parameter counts as false, so callers always get a non-null Boolean.
     */
    private Boolean isShowByAccDc(Long orgId) {
        Boolean bIsShowByAccountDC = (Boolean)GLUtil.getSystemParam("showbyaccountdc", orgId);
        if (bIsShowByAccountDC == null) {
            bIsShowByAccountDC = Boolean.FALSE;
        }
        return bIsShowByAccountDC;
    }

    /**
     * Moves an amount shown on the side opposite the account direction to the account's side as a
     * negative. Examples: a debit account with credit 50 ends with debit -50 and credit 0; a
     * credit account with debit 30 ends with debit 0 and credit -30. Amounts already on the
     * account's side stay as they are.
     */
    private void setAmountByDC(Boolean isShowByDC, DynamicObject row, String accountField, String debitField, String creditField) {
        if (!isShowByDC) {
            return;
        }
        DynamicObject account = row.getDynamicObject(accountField);
        if (account == null) {
            return;
        }

        String dc = account.getString("dc");
        BigDecimal debitAmt = row.getBigDecimal(debitField);
        BigDecimal creditAmt = row.getBigDecimal(creditField);
        if (DC_DEBIT.equals(dc)) {
            if (creditAmt.compareTo(BigDecimal.ZERO) > 0) {
                row.set(debitField, creditAmt.negate());
                row.set(creditField, 0);
            }
        } else {
            if (debitAmt.compareTo(BigDecimal.ZERO) > 0) {
                row.set(debitField, 0);
                row.set(creditField, debitAmt.negate());
            }
        }
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);

        // Hold the target account and currency of the last group start; starting at 0 means the
        // first row is never treated as a repeat unless both ids are 0.
        Long preAcctId = new Long(0);
        Long preCurrencyId = new Long(0);

        FilterInfo filterInfo = queryParam.getFilter();
        Long orgId = filterInfo.getLong("org");
        Boolean isShowByDC = isShowByAccDc(orgId);

        // Only the previous group is compared, so blanking depends on rows with the same target
        // account and currency being adjacent.
        for (DynamicObject row : rowData) {

            setAmountByDC(isShowByDC, row, "accountfor", "debitendfor", "creditendfor");

            Long newAccountId = row.getLong("accountto.id");
            Long currencyId = row.getLong("currencyfor.id");
            // Example: rows (A, CNY), (A, CNY), (B, CNY); the second row loses its target columns
            // and the third starts a new group.
            boolean isEql = preAcctId.equals(newAccountId) && preCurrencyId.equals(currencyId);
            if(isEql) {
                // Clears the target account, target amounts and differences so each group shows
                // them once; because accountto is now null, the later setAmountByDC call returns
                // early.
                row.set("accountto", null);
                row.set("debitcurto", null);
                row.set("creditcurto", null);
                row.set("debitendto", null);
                row.set("creditendto", null);
                row.set("debitdiffcur", null);
                row.set("creditdiffcur", null);
                row.set("debitdiffend", null);
                row.set("creditdiffend", null);
            } else{

                preAcctId = newAccountId;
                preCurrencyId = currencyId;


            }

            // Target-side amounts are adjusted after the repeat check, so only rows that keep
            // their target account are changed.
            setAmountByDC(isShowByDC, row, "accountto", "debitendto", "creditendto");
        }
    }


    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {

        FilterInfo filter = queryParam.getFilter();

        // With no target book type, shows a tip and returns false so no query runs.
        if(null == filter.getDynamicObject("tobooktype")){
            getView().showTipNotification(ResManager.loadKDString("请选择目标账簿类型。", "AccountBalanceCompareFormPlugin_1", "fi-gl-formplugin", new Object[0]));
            return false;
        }

        return true;
    }
}
