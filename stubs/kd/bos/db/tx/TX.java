// Stand-in for the host platform's transactions, on the stand-in's one H2 connection: the first
// handle begins a transaction and commits it on close; requiresNew inside one opens a savepoint,
// required inside one joins it; markRollback undoes the handle's work on close.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

import standin.Sql;

public final class TX {
    static final Deque<TXHandle> OPEN = new ArrayDeque<>();

    private TX() {
    }

    public static TXHandle required() {
        TXHandle open = open();
        return open == null ? new TXHandle(null, false) : new TXHandle(open, true);
    }

    public static TXHandle requiresNew() {
        return new TXHandle(open(), false);
    }

    /** The innermost open handle on the current host's database; those of an earlier host are dropped. */
    private static TXHandle open() {
        while (!OPEN.isEmpty() && !OPEN.peek().isOn(Sql.db())) {
            OPEN.pop();
        }
        return OPEN.peek();
    }
}
