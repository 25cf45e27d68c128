package kd.fi.gl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 上机日志: writes what a user did to the platform's operation log (bos_log_operation).
 */
public class AppLogHelper {

    private static final String OPERATION_LOG = "bos_log_operation";

    private AppLogHelper() {
    }

    /** Logs one operation of the current user on an entity in an org. */
    public static void addBatchLog(String description, String opName, long orgId, String entityId) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(OPERATION_LOG);
        log.set("user", ContextUtil.getUserId());
        log.set("org", orgId);
        log.set("bizobj", entityId);
        log.set("opname", opName);
        log.set("opdescription", description);
        log.set("time", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
