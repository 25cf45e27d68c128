package kd.fi.gl.common;

/**
 * 按期间过滤的比较方式: the compare types of the booked date filter that compare by a period of the
 * account book (its current, next or previous period) instead of by dates.
 */
public enum CustomCompare {

    /** 本期 */
    CURRENT_PERIOD("865760366578131968"),
    /** 下期 */
    NEXT_PERIOD("865760640340354048"),
    /** 上期 */
    PREVIOUS_PERIOD("865760791251411968");

    private final String compareId;

    CustomCompare(String compareId) {
        this.compareId = compareId;
    }

    public static boolean isCustomCompare(String compareId) {
        for (CustomCompare compare : values()) {
            if (compare.compareId.equals(compareId)) {
                return true;
            }
        }
        return false;
    }
}
