package kd.fi.gl.reciprocal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 往来核销方案: a write-off scheme (gl_rcpscheme) of an org, for the accounts of its entry rows and
 * a currency (none for all currencies).
 */
public class ReciprocalScheme {

    private final DynamicObject scheme;

    public ReciprocalScheme(DynamicObject scheme) {
        this.scheme = scheme;
    }

    public long getId() {
        return scheme.getLong("id");
    }
}
