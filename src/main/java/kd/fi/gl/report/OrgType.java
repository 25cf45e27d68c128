package kd.fi.gl.report;

/**
 * The kind of org a report is run for (the filter field orgtype): an accounting org of its own
 * (实体), or a virtual org over accounting orgs that share one base currency (虚体) or not (多币别虚体).
 */
public enum OrgType {
    ENTITY("1"),
    VIRTUAL("2"),
    VIRTUAL_M("3");

    private final String value;

    OrgType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
