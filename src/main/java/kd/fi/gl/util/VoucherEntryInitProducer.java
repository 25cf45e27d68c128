/*
 * Reads every voucher's id, org and period in id order and groups them into batches of 500 update
 * rows. Each full batch, and the last partial one, is wrapped in a task and queued through the
 * inherited submit, where a Consumer runs it and sums the counts it returns.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.gl.util.threads.Producer;

/**
 * 凭证分录冗余字段重建: queues, per batch of vouchers, the task that copies each voucher's org and
 * period to its entries (t_gl_voucherentry forgid, fperiodid); a task reports the entries it set.
 */
@SuppressWarnings("rawtypes")
public class VoucherEntryInitProducer extends Producer {

    private static final int BATCH = 500;
    private static final String UPDATE = "update t_gl_voucherentry set forgid = ?, fperiodid = ? where fid = ?";

    public VoucherEntryInitProducer(BlockingQueue<Callable> taskQueue, String taskIdentifier, AtomicBoolean isAbort) {
        super(taskQueue, taskIdentifier, isAbort);
    }

    @Override
    protected void produce() throws InterruptedException {
        List<Object[]> batch = new ArrayList<>(BATCH);
        try (DataSet vouchers = DB.queryDataSet(taskIdentifier, DBRoute.of("gl"),
                "select fid, forgid, fperiodid from t_gl_voucher order by fid")) {
            for (Row voucher : vouchers) {
                // The order of the values follows the placeholders of UPDATE: org and period are
                // set, and the voucher id selects the rows.
                batch.add(new Object[] {voucher.getLong("forgid"), voucher.getLong("fperiodid"), voucher.getLong("fid")});
                if (batch.size() == BATCH) {
                    submit(task(batch));
                    // The list is replaced, not cleared, because the queued task keeps the old
                    // list and may run later on another thread.
                    batch = new ArrayList<>(BATCH);
                }
            }
        }
        // This queues the remainder, so 1,234 vouchers give two tasks of 500 and a last one of
        // 234.
        if (!batch.isEmpty()) {
            submit(task(batch));
        }
    }

    private static Callable<Integer> task(List<Object[]> batch) {
        return () -> {
            int count = 0;
            for (int updated : DB.executeBatch(DBRoute.of("gl"), UPDATE, batch)) {
                count += updated;
            }
            return count;
        };
    }
}
