package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 凭证关联关系: the bills a voucher was made from, as gl_voucherrelation records them (target the
 * voucher, source the bill; the bill's entity is the relation's srcbilltype, else the voucher's
 * sourcebilltype).
 */
public class VoucherRelationHelper {

    private VoucherRelationHelper() {
    }

    public static List<VchRelationId> getVoucherRelationIds(long voucherId) {
        List<VchRelationId> ids = new ArrayList<>();
        DynamicObject voucher = QueryServiceHelper.queryOne("gl_voucher", "sourcebilltype",
                new QFilter[] {new QFilter("id", "=", voucherId)});
        String voucherBillType = voucher == null ? null : voucher.getString("sourcebilltype");
        for (DynamicObject relation : QueryServiceHelper.query("gl_voucherrelation", "srcentity,srcbilltype",
                new QFilter[] {new QFilter("targentity", "=", voucherId)})) {
            String billType = relation.getString("srcbilltype");
            ids.add(new VchRelationId(relation.getLong("srcentity"),
                    billType == null || billType.isEmpty() ? voucherBillType : billType));
        }
        return ids;
    }
}
