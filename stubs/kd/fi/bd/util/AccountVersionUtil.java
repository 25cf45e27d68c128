// Stand-in for the sibling finance app's account version constants: the end date an account
// version has while it is current, and the control strategies under which an account is shared.
package kd.fi.bd.util;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

public final class AccountVersionUtil {
    /** Control strategies of shared accounts: global share ("5") and share in the control range ("6"). */
    public static final Set<String> CTRL_SHARE_STRATEGY = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("5", "6")));

    private AccountVersionUtil() {
    }

    /** 2999-12-31: the end date of the current version of an account. */
    public static Date getEndDate() {
        return new GregorianCalendar(2999, Calendar.DECEMBER, 31).getTime();
    }
}
