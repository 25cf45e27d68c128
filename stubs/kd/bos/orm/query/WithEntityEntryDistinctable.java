// Stand-in for the host platform's option that a query with entry fields gives one row per entry row
// (which the stand-in's queries always do).
package kd.bos.orm.query;

public final class WithEntityEntryDistinctable {
    private static final WithEntityEntryDistinctable INSTANCE = new WithEntityEntryDistinctable();

    private WithEntityEntryDistinctable() {
    }

    public static WithEntityEntryDistinctable get() {
        return INSTANCE;
    }
}
