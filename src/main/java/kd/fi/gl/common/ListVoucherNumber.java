/*
 * Adds a vouchernumber column to the period-end bills listed by the base provider. For each bill
 * on the page it finds the org's book of the bill's book type, follows gl_voucherrelation from the
 * bill to its vouchers, and keeps the billno of the highest-id voucher in the book's current
 * period.
 */
package kd.fi.gl.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.enums.FinalProcessCommonFieldKey;

/**
 * 期末处理单据的列表数据: each row gets the number of the voucher it generated in its account
 * book's current period (column vouchernumber), found through gl_voucherrelation.
 */
public class ListVoucherNumber extends ListDataProvider {

    /**
     * This form's entity is queried for the bills, and its name also selects the bill's book type
     * field.
     */
    private final String billFormId;

    public ListVoucherNumber(String billFormId) {
        this.billFormId = billFormId;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        // The property must be added to the row type before set can store values under it.
        DynamicProperty property = new DynamicSimpleProperty("vouchernumber", String.class, "");
        rows.getDynamicObjectType().addProperty(property);
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        Map<Long, String> numbers = getVoucherNumbers(ids);
        for (DynamicObject row : rows) {
            // A bill with no book or no voucher in the current period gets null.
            row.set("vouchernumber", numbers.get(row.getLong("id")));
        }
        return rows;
    }

    /** The voucher number of each bill, among its vouchers in its book's current period the last one. */
    private Map<Long, String> getVoucherNumbers(List<Long> billIds) {
        Map<Long, String> numbers = new HashMap<>(billIds.size());
        if (billIds.isEmpty()) {
            return numbers;
        }
        // Each bill entity keeps its book type under its own field name, which is why the field is
        // looked up by form id.
        String booksName = FinalProcessCommonFieldKey.getBooksTypeFieldKeyByEntityName(billFormId);
        DynamicObjectCollection bills = QueryServiceHelper.query(billFormId,
                "id,org.id as org," + booksName + ".id as booktype", new QFilter[] {new QFilter("id", "in", billIds)});
        for (DynamicObject bill : bills) {
            DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "curperiod.id as curperiod",
                    new QFilter[] {new QFilter("org", "=", bill.get("org")),
                            new QFilter("bookstype", "=", bill.get("booktype"))});
            // Without a book there is no current period to match, so the bill is left out.
            if (book == null) {
                continue;
            }
            DynamicObjectCollection relations = QueryServiceHelper.query("gl_voucherrelation", "targentity",
                    new QFilter[] {new QFilter("srcentity", "=", bill.getLong("id"))});
            List<Long> voucherIds = new ArrayList<>(relations.size());
            for (DynamicObject relation : relations) {
                voucherIds.add(relation.getLong("targentity"));
            }
            // "id desc" puts the highest id first: vouchers 101 and 205 in the period give 205's
            // number.
            DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher", "id,billno",
                    new QFilter[] {new QFilter("id", "in", voucherIds),
                            new QFilter("period", "=", book.getLong("curperiod"))}, "id desc");
            if (!vouchers.isEmpty()) {
                numbers.put(bill.getLong("id"), vouchers.get(0).getString("billno"));
            }
        }
        return numbers;
    }
}
