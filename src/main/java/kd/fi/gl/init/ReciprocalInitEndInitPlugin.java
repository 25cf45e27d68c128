/*
 * Drives a dialog that lists an account book's reciprocal-initialisation accounts and, for the
 * rows the user selects, either ends their initialisation or reverses that end. On creation the
 * book and account table come from the show parameters, the book info is serialised into the page
 * cache, and the grid is filled by joining the table's accounts with their end-init state; on
 * bind, a row for a passed-in account is preselected. On OK the book info is reloaded and cached
 * again. Ending then runs under a balance-calculation lock, feeding validated rows to a
 * producer/consumer pair on thread pools; reversing checks periods and resets state and initial
 * data in one transaction. Both paths leave a success count in a field, and the dialog returns
 * "success" and closes only when that count equals the number of selected rows; otherwise the grid
 * is reloaded.
 */
package kd.fi.gl.init;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.reciprocal.ReciprocalInitUtils;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.reciprocal.TransBalToReciUtil;
import kd.fi.gl.reciprocal.producer.ReciprocalInitParam;
import kd.fi.gl.reciprocal.producer.ReciprocalInitProducer;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.threads.Consumer;

public class ReciprocalInitEndInitPlugin extends AbstractFormPlugin {
    private static final String ENDINITPERIOD = "endinitperiod";
    private static final String BTNOK = "btnok";
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Result of the last OK click, compared with the selected row count in click. It is a field
     * because handleEndInit runs inside the lock callback and cannot return a value; the reverse
     * path writes it directly.
     */
    private int successCount = 0;

    private static final Log logger = LogFactory.getLog(ReciprocalInitEndInitPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IDataModel model = this.getModel();
        FormShowParameter param = this.getView().getFormShowParameter();

        Long bookId = (Long) param.getCustomParam("book");
        model.setValue("book", bookId);

        Long acctTblId = (Long) param.getCustomParam("accounttable");
        model.setValue("accounttable", acctTblId);

        AccountBookInfo accountBookInfo = new AccountBookInfo(bookId);
        // The serialised book is the hand-off point: click and handleEndInit read it back through
        // getAccountBookCache, which yields null if nothing was cached.
        this.getPageCache().put("book", GLUtil.toSerializedString(accountBookInfo));

        Long accountTableId = (Long) param.getCustomParam("accounttable");

        refreshEntryEntity(param, accountBookInfo, accountTableId);
    }

