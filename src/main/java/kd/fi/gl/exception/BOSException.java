package kd.fi.gl.exception;

/**
 * 总账业务异常: wraps a failure of the module's own work.
 */
public class BOSException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BOSException(Throwable cause) {
        super(cause);
    }
}
