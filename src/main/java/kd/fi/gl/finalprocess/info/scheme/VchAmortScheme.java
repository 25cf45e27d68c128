/*
 * Reads the org, book type and start period ids from a scheme object for use as query keys.
 */
package kd.fi.gl.finalprocess.info.scheme;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 凭证摊销方案: a scheme (gl_voucheramortacheme) read through its org, book type and start period.
 */
public class VchAmortScheme {

    private final DynamicObject scheme;

    public VchAmortScheme(DynamicObject scheme) {
        this.scheme = scheme;
    }

    public long getOrgId() {
        return idOf("org");
    }

    public long getBookTypeId() {
        return idOf("accountbooks");
    }

    public long getStartPeriodId() {
        return idOf("startperiod");
    }

    /**
     * An unset reference gives 0; for startperiod, VchAmortService then falls back to the book's
     * current period.
     */
    private long idOf(String field) {
        DynamicObject value = scheme.getDynamicObject(field);
        return value == null ? 0L : value.getLong("id");
    }
}