    /**
     * Rebuilds the grid from scratch: the accounts allowed by the org, book type and account table
     * are inner-joined on id with the end-init query, so only accounts in both sets get a row,
     * each with its stored end-init period.
     */
    private void refreshEntryEntity(FormShowParameter param, AccountBookInfo accountBookInfo, Long accountTblId) {
        IFormView view = this.getView();
        Boolean needEndInit = (Boolean) param.getCustomParam("needEndInit");


        IDataModel model = this.getModel();
        // Values are set between beginInit and endInit; the finally block pairs endInit with a
        // grid refresh even on the early returns below.
        model.beginInit();
        DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "bd_accountview", "id acct",
                ReciprocalUtils.getAccAccountFilter(accountBookInfo.getOrgId(), accountBookInfo.getBookTypeId(), accountTblId).toArray(new QFilter[0]),
                null);
        DataSet endInitSet = ReciprocalInitUtils.queryIsEndInitReciprocalInit(needEndInit, accountBookInfo.getOrgId(), accountBookInfo.getBookTypeId(), accountTblId);
        try (DataSet ds = endInitSet
                .join(dSet, JoinType.INNER).on("id", "acct")
                .select(new String[]{"id", ENDINITPERIOD}).finish()) {

            // Returning here leaves the existing rows in place, while the count check further down
            // returns only after the rows have been cleared.
            if (ds == null) return;
            // 清空页面数据，方便加载
            model.deleteEntryData(ENTRYENTITY);
            // 1. 清空反结束初始化单据体中的数据, 重新加载页面数据
            int i = 0;
            Map<Long, Long> acctIds = new HashMap<>(32);
            for (Row row : ds) {
                Long acctId = row.getLong("id");
                Long endInitPeriodId = row.getLong(ENDINITPERIOD);
                // Keyed by account id, so duplicate join rows for one account collapse into a
                // single grid row and the last period read wins.
                acctIds.put(acctId, endInitPeriodId);
            }

            int count = acctIds.size();
            if (count == 0) return;
            // Rows are created in one batch and the returned indexes are consumed in map order
            // through the counter i, so every account gets its own row.
            int[] indexs = this.getModel().batchCreateNewEntryRow(ENTRYENTITY, count);
            for (Map.Entry<Long, Long> entry : acctIds.entrySet()) {
                int index = indexs[i++];

                model.setValue("account", entry.getKey(), index);
                // 2. endinit为false,可选择期间
                if (needEndInit) {
                    // Enabling the period cell and defaulting it to the book's current period
                    // happens first, so the stored end-init period set just below overrides the
                    // default whenever one exists.
                    view.setEnable(needEndInit, index, new String[]{"period"});
                    model.setValue("period", accountBookInfo.getCurPeriodId(), index);
                }
                // 3. 已有结束初始化期间时，期间取该期间
                Long endInitPeriodId = entry.getValue();
                if (endInitPeriodId != null) {
                    model.setValue("period", endInitPeriodId, index);
                }
            }
        } finally {
            model.endInit();
            this.getView().updateView(ENTRYENTITY);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter param = this.getView().getFormShowParameter();
        Object oAcct = param.getCustomParam("account");
        // An absent parameter becomes 0L, which is not expected to match any row, so nothing is
        // preselected.
        Long acct = (oAcct != null) ? Long.valueOf(oAcct.toString()) : 0L;

        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dyObj = entryEntity.get(i);
            // Long.equals matches only when the row's account id is also a Long with the same
            // value; the loop stops at the first match, so at most one row is selected.
            if (acct.equals(dyObj.get("account.id"))) {
                entryGrid.selectRows(i);
                break;
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        switch (key) {
            case BTNOK:
                EntryGrid entry = (EntryGrid) this.getView().getControl(ENTRYENTITY);
                int[] selectedIndex = entry.getSelectRows();
                if (selectedIndex.length == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择数据。", "ReciprocalInitEndInitPlugin_0", "fi-gl-formplugin", new Object[0]));
                    return;
                }

                FormShowParameter param = this.getView().getFormShowParameter();
                Boolean needEndInit = (Boolean) param.getCustomParam("needEndInit");
                // A null cache means the form was never initialised through afterCreateNewData, so
                // the click is ignored.
                AccountBookInfo accountBookInfo = getAccountBookCache();
                if (null == accountBookInfo) {
                    return;
                }

                // The book is rebuilt from its id before validation so the current-period and
                // end-init checks use fresh values rather than those from when the dialog opened;
                // it is cached again because handleEndInit reads it from the cache.
                accountBookInfo = updateAccountBookInfoCache(accountBookInfo);

                if (needEndInit) {
                    // 持LOCK后,检查校验并结束初始化
                    if (!Lock.tryLock(accountBookInfo.getOrgId(), accountBookInfo.getBookTypeId(), LockKey.BalanceCal, () -> handleEndInit())) {
                        return;
                    }
                } else {
                    // 反结束初始化
                    successCount = handleAntiEndInit(accountBookInfo);
                }

                // Rejected rows count against success. For example, with 4 rows selected and 1
                // failing the period check, successCount is 3, so the grid is reloaded instead of
                // the dialog closing.
                if (successCount == selectedIndex.length) {
                    this.getView().returnDataToParent("success");
                    this.getView().close();
                } else {
                    Long accountTableId = (Long) param.getCustomParam("accounttable");
                    refreshEntryEntity(param, accountBookInfo, accountTableId);
                }
        }

    }

    // 反结束初始化处理逻辑
    private int handleAntiEndInit(AccountBookInfo accountBookInfo) {
        // 校验
        Set<Long> accountIdSet = validateAntiEndInit(accountBookInfo);

        // Counts the state records that were loaded, not the selected rows, and becomes the
        // success count. It advances inside the for header, so the value returned is the full
        // number of loaded records once the loop has finished.
        int processed = 0;
        // Runs in the surrounding transaction or a new one; any exception marks it for rollback,
        // so the state changes, deletes and SQL update are undone together.
        try (TXHandle tx = TX.required()) {
            try {
                Long orgId = accountBookInfo.getOrgId();
                Long bookType = accountBookInfo.getBookTypeId();
                QFilter orgFilter = new QFilter("org", "=", orgId);
                QFilter bookTypeFilter = new QFilter("booktype", "=", bookType);
                QFilter accountFilter = new QFilter("account.masterid", "in", accountIdSet);

                DynamicObject[] reciprocalInitStates = BusinessDataServiceHelper.load("gl_reci_init_state",
                        "id, account, isendinit, modifier,modifydate",
                        new QFilter[]{orgFilter, bookTypeFilter, accountFilter});
                QFilter accountSingleFilter = null;

                // 检查 gl_acccurrent 中是否有非初始状态的往来记录
                QFilter stateFilter = new QFilter("status", "not in", "0");
                Set<Long> allMasterIdSet = new HashSet<>(8);
                for (; processed < reciprocalInitStates.length; processed++) {
                    DynamicObject reciprocalInitState = reciprocalInitStates[processed];
                    // Every loaded state is flagged as not ended and stamped with the current user
                    // and time, but the objects are saved only at the end of the try block.
                    reciprocalInitState.set("isendinit", Boolean.FALSE);
                    // 获取当前操作用户并设置为修改人
                    String userId = RequestContext.get().getUserId();
                    reciprocalInitState.set("modifier", Long.valueOf(userId));
                    // 设置修改时间
                    reciprocalInitState.set("modifydate", TimeServiceHelper.now());

                    DynamicObject acct = reciprocalInitState.getDynamicObject("account");
                    // bd_accountview的master id
                    allMasterIdSet.add(acct.getLong("masterid"));
                }

                // Starts as every master id in the loaded states. Accounts found with non-initial
                // gl_acccurrent records are then removed, so their initial data is kept and only
                // their state flag is reset.
                accountSingleFilter = new QFilter("account", "in", allMasterIdSet);
                try (DataSet ds = QueryServiceHelper.queryDataSet(getPluginName() + "queryaccurent", "gl_acccurrent", "account", new QFilter[]{orgFilter, bookTypeFilter, accountSingleFilter, stateFilter}, null)) {
                    for (Row row : ds) {
                        allMasterIdSet.remove(row.getLong("account"));
                    }
                }
                // 根据 master id 获取科目 id
                List<Object> idList = GLUtil.getIdsByMasterIds("bd_accountview", allMasterIdSet, null, -1);
                if (idList != null && idList.isEmpty() == false) {
                    // The capacity counts the ids plus one; the SQL parameters are org and book
                    // type followed by the ids in the same order as the "?" placeholders, which
                    // must stay aligned with the where clause.
                    int size = idList.size() + 1;
                    List<String> idStr = new ArrayList<>(size);
                    List<Object> param = new ArrayList<>(size);
                    param.add(orgId);
                    param.add(bookType);
                    for (Object id : idList) {
                        idStr.add("?");
                        param.add(id);
                    }
                    // 删除有关联关系的初始化数据
                    List<QFilter> delFilters = new ArrayList<>(4);
                    // 账户、组织和账簿类型,去除 期间
                    QFilter deleteAccountFilter = new QFilter("account.masterid", "in", allMasterIdSet);
                    delFilters.add(orgFilter);
                    delFilters.add(bookTypeFilter);
                    delFilters.add(deleteAccountFilter);

                    DeleteServiceHelper.delete("gl_reci_init_state", delFilters.toArray(new QFilter[0]));

                    // 删除期间为 0 的往来初始化数据
                    QFilter deleteInitAcccFilter = new QFilter("period", "=", 0);
                    delFilters.add(deleteInitAcccFilter);
                    DeleteServiceHelper.delete("gl_acccurrent", delFilters.toArray(new QFilter[0]));
                    String sql = "update t_gl_initacccurrent set freciprocalrecordid = 0 " +
                            "where forgid = ? and fbooktypeid = ? and faccountid in (" + String.join(",", idStr) + ")";
                    // Clears the link from initial balances to reciprocal records for the
                    // remaining account ids (all versions returned for the master ids), using
                    // plain SQL on the gl route.
                    DB.execute(DBRoute.of("gl"), sql, param.toArray());
                }
                // 设置反结束初始化属性
                SaveServiceHelper.save(reciprocalInitStates);
            } catch (Exception ex) {
                tx.markRollback();
                // The original exception is wrapped with its message under the "reciAntiEndInit"
                // error code and rethrown.
                throw new KDException(ex, new ErrorCode("reciAntiEndInit", ex.getMessage()), "");
            }
        }
        return processed;
    }

    /**
     * Splits the selected rows into those allowed to be reversed and those rejected. A row passes
     * only when its period is set and equals the book's current period. Rejected rows add a line
     * to one combined message and are left out of the returned master-id set without stopping the
     * others.
     */
    private Set<Long> validateAntiEndInit(AccountBookInfo accountBookInfo) {
        IDataModel model = this.getModel();
        EntryGrid entry = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] selectedIndex = entry.getSelectRows();
        Set<Long> accountIdSet = new HashSet<>();

        StringBuilder tipMsg = new StringBuilder();
        for (int j = 0; j < selectedIndex.length; j++) {
            DynamicObject rowEntity = model.getEntryRowEntity(ENTRYENTITY, selectedIndex[j]);
            DynamicObject account = rowEntity.getDynamicObject("account");
            long periodId = rowEntity.getLong(GLField.id_("period"));
            String number = account.getString("number");
            String fullName = account.getString("fullname");
            String accountShow = number + fullName;
            // A period id of 0 means no initialisation period was chosen on the row.
            if (periodId == 0) {
                tipMsg.append(String.format(ResManager.loadKDString("%s科目没有设置初始化期间，不能反结束初始化。\r\n", "ReciprocalInitEndInitPlugin_1", "fi-gl-formplugin", new Object[0]), accountShow));
            } else if (periodId != accountBookInfo.getCurPeriodId()) {
                tipMsg.append(String.format(ResManager.loadKDString("%s科目初始化期间不是账簿当前期间，不能反结束初始化。\r\n", "ReciprocalInitEndInitPlugin_2", "fi-gl-formplugin", new Object[0]), accountShow));
            } else {

                accountIdSet.add(rowEntity.getLong("account.masterid"));
            }
        }

        if (tipMsg.length() > 0) {
            this.getView().showMessage(ResManager.loadKDString("反结束初始化提示信息", "ReciprocalInitEndInitPlugin_3", "fi-gl-formplugin", new Object[0]), tipMsg.toString(), MessageTypes.Default);
        }

        return accountIdSet;
    }

