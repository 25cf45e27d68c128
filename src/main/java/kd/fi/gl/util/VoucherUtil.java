package kd.fi.gl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 凭证工具: the voucher options an org's user has saved.
 */
public class VoucherUtil {

    private static final String ARGS_SETTING = "gl_voucherargsetting";
    private static final String AUTO_FILL_SETTING = "gl_autofillsetting";

    private VoucherUtil() {
    }

    /**
     * 凭证参数设置: the user's saved voucher arguments in the org, or a new unsaved setting for them.
     */
    public static DynamicObject getVoucherArgsSetting(Object orgId, Object userId) {
        return getSetting(ARGS_SETTING, orgId, userId);
    }

    /**
     * 自动填充设置: the user's saved auto-fill flags in the org, or a new unsaved setting for them.
     */
    public static DynamicObject getAutoFillSetting(Object orgId, Object userId) {
        return getSetting(AUTO_FILL_SETTING, orgId, userId);
    }

    private static DynamicObject getSetting(String entity, Object orgId, Object userId) {
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(entity, "id",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("user", "=", userId)});
        if (setting == null) {
            setting = BusinessDataServiceHelper.newDynamicObject(entity);
            setting.set("org", orgId);
            setting.set("user", userId);
        }
        return setting;
    }
}
