// Stand-in for the host platform's error of an operation on one object: its pk and message.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
    private final Object pkValue;
    private String message;

    public OperateErrorInfo(Object pkValue, String message) {
        this.pkValue = pkValue;
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
