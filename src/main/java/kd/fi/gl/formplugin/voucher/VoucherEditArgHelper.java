/*
 * Static lookups of the voucher parameter settings used by the voucher edit form, for an org and a
 * user. getArgSettingDyn memoizes per thread through ThreadCache, so repeated calls in one thread
 * reuse one loaded object. The model-based overloads read the org from the voucher model and use
 * the current user. Auto-fill settings are fetched directly and not cached here.
 */
package kd.fi.gl.formplugin.voucher;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.VoucherUtil;

/**
 * 凭证参数助手类
 * <p>
 * 记录一些基础设置参数的缓存
 */
public class VoucherEditArgHelper {

    private VoucherEditArgHelper() {
    }

    /**
     * 获得系统参数拓展实体
     */
    protected static DynamicObject getArgSettingDyn(long orgId, long creatorId) {
        // The key joins the class name, org and creator, so each org and user pair has its own
        // entry. The loader runs only when the entry is missing.
        return (DynamicObject) ThreadCache.get(VoucherEditArgHelper.class.getName() + "_" + orgId + "_" + creatorId,
                () -> VoucherUtil.getVoucherArgsSetting(orgId, creatorId));
    }

    /**
     * 自动填充设置
     */
    protected static DynamicObject getAutoFillSetting(IDataModel voucherEditModel) {
        // The org value is cast and unboxed to long, so it must be present and stored as a Long.
        long orgId = (long) voucherEditModel.getValue(Voucher.id_("org"));
        return VoucherUtil.getAutoFillSetting(orgId, ContextUtil.getUserId());
    }

    /**
     * 获得系统参数拓展实体
     */
    protected static DynamicObject getVoucherArgsSetting(IDataModel voucherEditModel) {
        long orgId = (long) voucherEditModel.getValue(Voucher.id_("org"));
        return getArgSettingDyn(orgId, ContextUtil.getUserId());
    }

    /**
     * 判断系统参数设置的汇率日期是否是业务日期
     *
     * @param orgId     财务组织
     * @param creatorId 制单人
     */
    protected static boolean isBizDateCtrlRate(long orgId, long creatorId) {
        DynamicObject argSettingDyn = getArgSettingDyn(orgId, creatorId);
        return argSettingDyn.getBoolean("ratebybizdate");
    }

    /**
     * 判断系统参数设置的汇率日期是否是业务日期
     *
     * @param voucherEditModel 凭证编辑模型
     * @return 设置
     */
    protected static boolean isBizDateCtrlRate(IDataModel voucherEditModel) {
        // Uses the current user rather than a given creator, so it can differ from the
        // two-argument overload for another creator.
        return getVoucherArgsSetting(voucherEditModel).getBoolean("ratebybizdate");
    }

}
