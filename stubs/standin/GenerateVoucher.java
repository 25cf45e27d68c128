// Stand-in host: the server side of a period-end scheme's voucher generation (operation
// glcreatevoucher, not part of this module). It makes the one data change the module reads back: the
// scheme's voucher of the period (the option's "period", else its book's current one) as a gl_voucher
// of that book numbered in its book and period, booked on the period's last day, linked to the scheme
// by gl_voucherrelation; the voucher's id is added to the option's "FinalProcessingVouchers" (a JSON array).
package standin;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class GenerateVoucher {
    private GenerateVoucher() {
    }

    /** Generates the scheme's voucher; returns the voucher's id, or null when the scheme's org has no such book. */
    public static Object generate(String entity, DynamicObject scheme, OperateOption option) {
        Store store = Host.get().store();
        Object org = Values.id(scheme.get("org"));
        Object bookType = Values.id(scheme.get(scheme.containsProperty("accountbooks") ? "accountbooks" : "bookstype"));
        DynamicObject book = store.select("gl_accountbook", new QFilter[] {new QFilter("org", "=", org),
            new QFilter("bookstype", "=", bookType)}).stream().findFirst().orElse(null);
        if (book == null) {
            return null;
        }
        Long period = Values.id(option.getVariableValue("period"));
        period = period == null || period == 0L ? Values.id(book.get("curperiod")) : period;
        int count = store.select("gl_voucher", new QFilter[] {new QFilter("org", "=", org),
            new QFilter("booktype", "=", bookType), new QFilter("period", "=", period)}).size();
        DynamicObject voucher = new DynamicObject(store.typeOf("gl_voucher"));
        voucher.set("org", org);
        voucher.set("booktype", bookType);
        voucher.set("book", book.getPkValue());
        voucher.set("period", period);
        DynamicObject periodObject = store.copyOf("bd_period", period);
        voucher.set("bookeddate", periodObject == null ? null : periodObject.get("enddate"));
        voucher.set("vouchertype", Values.id(scheme.get(scheme.containsProperty("vouchertype") ? "vouchertype" : "vouchertypeid")));
        voucher.set("billno", String.format("%04d", count + 1));
        voucher.set("billstatus", "A");
        voucher.set("sourcebilltype", entity);
        Object voucherId = store.save(voucher);
        DynamicObject relation = new DynamicObject(store.typeOf("gl_voucherrelation"));
        relation.set("srcbilltype", entity);
        relation.set("srcentity", scheme.getPkValue());
        relation.set("targentity", voucherId);
        relation.set("period", period);
        store.save(relation);
        String made = option.getVariableValue("FinalProcessingVouchers");
        JSONArray ids = made == null ? new JSONArray() : JSON.parseArray(made);
        ids.add(voucherId);
        option.setVariableValue("FinalProcessingVouchers", ids.toJSONString());
        return voucherId;
    }
}
