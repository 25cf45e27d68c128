package kd.fi.gl.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.report.ReportList;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.GLUtil;

/**
 * Helpers of the general-ledger reports: the account table a book uses at a date, the balance
 * direction display of report rows, and selecting all rows of a report list.
 */
public class ReportUtils {
    private ReportUtils() {
    }

    /**
     * The account tables of the book that hold at the date: the book's table when the date lies in
     * a period of the book's period type, none otherwise.
     */
    public static List<Long> getVerAcctTable(long orgId, long bookTypeId, long periodTypeId, Date date) {
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        if (book == null || date == null || GLUtil.getPeriodByDate(date, periodTypeId) == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(book.getAccountTableId());
    }

    /**
     * Shows each balance in one column with its direction. Unless the org's parameter
     * showbyaccountdc (按科目方向显示余额) is on, a negative balance is shown positive on the other
     * side: its amounts and quantity negated and its direction ("1" debit, "-1" credit) turned.
     */
    public static void showRowDataByActDC(ShowByAccountDCParam param, DynamicObjectCollection rows) {
        Object byAccountDC = GLUtil.getSystemParam("showbyaccountdc", param.getOrgId());
        if (Boolean.TRUE.equals(byAccountDC) || !Boolean.TRUE.equals(param.getMergeDebitAndCreditCol())
                || param.getAmountTypes().isEmpty()) {
            return;
        }
        for (DynamicObject row : rows) {
            for (Map.Entry<String, String> balance : param.getBalAndDCFields().entrySet()) {
                String prefix = balance.getKey();
                BigDecimal first = row.getBigDecimal(prefix + param.getAmountTypes().get(0));
                if (first == null || first.signum() >= 0) {
                    continue;
                }
                for (String type : param.getAmountTypes()) {
                    BigDecimal amount = row.getBigDecimal(prefix + type);
                    if (amount != null) {
                        row.set(prefix + type, amount.negate());
                    }
                }
                String qtyField = param.getQtyField();
                if (qtyField != null && qtyField.startsWith(prefix) && row.containsProperty(qtyField) && row.getBigDecimal(qtyField) != null) {
                    row.set(qtyField, row.getBigDecimal(qtyField).negate());
                }
                String dc = row.getString(balance.getValue());
                row.set(balance.getValue(), "-1".equals(dc) ? "1" : "-1");
            }
        }
    }

    /**
     * Selects every row of the list from the given row on (counted from 1), or clears the
     * selection; the rows now selected (0-based), as a selection event carries them.
     */
    public static List<Integer> selectAll(ReportList list, boolean select, int fromRow) {
        List<Integer> rows = new ArrayList<>();
        if (select) {
            int count = list.getReportModel().getRowCount();
            for (int i = Math.max(fromRow - 1, 0); i < count; i++) {
                rows.add(i);
            }
        }
        int[] selected = rows.stream().mapToInt(Integer::intValue).toArray();
        list.selectRows(selected, selected.length == 0 ? -1 : selected[0]);
        return rows;
    }
}
