// Stand-in for the host platform's own error codes.
package kd.bos.exception;

public final class BosErrorCode {
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "系统错误");

    private BosErrorCode() {
    }
}
