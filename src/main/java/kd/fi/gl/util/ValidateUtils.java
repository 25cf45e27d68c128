package kd.fi.gl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;

/**
 * 校验工具: checks of imported values.
 */
public class ValidateUtils {

    private ValidateUtils() {
    }

    /**
     * The id of the org with this number; it must keep an account book as a business unit, else
     * the import of the row stops with an error.
     */
    public static long checkLegalOrg(String orgNumber) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id",
                new QFilter[] {new QFilter("number", "=", orgNumber)});
        if (org == null || !AccSysUtil.isBizUnit(org.getLong("id"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织编码%s不存在或不是核算组织。",
                    "ValidateUtils_0", "fi-gl-formplugin"), orgNumber));
        }
        return org.getLong("id");
    }
}
