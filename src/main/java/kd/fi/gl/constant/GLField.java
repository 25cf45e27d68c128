package kd.fi.gl.constant;

/**
 * 字段名工具: builds the property paths the model and queries take.
 */
public class GLField {

    protected GLField() {
    }

    /** The id path of a reference field: "org" gives "org_id". */
    public static String id_(String field) {
        return field + "_id";
    }

    /** A dotted property path: {"creator", "number"} gives "creator.number". */
    public static String join(String... fields) {
        return String.join(".", fields);
    }
}
