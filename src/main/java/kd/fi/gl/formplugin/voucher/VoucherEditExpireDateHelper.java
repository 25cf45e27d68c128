/*
 * Maintains the expire-date and business-number fields of voucher entry rows. For an account with
 * accheck, handleExpireDate shows and enables both fields and sets the row's expire date. It
 * copies the previous row's date when auto-fill is on and that date is present, and otherwise
 * takes the date source chosen in the voucher parameter. For other accounts both fields are
 * cleared and disabled. afterChangeBizDate raises every earlier expire date to a new business
 * date.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 到期日期设置助手类
 */
public class VoucherEditExpireDateHelper {

    private VoucherEditExpireDateHelper() {
    }

    /**
     * 到期日期及业务编号字段初始化
     *
     * @param rowIndex         行索引
     * @param rowAccount       行科目
     * @param voucherEditModel 凭证编辑模型
     * @param voucherEditView  凭证编辑视图
     */
    protected static void handleExpireDate(int rowIndex, DynamicObject rowAccount, IDataModel voucherEditModel,
                                          IFormView voucherEditView) {
        // A null account leaves the row and the view unchanged.
        if (Objects.isNull(rowAccount)) {
            return;
        }

        if (rowAccount.getBoolean("accheck")) {
            VoucherEditVisibleHelper.setVisibleAndWidth(voucherEditView, 5, true, "expiredate", "businessnum");
            voucherEditView.setEnable(true, rowIndex, "expiredate", "businessnum");
            DynamicObject autoFillSetting = VoucherEditArgHelper.getAutoFillSetting(voucherEditModel);
            boolean isAutoFill = autoFillSetting.getBoolean("expiredate");
            // Row 0 has no previous row, so it always uses the parameter source. A later row whose
            // previous date is empty also falls through to it.
            if (isAutoFill && rowIndex != 0) {
                Date preDate = (Date) voucherEditModel.getValue("expiredate", rowIndex - 1);
                if (preDate != null) {
                    voucherEditModel.setValue("expiredate", preDate, rowIndex);
                    return;
                }
            }

            Optional<Date> expireDate = getExpireDateByVoucherSetting(rowAccount, voucherEditModel);
            // The Optional is empty here only when the chosen source date is still empty.
            voucherEditModel.setValue("expiredate", expireDate.orElse(null), rowIndex);
        } else {
            // For an account without accheck, both fields are emptied and locked on this row only.
            voucherEditModel.setValue("expiredate", null, rowIndex);
            voucherEditModel.setValue("businessnum", null, rowIndex);
            voucherEditView.setEnable(false, rowIndex, "expiredate", "businessnum");

        }

    }

    /**
     * 根据凭证参数设置获取到期日期
     */
    protected static Optional<Date> getExpireDateByVoucherSetting(DynamicObject account, IDataModel voucherEditModel) {
        // Empty for a null account, one without accheck, or when the chosen source date is empty.
        boolean accountCurrent = account != null && account.getBoolean("accheck");
        if (!accountCurrent) {
            return Optional.empty();
        }

        DynamicObject voucherArgsSetting = VoucherEditArgHelper.getVoucherArgsSetting(voucherEditModel);
        String expireDateSetting = voucherArgsSetting.getString("expiredate");
        // A blank setting is treated as "0", the booked date. "1" takes the business date, and any
        // other value takes today's date at midnight.
        if (StringUtils.isBlank(expireDateSetting)) {
            expireDateSetting = "0";
        }
        Date date;
        switch (expireDateSetting) {
            case "0":
                date = (Date) voucherEditModel.getValue("bookeddate");
                break;
            case "1":
                date = (Date) voucherEditModel.getValue("bizdate");
                break;
            default:
                date = getSysDate();
        }
        return Optional.ofNullable(date);
    }

    /**
     * 修改业务日期后，将早于新业务日期的到期日期调整为新业务日期
     */
    protected static void afterChangeBizDate(Date newBizDate, IDataModel voucherEditModel) {
        DynamicObjectCollection entries = voucherEditModel.getEntryEntity("entries");
        for (DynamicObject entry : entries) {
            Date expireDate = entry.getDate("expiredate");
            // Only dates strictly before the new business date are changed; equal or later dates
            // and empty ones stay as they are.
            if (null != expireDate && expireDate.compareTo(newBizDate) < 0) {
                // seq is 1-based, so the model row index is seq minus 1.
                voucherEditModel.setValue("expiredate", newBizDate, entry.getInt("seq") - 1);
            }
        }
    }

    private static Date getSysDate() {
        // Clears the time fields in the default time zone, giving the start of the current day.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
