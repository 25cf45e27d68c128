/*
 * Maps the assist display levels to the ints 1 to 3 and back.
 */
package kd.fi.gl.enums;

/**
 * 辅助核算的显示层次(showtype).
 */
public enum AssistShowType {

    /** 不分层次 */
    Normal(1),
    /** 跟随层次 */
    FollowLevel(2),
    /** 指定层次 */
    SpecificLevel(3);

    private final int value;

    AssistShowType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Looks up a level by its int code: 2 gives FollowLevel, and a code outside 1 to 3 throws.
     */
    public static AssistShowType valueOf(int value) {
        for (AssistShowType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("showtype " + value);
    }
}