    /**
     * Runs inside Lock.tryLock. It validates the selected rows, then hands the valid ones to a
     * producer that queues tasks and a consumer that runs them with a parallelism of 5, blocking
     * until the consumer's finish latch opens.
     */
    private void handleEndInit() {
        long tick = System.currentTimeMillis();
        AccountBookInfo accountBookInfo = getAccountBookCache();
        if (accountBookInfo == null) {
            return;
        }
        List<DynamicObject> successRowList = validateEndInit(accountBookInfo);
        if (successRowList.size() == 0) {
            // With nothing valid, the count is 0, so click always reloads the grid.
            successCount = 0;
            return;
        }

        // 执行结束初始化
        ReciprocalInitParam producerParam = new ReciprocalInitParam(accountBookInfo, successRowList);

        int threadParallelism = 5;
        // A fair bounded queue of 5 * 8 = 40 tasks makes the producer wait while the consumer
        // lags; isAbort is the stop flag shared by both sides.
        BlockingQueue<Callable> taskQueue = new ArrayBlockingQueue<>(threadParallelism * 8, true);
        AtomicBoolean isAbort = new AtomicBoolean(false);
        String taskIdentifier = "reciprocalInitEndInit " + RequestContext.getOrCreate().getRequestId();
        ReciprocalInitProducer producer = new ReciprocalInitProducer(taskQueue, taskIdentifier, isAbort, producerParam);
        Consumer consumer = new Consumer(taskQueue, taskIdentifier, threadParallelism, producer, isAbort);
        // The producer needs the consumer reference before either is started on its own pool
        // thread; both carry the current request context.
        producer.setConsumer(consumer);
        ThreadPools.executeOnceIncludeRequestContext("fi-gl-reciprocalInitEndInit-producer", producer, OperationContext.get());
        ThreadPools.executeOnceIncludeRequestContext("fi-gl-reciprocalInitEndInit-consumer", consumer, OperationContext.get());

        try {
            consumer.getFinishLatch().await();
        } catch (InterruptedException e) {
            logger.error("failed to reciprocalInitEndInit on " + e.getMessage(), e);
            // An interrupted wait is logged and turned into a business exception, so successCount
            // is not updated for this click.
            throw new KDBizException(e.getMessage());
        }

        successCount = successRowList.size();

        int errorListSize = producer.getErrorList().size();
        if (errorListSize > 0) {
            // Each producer error counts as one failed row. For example, 5 valid rows and 2 errors
            // give a count of 3.
            successCount -= errorListSize;
            this.getView().showMessage(
                    ResManager.loadKDString("结束初始化提示信息", "ReciprocalInitEndInitPlugin_8", "fi-gl-formplugin", new Object[0]),
                    Joiner.on("\r\n").join(producer.getErrorList()), MessageTypes.Default);
        }

        logger.info(taskIdentifier + " reciprocalInitEndInit done, " +
                        "total dealing voucher entry count:{},cost:{}ms "
                , consumer.getTotalHandleItemCnt(), System.currentTimeMillis() - tick);
    }

