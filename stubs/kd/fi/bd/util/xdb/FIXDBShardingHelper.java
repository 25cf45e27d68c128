// Stand-in for the sibling finance app's sharded-table helper: the stand-in's tables are not
// sharded, so the operation runs once, over the whole table, with no sharding context or hints.
package kd.fi.bd.util.xdb;

import java.util.function.BiFunction;

import kd.fi.bd.util.filter.QFilterBuilder;

public final class FIXDBShardingHelper {
    private FIXDBShardingHelper() {
    }

    public static <T> T doSharingTableOperation(String entity, QFilterBuilder filters, BiFunction<Object, Object, T> operation) {
        return operation.apply(null, null);
    }
}
