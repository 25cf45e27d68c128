package kd.fi.gl.common;

/**
 * 凭证操作选项: what the running request's voucher operation was started from.
 */
public class VoucherOpOption {

    private static final ThreadLocal<Boolean> EDIT_ACTION = new ThreadLocal<>();

    private VoucherOpOption() {
    }

    /** Marks the request's operations as started from the voucher edit form. */
    public static void setEditAction(Boolean editAction) {
        EDIT_ACTION.set(editAction);
    }
}
