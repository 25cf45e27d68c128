package kd.fi.gl.enums.basedata;

/**
 * 核算维度的值类型(bd_asstacttype.valuetype).
 */
public enum AssistValueType {

    /** 基础资料 */
    baseData("1"),
    /** 辅助资料 */
    assistData("2"),
    /** 手工录入文本 */
    manualTxt("3"),
    /** 无: a value type that is none of these */
    none("");

    private final String value;

    AssistValueType(String value) {
        this.value = value;
    }

    /** The type of a value; a blank or unknown value is none. */
    public static AssistValueType getTypeEnum(String value) {
        for (AssistValueType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return none;
    }

    /**
     * The entity a type's values are objects of: its value source for base data, the assistant
     * data, else null (typed in).
     */
    public static String valueEntityId(String value, String valueSource) {
        switch (getTypeEnum(value)) {
            case baseData:
                return valueSource;
            case assistData:
                return "bos_assistantdata_detail";
            default:
                return null;
        }
    }

    /** Whether the values are typed in as text. */
    public static boolean isManualTxt(String value) {
        return manualTxt.value.equals(value);
    }
}