    /**
     * 结束初始化校验
     *
     * @param accountBookInfo 账簿信息
     * @return 校验通过的分录行列表
     */
    private List<DynamicObject> validateEndInit(AccountBookInfo accountBookInfo) {
        List<DynamicObject> rowEntityList = new ArrayList<>();

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        EntryGrid entry = (EntryGrid) view.getControl(ENTRYENTITY);
        int[] selectedIndex = entry.getSelectRows();
        if (selectedIndex.length == 0) {
            return rowEntityList;
        }
        long tick = System.currentTimeMillis();
        List<Long> acccountIds = new ArrayList<>(selectedIndex.length);
        for (int j = 0; j < selectedIndex.length; j++) {
            DynamicObject rowEntity = model.getEntryRowEntity(ENTRYENTITY, selectedIndex[j]);
            DynamicObject account = rowEntity.getDynamicObject("account");
            acccountIds.add(account.getLong("id"));
        }
        DynamicObject[] accounts = BusinessDataServiceHelper.load(acccountIds.toArray(), EntityMetadataCache.getDataEntityType("bd_accountview"));

        Map<Long, DynamicObject> accountIdDynMap = new HashMap<>(selectedIndex.length);
        Arrays.stream(accounts).forEach(loaded -> {
            accountIdDynMap.put(loaded.getLong("id"), loaded);
        });
        logger.info("endreciprocalinit query accounts cost:{}ms", System.currentTimeMillis() - tick);
        StringBuilder tipMsg = new StringBuilder();

        for (int j = 0; j < selectedIndex.length; j++) {
            DynamicObject rowEntity = model.getEntryRowEntity(ENTRYENTITY, selectedIndex[j]);
            // When the book itself has not ended initialisation, rows are accepted without the
            // period and balance checks.
            if (!accountBookInfo.isIsendinit()) {
                rowEntityList.add(rowEntity);
            } else {
                DynamicObject pageAccount = rowEntity.getDynamicObject("account");
                DynamicObject account = accountIdDynMap.get(pageAccount.getLong("id"));
                long periodId = rowEntity.getLong(GLField.id_("period"));
                String number = account.getString("number");
                String fullName = account.getString("fullname");
                String accountShow = number + fullName;
                if (periodId == 0) {
                    tipMsg.append(String.format(ResManager.loadKDString("%s科目没有设置初始化期间，不能结束初始化。\r\n",
                            "ReciprocalInitEndInitPlugin_6", "fi-gl-formplugin", new Object[0]), accountShow));
                } else if (periodId != accountBookInfo.getCurPeriodId()) {
                    tipMsg.append(String.format(ResManager.loadKDString("%s科目初始化期间不是账簿当前期间，不能结束初始化。\r\n",
                            "ReciprocalInitEndInitPlugin_7", "fi-gl-formplugin", new Object[0]), accountShow));
                } else {
                    // 比对科目余额与往来初始化数据
                    TransBalToReciUtil transBalToReciUtil = new TransBalToReciUtil();
                    // A non-empty comparison message means the account balance and its reciprocal
                    // initial data differ; the text is reported and the row is left out.
                    String compareMsg = transBalToReciUtil.compareBalanceWithReciprocal(account, periodId, accountBookInfo);
                    tipMsg.append(compareMsg);
                    if (compareMsg.length() == 0) {
                        rowEntityList.add(rowEntity);
                    }
                }
            }
        }
        if (tipMsg.length() > 0) {
            view.showMessage(ResManager.loadKDString("结束初始化提示信息", "ReciprocalInitEndInitPlugin_8", "fi-gl-formplugin", new Object[0]),
                    tipMsg.toString(), MessageTypes.Default);
        }
        return rowEntityList;
    }

