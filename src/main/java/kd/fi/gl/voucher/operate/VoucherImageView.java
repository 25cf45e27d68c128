package kd.fi.gl.voucher.operate;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.gl.formplugin.voucher.VchRelationId;
import kd.fi.gl.formplugin.voucher.VoucherRelationHelper;

/**
 * 凭证影像: the addresses of the scanned images of the bills a voucher was made from, as the
 * image service (imc/irc ImageService.getImageUrl, by bill entity and id) gives them.
 */
public class VoucherImageView {

    /** The image addresses of the voucher's upstream bills, each once; empty when there are none. */
    public String[] showImage(IFormView view, Object voucherId) {
        Set<String> urls = new LinkedHashSet<>();
        if (voucherId == null) {
            return new String[0];
        }
        for (VchRelationId bill : VoucherRelationHelper.getVoucherRelationIds(Long.parseLong(voucherId.toString()))) {
            Object url = DispatchServiceHelper.invokeBizService("imc", "irc", "ImageService", "getImageUrl",
                    bill.getEntityId(), bill.getBillId());
            if (url != null && !url.toString().isEmpty()) {
                urls.add(url.toString());
            }
        }
        return urls.toArray(new String[0]);
    }
}
