/*
 * Works on two report lists of notices, send and receive: it sums their amount columns, opens a
 * row's voucher, and ties or unties notices by writing their checkstatus and check log rows.
 * Manual checking takes the selected rows of both lists. Automatic checking pairs unchecked rows
 * one to one by equal amount. Cancelling finds the check ids logged for the selected notices and
 * unchecks every notice of those checks. Each public check method reports its outcome through a
 * notification on the send list's view and returns whether anything was written.
 */
package kd.fi.gl.report.notice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.DateUtils;
import kd.fi.gl.util.VoucherUtil;

/**
 * Helpers of the notice check reports (往来通知单勾稽): the send and receive lists show notices (a row's
 * id is the notice's, its amount column the amount). Checking ties the chosen notices of both lists
 * together: they are marked checked (checkstatus "1") and each gets a row in the entity's check log
 * (entity id + "checklog": checkid, notice, voucher, voucherentry) under one check id.
 */
public class NoticeRptFormHelper {
    /**
     * Values stored in checkstatus; tests compare only against CHECKED, so any other stored value,
     * UNCHECKED or not, counts as not checked.
     */
    private static final String CHECKED = "1";
    private static final String UNCHECKED = "0";

    private NoticeRptFormHelper() {
    }

    /** The base currency of the org's main book, or null when it has none. */
    public static Long getLocalCurrencyId(long orgId) {
        AccountBookInfo book = AccSysUtil.getDefaultBookFromAccSys(orgId);
        return book == null ? null : book.getBaseCurrencyId();
    }

