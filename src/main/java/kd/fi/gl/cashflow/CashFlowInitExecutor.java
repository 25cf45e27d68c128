/*
 * Runs one cash flow initialisation operation on each listed org's business-unit book and tallies
 * the outcome. For each id it finds the book, loads the book as a gl_endinit object, executes the
 * operation and adds the result to the success or fault count and the error text.
 */
package kd.fi.gl.cashflow;

import java.util.HashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 现金流量批量结束初始化: ends (closeinitcashflow) or reverses (anticloseinitcashflow) the cash
 * flow initialisation of the business-unit books of several orgs of one book type.
 */
public class CashFlowInitExecutor {

    /**
     * Runs the operation on the book of each org (ids joined by commas). The result holds
     * "successcount", "faultcount" and "errormsg", one line an org that failed; empty when none did.
     */
    public HashMap<String, Object> batchInit(String opKey, String orgIds, long bookTypeId) {
        int successCount = 0;
        int faultCount = 0;
        StringBuilder errorMsg = new StringBuilder();
        // Blank pieces are skipped, so "1,,2," handles two orgs.
        for (String orgId : orgIds.split(",")) {
            if (orgId.trim().isEmpty()) {
                continue;
            }
            // An id that is not a number throws NumberFormatException, which ends the whole batch.
            long org = Long.parseLong(orgId.trim());
            DynamicObject bookRow = QueryServiceHelper.queryOne("gl_accountbook", "id,org.number as orgnumber",
                    new QFilter[] {new QFilter("org", "=", org), new QFilter("bookstype", "=", bookTypeId),
                            new QFilter("isbizunit", "=", Boolean.TRUE)});
            // When there is no book, there is no org number to show, so the error line starts with
            // the id as it was given.
            if (bookRow == null) {
                faultCount++;
                errorMsg.append(orgId).append(": ")
                        .append(ResManager.loadKDString("没有账簿。", "CashFlowInitExecutor_0", "fi-gl-formplugin")).append('\n');
                continue;
            }
            // The operation needs the full gl_endinit object, not just the queried row.
            DynamicObject book = BusinessDataServiceHelper.loadSingle(bookRow.getLong("id"), "gl_endinit");
            OperationResult result = OperationServiceHelper.executeOperate(opKey, "gl_endinit",
                    new DynamicObject[] {book}, OperateOption.create());
            if (result.isSuccess()) {
                successCount++;
            } else {
                faultCount++;
                // The messages are joined with ";", and the result's own message is used when
                // there are none.
                String infos = result.getAllErrorOrValidateInfo().stream().map(info -> info.getMessage())
                        .collect(Collectors.joining(";"));
                errorMsg.append(bookRow.getString("orgnumber")).append(": ")
                        .append(infos.isEmpty() ? result.getMessage() : infos).append('\n');
            }
        }
        HashMap<String, Object> result = new HashMap<>(4);
        result.put("successcount", successCount);
        result.put("faultcount", faultCount);
        result.put("errormsg", errorMsg.toString());
        return result;
    }
}
