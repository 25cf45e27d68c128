// Stand-in for the host platform's exception: an error code whose message takes the arguments.
package kd.bos.exception;

import java.util.IllegalFormatException;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(String message) {
        super(message);
        this.errorCode = null;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(message(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String message(ErrorCode code, Object... args) {
        if (code == null || code.getMessage() == null || args == null || args.length == 0) {
            return code == null ? null : code.getMessage();
        }
        try {
            return String.format(code.getMessage(), args);
        } catch (IllegalFormatException e) {
            return code.getMessage();
        }
    }
}