    /**
     * Both month bounds start from the date as returned by DateUtils.getDataFormat(date, true) and
     * change only the day of month, keeping whatever time of day that call gives.
     */
    public static Date getMonthStartDate(Date date) {
        Calendar calendar = dayStart(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    public static Date getMonthEndDate(Date date) {
        Calendar calendar = dayStart(date);
        // getActualMaximum gives the month's real length: 31 for January, 30 for April, 29 for
        // February in a leap year and 28 otherwise.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    private static Calendar dayStart(Date date) {
        // Calendar.getInstance uses the default time zone and locale, so the month bounds follow
        // the server's zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.getDataFormat(date, true));
        return calendar;
    }

    /** Opens the voucher of the clicked notice row. */
    public static void hyperToVoucher(ReportList list, HyperLinkClickEvent evt) {
        // The event's row index addresses the list's report model; a row with no voucher column or
        // a voucher id of 0 opens nothing.
        DynamicObject row = list.getReportModel().getRowData(evt.getRowIndex());
        long voucherId = idOf(row, "voucher");
        if (voucherId != 0L) {
            // The org passed is the row's org id, or 0 when the row has no org column or it is
            // empty.
            VoucherUtil.hyperVoucher(idOf(row, "org"), voucherId, list.getView());
        }
    }

    /**
     * Reads a field as a long id: 0 when the column is absent or null, the primary key for a
     * base-data object, otherwise the value's text parsed as a long, which throws
     * NumberFormatException for non-numeric text.
     */
    private static long idOf(DynamicObject row, String field) {
        if (!row.containsProperty(field)) {
            return 0L;
        }
        Object value = row.get(field);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    /** The sum of the amount column over all rows. */
    public static BigDecimal getSumResult(ReportList list) {
        IReportListModel model = list.getReportModel();
        // Builds indexes 0 to rowCount-1 so the whole-list total shares getTotalAmount's summing;
        // an empty list sums to zero.
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < model.getRowCount(); i++) {
            rows.add(i);
        }
        return getTotalAmount(list, rows);
    }

    /** The sum of the amount column over the given rows. */
    public static BigDecimal getTotalAmount(ReportList list, List<Integer> rows) {
        BigDecimal total = BigDecimal.ZERO;
        IReportListModel model = list.getReportModel();
        for (Integer index : rows) {
            BigDecimal amount = amountOf(model.getRowData(index));
            // A row with no amount column adds nothing; e.g. amounts 100, none and 50.5 give
            // 150.5.
            total = amount == null ? total : total.add(amount);
        }
        return total;
    }

    /** The row's "amount", or its first column whose name ends with amount. */
    private static BigDecimal amountOf(DynamicObject row) {
        // An exact amount column wins; otherwise the first property, in the entity type's order,
        // whose name ends in amount (e.g. sendamount) is used.
        if (row.containsProperty("amount")) {
            return row.getBigDecimal("amount");
        }
        for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
            if (property.getName().endsWith("amount")) {
                return row.getBigDecimal(property.getName());
            }
        }
        return null;
    }

    /**
     * Checks the chosen rows of both lists together; they must all be unchecked, some chosen on
     * each side, and their amounts must agree.
     */
    public static boolean manualCheckNoticeOnRptForm(ReportList send, ReportList receive, String entity, long orgId) {
        IFormView view = send.getView();
        List<Integer> sendRows = rowsOf(send.getSelectRows());
        List<Integer> receiveRows = rowsOf(receive.getSelectRows());
        // Both lists need at least one selected row; otherwise nothing is loaded or written.
        if (sendRows.isEmpty() || receiveRows.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请在发送和接收列表中各选择需要勾稽的记录。",
                    "NoticeRptFormHelper_0", "fi-gl-formplugin"));
            return false;
        }
        // compareTo ignores scale, so 100 and 100.00 count as equal, which equals would not.
        if (getTotalAmount(send, sendRows).compareTo(getTotalAmount(receive, receiveRows)) != 0) {
            view.showTipNotification(ResManager.loadKDString("发送和接收记录的金额不相等，不能勾稽。", "NoticeRptFormHelper_1",
                    "fi-gl-formplugin"));
            return false;
        }
        // Send and receive ids go into one in-filter on the same entity and are loaded from the
        // database, so the checked test uses stored status rather than what the list shows.
        List<DynamicObject> notices = load(entity, noticeIds(send, sendRows, receive, receiveRows));
        for (DynamicObject notice : notices) {
            // One already checked notice rejects the whole selection before anything is saved.
            if (CHECKED.equals(notice.getString("checkstatus"))) {
                view.showTipNotification(ResManager.loadKDString("所选记录已勾稽。", "NoticeRptFormHelper_2",
                        "fi-gl-formplugin"));
                return false;
            }
        }
        // All chosen notices of both sides become one check and share one check id.
        check(entity, notices);
        view.showSuccessNotification(ResManager.loadKDString("勾稽成功。", "NoticeRptFormHelper_3", "fi-gl-formplugin"));
        return true;
    }

    /**
     * Checks, one pair at a time, each unchecked send row with the first unchecked receive row of
     * the same amount.
     */
    public static boolean autoCheckNoticeOnRptForm(ReportList send, ReportList receive, String entity, long orgId) {
        // Each map follows its list's row order and holds only rows with an amount column whose
        // stored notice is not checked.
        Map<Long, BigDecimal> sendAmounts = uncheckedAmounts(send, entity);
        Map<Long, BigDecimal> receiveAmounts = uncheckedAmounts(receive, entity);
        int pairs = 0;
        // Greedy pairing in send row order: each send row takes the first remaining receive row of
        // equal amount. E.g. send 100, 100 against receive 100, 50, 100 gives two pairs: first
        // with first, second with third; 50 stays unchecked.
        for (Map.Entry<Long, BigDecimal> sent : sendAmounts.entrySet()) {
            Long match = null;
            for (Map.Entry<Long, BigDecimal> received : receiveAmounts.entrySet()) {
                if (received.getValue().compareTo(sent.getValue()) == 0) {
                    match = received.getKey();
                    break;
                }
            }
            if (match != null) {
                // Removing the matched receive row keeps each receive notice in at most one pair.
                receiveAmounts.remove(match);
                List<Object> ids = new ArrayList<>();
                ids.add(sent.getKey());
                ids.add(match);
                // Each pair is saved as its own check, so every pair gets a separate check id,
                // that of whichever of its two notices load returns first.
                check(entity, load(entity, ids));
                pairs++;
            }
        }
        IFormView view = send.getView();
        if (pairs == 0) {
            view.showTipNotification(ResManager.loadKDString("没有可以自动勾稽的记录。", "NoticeRptFormHelper_4",
                    "fi-gl-formplugin"));
            return false;
        }
        // %s is filled with the number of pairs checked.
        view.showSuccessNotification(String.format(ResManager.loadKDString("自动勾稽成功%s组。", "NoticeRptFormHelper_5",
                "fi-gl-formplugin"), pairs));
        return true;
    }

    /** Undoes the checks of the chosen rows: every notice of those checks is unchecked again. */
    public static boolean cancelCheckNoticeOnRptForm(ReportList send, ReportList receive, String entity) {
        IFormView view = send.getView();
        // Ids of the selected rows of both lists; a row without an id column contributes 0.
        List<Object> chosen = noticeIds(send, rowsOf(send.getSelectRows()), receive, rowsOf(receive.getSelectRows()));
        String logEntity = entity + "checklog";
        Set<Long> checkIds = new HashSet<>();
        // First pass: every check id logged for any chosen notice.
        for (DynamicObject log : QueryServiceHelper.query(logEntity, "checkid",
                new QFilter("notice", "in", chosen).toArray())) {
            checkIds.add(log.getLong("checkid"));
        }
        // None of the chosen notices appears in the log, e.g. only unchecked rows or no selection,
        // so nothing changes.
        if (checkIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择已勾稽的记录。", "NoticeRptFormHelper_6",
                    "fi-gl-formplugin"));
            return false;
        }
        List<Object> checked = new ArrayList<>();
        // Second pass widens to every notice of those checks, so unchecking one side also unchecks
        // its unselected partners.
        for (DynamicObject log : QueryServiceHelper.query(logEntity, "notice",
                new QFilter("checkid", "in", checkIds).toArray())) {
            checked.add(log.getLong("notice"));
        }
        // The partner ids are collected before the log rows are deleted, because those rows are
        // the only link between the notices of a check.
        DeleteServiceHelper.delete(logEntity, new QFilter("checkid", "in", checkIds).toArray());
        List<DynamicObject> notices = load(entity, checked);
        for (DynamicObject notice : notices) {
            notice.set("checkstatus", UNCHECKED);
        }
        SaveServiceHelper.save(notices.toArray(new DynamicObject[0]));
        view.showSuccessNotification(ResManager.loadKDString("取消勾稽成功。", "NoticeRptFormHelper_7", "fi-gl-formplugin"));
        return true;
    }

    private static List<Integer> rowsOf(int[] rows) {
        List<Integer> list = new ArrayList<>(rows.length);
        for (int row : rows) {
            list.add(row);
        }
        return list;
    }

    /**
     * Send ids come first, then receive ids, each in selection order; a notice chosen twice
     * appears twice in the list.
     */
    private static List<Object> noticeIds(ReportList send, List<Integer> sendRows, ReportList receive,
            List<Integer> receiveRows) {
        List<Object> ids = new ArrayList<>();
        for (Integer row : sendRows) {
            ids.add(idOf(send.getReportModel().getRowData(row), "id"));
        }
        for (Integer row : receiveRows) {
            ids.add(idOf(receive.getReportModel().getRowData(row), "id"));
        }
        return ids;
    }

    private static Map<Long, BigDecimal> uncheckedAmounts(ReportList list, String entity) {
        IReportListModel model = list.getReportModel();
        // Keyed by notice id: a later row with the same id replaces the amount but keeps the
        // earlier position.
        Map<Long, BigDecimal> amounts = new LinkedHashMap<>();
        for (int i = 0; i < model.getRowCount(); i++) {
            DynamicObject row = model.getRowData(i);
            BigDecimal amount = amountOf(row);
            if (amount != null) {
                amounts.put(idOf(row, "id"), amount);
            }
        }
        // The stored status decides; any notice whose checkstatus is CHECKED is dropped from the
        // candidates.
        for (DynamicObject notice : load(entity, new ArrayList<>(amounts.keySet()))) {
            if (CHECKED.equals(notice.getString("checkstatus"))) {
                amounts.remove(notice.getLong("id"));
            }
        }
        return amounts;
    }

    /**
     * Loads only id, checkstatus, voucher and voucherentry; an id with no stored notice is simply
     * absent from the result.
     */
    private static List<DynamicObject> load(String entity, Collection<Object> ids) {
        List<DynamicObject> notices = new ArrayList<>();
        for (DynamicObject notice : BusinessDataServiceHelper.load(entity, "id, checkstatus, voucher, voucherentry",
                new QFilter("id", "in", ids).toArray())) {
            notices.add(notice);
        }
        return notices;
    }

    /** Marks the notices checked under one check id (the first notice's id), logged per voucher entry. */
    private static void check(String entity, List<DynamicObject> notices) {
        List<DynamicObject> logs = new ArrayList<>(notices.size());
        // The notices must not be empty; the first one's id doubles as the check id, so a check is
        // found later only through its log rows.
        long checkId = notices.get(0).getLong("id");
        for (DynamicObject notice : notices) {
            notice.set("checkstatus", CHECKED);
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(entity + "checklog");
            log.set("checkid", checkId);
            log.set("notice", notice.getLong("id"));
            log.set("voucher", notice.get("voucher_id"));
            log.set("voucherentry", notice.get("voucherentry"));
            logs.add(log);
        }
        // Notices are saved first, then their log rows, in two separate save calls.
        SaveServiceHelper.save(notices.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
