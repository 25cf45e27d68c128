package kd.fi.gl.notice;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 通知工具: reads the check log of notices. A check log row ties one voucher entry (voucherentry,
 * of voucher voucher) to one check (checkid); the entries checked against each other share it.
 */
public class NoticeUtils {

    private NoticeUtils() {
    }

    /** The vouchers of the entries checked against the given entry, the entry's own voucher left out. */
    public static List<Long> getTheOtherCheckVoucherIds(long voucherEntryId, String checkLogEntity) {
        DynamicObjectCollection own = QueryServiceHelper.query(checkLogEntity, "checkid,voucher",
                new QFilter[] {new QFilter("voucherentry", "=", voucherEntryId)});
        Set<Long> checkIds = new LinkedHashSet<>();
        Set<Long> ownVoucherIds = new LinkedHashSet<>();
        for (DynamicObject row : own) {
            checkIds.add(row.getLong("checkid"));
            ownVoucherIds.add(row.getLong("voucher"));
        }
        Set<Long> voucherIds = new LinkedHashSet<>();
        if (!checkIds.isEmpty()) {
            DynamicObjectCollection others = QueryServiceHelper.query(checkLogEntity, "voucher",
                    new QFilter[] {new QFilter("checkid", "in", checkIds),
                            new QFilter("voucherentry", "<>", voucherEntryId)});
            for (DynamicObject row : others) {
                voucherIds.add(row.getLong("voucher"));
            }
        }
        voucherIds.removeAll(ownVoucherIds);
        return new ArrayList<>(voucherIds);
    }
}
