// Stand-in for the host platform's operation result: success, the saved pks with their bill numbers,
// a message and the errors on the objects.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OperationResult {
    private boolean success = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();
    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** The bill numbers of the objects operated on, by pk. */
    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The errors on the objects; adding one makes the result a failure. */
    public void addErrorInfo(OperateErrorInfo error) {
        errors.add(error);
        success = false;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    /** The errors and the validation messages: the stand-in's validations give errors too. */
    public List<OperateErrorInfo> getAllErrorOrValidateInfo() {
        return errors;
    }
}
