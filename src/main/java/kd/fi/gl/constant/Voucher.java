package kd.fi.gl.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 凭证(gl_voucher)的字段.
 */
public class Voucher extends GLField {

    /** The user fields of the voucher header, each shown with its name, picture and likes. */
    public static final List<String> ALL_USER = Collections.unmodifiableList(
            Arrays.asList("creator", "submitter", "auditor", "cashier", "poster"));

    /** The editable fields of a voucher entry row. */
    public static final List<String> ENTRY_PROPS = Collections.unmodifiableList(Arrays.asList(
            "edescription", "account", "assgrp", "expiredate", "businessnum", "maincfitem", "maincfassgrp",
            "maincfamount", "suppcfitem", "suppcfamount", "quantity", "measureunit", "price", "currency",
            "ratetype", "localrate", "oriamount", "debitori", "creditori", "debitlocal", "creditlocal"));

    private Voucher() {
    }
}