    /**
     * Reconstructs the book from its id to pick up current state and overwrites the page cache, so
     * later reads through getAccountBookCache see the same object.
     */
    private AccountBookInfo updateAccountBookInfoCache(AccountBookInfo accountBookInfo) {
        accountBookInfo = new AccountBookInfo(accountBookInfo.getId());
        this.getPageCache().put("book", GLUtil.toSerializedString(accountBookInfo)); // 重新刷新缓存数据
        return accountBookInfo;
    }


    // 按每批最多 1000 条分事务更新往来记录
    private void handleRecordUpdateByInit(QFilter orgFilter, QFilter bookTypeFilter, DynamicObject account, DynamicObject reciprocalInitState) {
        // Looks for initial entries of this account that already point to a reciprocal record
        // still at status "0" and were modified at or after the state record's modify date, then
        // updates those records in batches.
        QFilter acctFilter = new QFilter("account.masterid", "=", account.getLong("masterid"));
        QFilter recordIsNullFilter = new QFilter("reciprocalrecord", "!=", 0L);
        QFilter recordStatusFilter = new QFilter("reciprocalrecord.status", "=", "0");
        QFilter[] filters = null;
        // The filters above do not depend on the state record, but the modify-date filter does, so
        // a null state stops here before any query.
        if (reciprocalInitState == null) {
            return;
        }

        QFilter modifyDateFilter = new QFilter("modifydate", ">=", reciprocalInitState.getDate("modifydate"));
        filters = new QFilter[]{acctFilter, orgFilter, bookTypeFilter, recordIsNullFilter, recordStatusFilter, modifyDateFilter};


        List<Long> initPkIds = new ArrayList<>(10);
        // 获取 历史期初初始化pk
        try (DataSet ds = QueryServiceHelper.queryDataSet(getPluginName() + "handleRecordUpdateByInit",
                "gl_initacccurrent", "id", filters, null)) {
            if (ds != null) {
                for (Row row : ds) {
                    initPkIds.add(row.getLong("id"));
                }
            }
        }

        // Ids are gathered into a set and flushed whenever it reaches 1000;
        // updateReciprocalRecordOnce clears the set afterwards. For example, 2500 ids give batches
        // of 1000, 1000 and 500.
        final int maxRowCnt = 1000;
        int size = initPkIds.size();
        Set<Long> updatingIds = new HashSet<>(size);
        for (int i = 0; i < size; i++) {
            updatingIds.add(initPkIds.get(i));
            if (updatingIds.size() >= maxRowCnt) {
                updateReciprocalRecordOnce(updatingIds);
            }
        }
        // 处理剩下的
        updateReciprocalRecordOnce(updatingIds);

    }

