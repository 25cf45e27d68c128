/*
 * The page's choices are read and the matching vouchers loaded, then each voucher is tested
 * against each chosen check type. The result entry is rebuilt from the problems found, and the
 * progress percentage is written to the page cache after each voucher. The page cache is the only
 * state that execute shares with onProgress, which can be called while the checks are still
 * running.
 */
package kd.fi.gl.util.voucher.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 凭证检查: checks the vouchers of the orgs chosen on a page (orgs, and the period selperiod when
 * one is chosen) for the check types chosen (voucherchecktype, comma-joined values), lists what it
 * finds in the page's entryentity (one "voucher number: problem" a row, field assvals) and reports
 * its progress to the page's progress bar.
 */
public class VoucherCheckExecutor implements ProgresssListener {

    /**
     * This is the page-cache key under which execute writes the percentage done and onProgress
     * reads it.
     */
    private static final String PROGRESS = "vouchercheckprogress";
    private static final String RESULT_ENTRY = "entryentity";

    private final String pageId;

    public VoucherCheckExecutor(String pageId) {
        this.pageId = pageId;
    }

    /** Runs the checks and lists the problems on the page. */
    public void execute() {
        IFormView view = SessionManager.getCurrent().getView(pageId);
        IDataModel model = view.getModel();
        // The bar is reset so that a second run starts at 0 and not at the last run's 100.
        view.getPageCache().put(PROGRESS, "0");
        Set<VoucherCheckType> types = EnumSet.noneOf(VoucherCheckType.class);
        Object chosen = model.getValue("voucherchecktype");
        // Values that VoucherCheckType.of maps to null are skipped. The EnumSet drops duplicates
        // and runs the types in declaration order.
        for (String value : String.valueOf(chosen == null ? "" : chosen).split(",")) {
            VoucherCheckType type = VoucherCheckType.of(value);
            if (type != null) {
                types.add(type);
            }
        }
        List<Object> orgIds = new ArrayList<>();
        DynamicObjectCollection orgs = (DynamicObjectCollection) model.getValue("orgs");
        if (orgs != null) {
            for (DynamicObject org : orgs) {
                // Each row of the multi-select org field holds the chosen org in fbasedataid.
                orgIds.add(org.getDynamicObject("fbasedataid").getPkValue());
            }
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", orgIds));
        DynamicObject period = (DynamicObject) model.getValue("selperiod");
        // When no period is chosen, the vouchers of every period of the orgs are checked.
        if (period != null) {
            filters.add(new QFilter("period", "=", period.getPkValue()));
        }
        DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher",
                "id,billno,org,book,period,bookeddate,entries", filters.toArray(new QFilter[0]));
        List<String> problems = new ArrayList<>();
        for (int i = 0; i < vouchers.length; i++) {
            for (VoucherCheckType type : types) {
                // Each failed type gives its own problem line, so a voucher failing two checks
                // appears twice.
                if (fails(vouchers[i], type)) {
                    problems.add(vouchers[i].getString("billno") + ": " + type.getDescription());
                }
            }
            // Integer division is used, so the 3rd of 7 vouchers gives 300 / 7 = 42. With no
            // vouchers the loop never runs, so there is no division by zero.
            view.getPageCache().put(PROGRESS, String.valueOf((i + 1) * 100 / vouchers.length));
        }
        // The old results are cleared first, so a rerun replaces them instead of adding to them.
        model.deleteEntryData(RESULT_ENTRY);
        model.beginInit();
        for (String problem : problems) {
            model.setValue("assvals", problem, model.createNewEntryRow(RESULT_ENTRY));
        }
        model.endInit();
        view.updateView(RESULT_ENTRY);
        // The bar is set to 100 even when no voucher matched.
        view.getPageCache().put(PROGRESS, "100");
    }

    private static boolean fails(DynamicObject voucher, VoucherCheckType type) {
        DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
        switch (type) {
            case UNBALANCED:
                // Local debits minus local credits over all entries must come to zero, with
                // missing amounts counted as 0. For example, a debit of 100 against a credit of
                // 99.99 leaves 0.01 and fails.
                BigDecimal balance = BigDecimal.ZERO;
                for (DynamicObject entry : entries) {
                    balance = balance.add(amount(entry, "debitlocal")).subtract(amount(entry, "creditlocal"));
                }
                return balance.signum() != 0;
            // A voucher with no period or no booked date fails. A date equal to the period's begin
            // or end date is inside the period.
            case DATE_OUT_OF_PERIOD:
                DynamicObject period = voucher.getDynamicObject("period");
                Date booked = voucher.getDate("bookeddate");
                return period == null || booked == null || booked.before(period.getDate("begindate"))
                        || booked.after(period.getDate("enddate"));
            // The remaining types are checked per entry, and the voucher fails at the first entry
            // whose account fails. Entries without an account are skipped.
            default:
                for (DynamicObject entry : entries) {
                    DynamicObject account = entry.getDynamicObject("account");
                    if (account != null && failsAccount(voucher, entry, account, type)) {
                        return true;
                    }
                }
                return false;
        }
    }

    private static boolean failsAccount(DynamicObject voucher, DynamicObject entry, DynamicObject account,
            VoucherCheckType type) {
        if (type == VoucherCheckType.NOT_LEAF_ACCOUNT) {
            return !account.getBoolean("isleaf");
        }
        if (type == VoucherCheckType.OTHER_ACCOUNT_TABLE) {
            DynamicObject book = voucher.getDynamicObject("book");
            // A voucher without a book passes this check.
            return book != null && account.getLong("accounttable_id") != book.getLong("accounttable_id");
        }
        // Any other type checks required dimensions. The entry's assvals JSON is keyed by flex
        // field, and a required dimension with no value there fails.
        DynamicObject assgrp = entry.getDynamicObject("assgrp");
        String values = assgrp == null ? null : assgrp.getString("assvals");
        JSONObject given = values == null || values.isEmpty() ? new JSONObject() : JSONObject.parseObject(values);
        // An account without check items has no required dimensions, so it passes.
        if (!account.containsProperty("checkitementry")) {
            return false;
        }
        for (DynamicObject item : account.getDynamicObjectCollection("checkitementry")) {
            DynamicObject dimension = item.getDynamicObject("asstactitem");
            if (item.getBoolean("isrequire") && dimension != null && given.get(dimension.getString("flexfield")) == null) {
                return true;
            }
        }
        return false;
    }

    private static BigDecimal amount(DynamicObject entry, String field) {
        BigDecimal value = entry.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }

    /** The share of the vouchers checked so far. */
    @Override
    public void onProgress(ProgressEvent evt) {
        // This reads the percentage that execute last stored, and reports 0 when nothing has been
        // stored yet.
        String progress = SessionManager.getCurrent().getView(pageId).getPageCache().get(PROGRESS);
        evt.setProgress(progress == null ? 0 : Integer.parseInt(progress));
    }
}
