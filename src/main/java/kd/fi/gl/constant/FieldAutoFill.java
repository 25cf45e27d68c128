package kd.fi.gl.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 凭证分录自动填充字段: the entry fields a new voucher row may take from the row above.
 */
public class FieldAutoFill {

    private static final List<String> CONFIG_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "desc", "businessnum", "account", "measureunit", "currency",
            "quantity", "price", "oriamount", "localrate", "expiredate"));

    private FieldAutoFill() {
    }

    /**
     * 需要配置自动填充的字段, in the order the options page lists them.
     */
    public static List<String> getConfigFields() {
        return CONFIG_FIELDS;
    }

    /**
     * The voucher entry field a setting field fills: "desc" is the entry's edescription, the others
     * have the same name.
     */
    public static String getFieldMapping(String field) {
        return "desc".equals(field) ? "edescription" : field;
    }
}