    private void updateReciprocalRecordOnce(Set<Long> updatingIds) {
        // Each batch has its own new transaction, so batches already saved stay committed if a
        // later one fails and rolls back.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // 依据初始化金额更新往来记录
                QFilter idFilter = new QFilter("id", "in", updatingIds);
                DynamicObject[] reciprocalRecordArray = ReciprocalInitUtils.updateReciprocalRecordFromInit(idFilter);
                if (reciprocalRecordArray == null) {
                    return;
                }
                SaveServiceHelper.save(reciprocalRecordArray);
            } catch (Exception ex) {
                tx.markRollback();
                throw new KDBizException(String.format("%1$s%2$s", ResManager.loadKDString("往来初始化增量更新往来账出错：", "ReciprocalInitEndInitPlugin_4", "fi-gl-formplugin", new Object[0]), ex.getMessage()));
            } finally {
                // Clearing in finally empties the caller's set after success, a null result or an
                // error, so the next batch starts empty.
                updatingIds.clear();
            }
        }
    }

    /**
     * Builds and saves reciprocal records from initial data in repeated new transactions until the
     * builder returns an empty list. Ending the loop depends on already-saved data no longer
     * producing records; each saved batch stays committed if a later one fails.
     */
    private void handleRecordAddNewByInit(AccountBookInfo accountBookInfo, QFilter orgFilter, QFilter bookTypeFilter, DynamicObject account, Long acctTblId) {
        while (true) {
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    // 依据初始化金额新增往来记录
                    List<DynamicObject> reciprocalRecordList = ReciprocalInitUtils.buildReciprocalRecordFromInit(account, accountBookInfo, orgFilter, bookTypeFilter, acctTblId);
                    if (reciprocalRecordList.size() == 0) {
                        break;
                    }
                    SaveServiceHelper.save(reciprocalRecordList.toArray(new DynamicObject[0]));
                    reciprocalRecordList.clear();
                } catch (Exception ex) {
                    tx.markRollback();
                    throw new KDBizException(String.format("%1$s%2$s", ResManager.loadKDString("往来初始化增量新增往来账出错：", "ReciprocalInitEndInitPlugin_5", "fi-gl-formplugin", new Object[0]), ex.getMessage()));
                }
            }
        }
    }
    private AccountBookInfo getAccountBookCache() {
        String book = this.getPageCache().get("book");
        if (book != null) {
            return (AccountBookInfo) GLUtil.fromSerializedString(book);
        }

        return null;
    }

}
