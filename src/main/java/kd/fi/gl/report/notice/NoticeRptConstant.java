package kd.fi.gl.report.notice;

/**
 * Field keys of the notice check reports: the totals of the selected rows ("<list key>total") and
 * of the whole lists, for the send and the receive list.
 */
public final class NoticeRptConstant {
    public static final String SEND_TOTAL = "sendtotal";
    public static final String RECEIVE_TOTAL = "receivetotal";
    public static final String SEND_ALL_TOTAL = "sendalltotal";
    public static final String RECEIVE_ALL_TOTAL = "receivealltotal";

    private NoticeRptConstant() {
    }
}
