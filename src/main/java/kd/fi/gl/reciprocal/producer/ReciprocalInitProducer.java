/*
 * Ends reciprocal initialisation for every row of a ReciprocalInitParam: produce wraps each row in
 * a Callable and hands it to the Producer base through submit. The tasks share the read-only param
 * and the error list. Each task returns how many reciprocal records it built, or 0 on failure.
 */
package kd.fi.gl.reciprocal.producer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.reciprocal.ReciprocalInitUtils;
import kd.fi.gl.util.threads.Producer;

/**
 * 往来初始化结束: queues one task a row. A task turns the account's initial reciprocal rows into
 * its reciprocal records and marks the account's initialisation ended in the row's period
 * (gl_reci_init_state); it reports the records it made. A row that fails is named in the error
 * list and the others go on.
 */
@SuppressWarnings("rawtypes")
public class ReciprocalInitProducer extends Producer {

    private final ReciprocalInitParam param;
    /**
     * A synchronized list guards each add, for tasks run on several threads.
     */
    private final List<String> errorList = Collections.synchronizedList(new ArrayList<>());

    public ReciprocalInitProducer(BlockingQueue<Callable> taskQueue, String taskIdentifier, AtomicBoolean isAbort,
            ReciprocalInitParam param) {
        super(taskQueue, taskIdentifier, isAbort);
        this.param = param;
    }

    public List<String> getErrorList() {
        return errorList;
    }

    @Override
    protected void produce() throws InterruptedException {
        for (DynamicObject row : param.getRows()) {
            submit(task(row));
        }
    }

    private Callable<Integer> task(DynamicObject row) {
        return () -> {
            DynamicObject account = row.getDynamicObject("account");
            try {
                return endInit(param.getAccountBookInfo(), account, row.getLong("period_id"));
            } catch (Exception e) {
                errorList.add(account.getString("number") + " " + account.getString("name") + ": " + e.getMessage());
                return 0;
            }
        };
    }

    private static int endInit(AccountBookInfo book, DynamicObject account, long periodId) {
        QFilter orgFilter = new QFilter("org", "=", book.getOrgId());
        QFilter bookTypeFilter = new QFilter("booktype", "=", book.getBookTypeId());
        int count = 0;
        List<DynamicObject> records;
        // buildReciprocalRecordFromInit is called until it returns an empty list, with each batch
        // adding to the count; batches of 3, 2 and 0 give 5. The loop ends only once that call
        // returns no rows.
        do {
            records = ReciprocalInitUtils.buildReciprocalRecordFromInit(account, book, orgFilter, bookTypeFilter,
                    book.getAccountTableId());
            count += records.size();
        } while (!records.isEmpty());
        // The state is looked up by master id, so one made under any version of the account is
        // reused; a new state takes the current version id.
        DynamicObject state = BusinessDataServiceHelper.loadSingle("gl_reci_init_state",
                "id,org,booktype,account,isendinit,endinitperiod,modifier,modifydate", new QFilter[] {orgFilter,
                    bookTypeFilter, new QFilter("account.masterid", "=", account.getLong("masterid"))});
        if (state == null) {
            state = BusinessDataServiceHelper.newDynamicObject("gl_reci_init_state");
            state.set("org", book.getOrgId());
            state.set("booktype", book.getBookTypeId());
            state.set("account", account.getLong("id"));
        }
        // The state is marked only after the records are built, so an exception while building
        // leaves it unchanged.
        state.set("isendinit", Boolean.TRUE);
        state.set("endinitperiod", periodId);
        state.set("modifier", RequestContext.get().getCurrUserId());
        state.set("modifydate", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[] {state});
        return count;
    }
}
