/*
 * Form plugin for a ledger maintenance page that checks and repairs general-ledger data. Toolbar
 * item clicks dispatch to routines that fall into two groups. Check routines read vouchers,
 * balance tables and cash-flow tables, then list what they find as rows of the "entryentity" or
 * "cfentry" grids. Repair routines rewrite cash-flow balance rows, voucher cash-flow status
 * columns or the cash-flow assist-group ids on voucher entries. The "orgs" field drives most
 * routines: getBizOrg turns it into account-book rows through BalanceCheckHelper, and getSelectOrg
 * turns it into a set of org ids. beforeDoOperation hands org and type variables to form
 * operations, and the voucher-check button starts a VoucherCheckExecutor that the progress bar
 * follows.
 */
package kd.fi.gl.formplugin.flex;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.gl.balance.CalculatorFactory;
import kd.fi.gl.balance.ICalculator;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.util.BalanceCheckHelper;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.VoucherEntryInitProducer;
import kd.fi.gl.util.threads.Consumer;
import kd.fi.gl.util.voucher.check.VoucherCheckExecutor;
import kd.fi.gl.util.voucher.check.VoucherCheckType;

/**
 * Keeps only flexMap as per-instance state, shared between resovleFlex and checkAssgrp. Every
 * other routine reads and writes the form model directly, so results live in the grids rather than
 * in fields.
 */
public class CheckFlexDataFormplugin extends AbstractFormPlugin {
    private static final Log LOG = LogFactory.getLog(CheckFlexDataFormplugin.class);
    /**
     * Flex field to value source. For value type "1" the value is a base-data entity name. For
     * value type "2" it is "bos_assistantdata_detail-" followed by the assistant type. resovleFlex
     * fills it and checkAssgrp reads it; entries are overwritten on each call but never removed.
     */
    private Map<String, String> flexMap = new HashMap<String, String>();
    /**
     * Grid that receives plain-text findings in its "assvals" column. checkAssgrp also fills its
     * org, billno, period, account and assgrp columns.
     */
    private static final String entryKey = "entryentity";
    private static final String flexEntry = "flexentry";
    private static final String ORGS = "orgs";
    /**
     * One row per voucher entry, because the entries.* columns fan out each voucher. initCashCheck
     * and the two cash-flow status loops read these aliases by name, so renaming an alias here
     * needs the same change there.
     */
    private static final String CHECK_VOUCHER_CASHFLOW_STATUS_FIELD = "id,mainstatus,suppstatus,period,booktype,sourcetype,"
        + "entries.account.iscash iscash,"
        + "entries.account.isbank isbank,"
        + "entries.account.iscashequivalent iscashequivalent,"
        + "entries.account.pltype pltype,"
        + "entries.debitlocal debit,"
        + "entries.creditlocal credit,"
        + "entries.maincfitem maincfitem,"
        + "entries.maincfitem.isdealactivity isdealactivity,"
        + "entries.maincfitem.direction maincfdirection,"
        + "entries.maincfamount maincfamount,"
        + "entries.suppcfitem suppcfitem,"
        + "entries.suppcfamount suppcfamount";
    /**
     * Grid of mismatched cash-flow balance rows. checkCf fills it and fixCf reads its current row.
     */
    private static final String CFENTRY = "cfentry";

    /**
     * The click listener serves the "checkvoucher" button, and the item-click listener serves both
     * toolbars. The org picker gets a pre-open filter, and the progress bar gets a listener keyed
     * by this page id, which is the same id click uses for its executor.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        super.addClickListeners(new String[] {"checkvoucher"});
        this.addItemClickListeners(new String[] {"toolbarap", "advcontoolbarap", "checkvoucher"});

        MulBasedataEdit orgs = this.getControl(ORGS);
        // Before the org picker opens, the list is narrowed to orgs that own at least one book
        // returned by BalanceCheckHelper.getAllBooks(null). The QFilter is added to the list the
        // show parameter already holds, so the picker applies it together with any filters already
        // present.
        orgs.addBeforeF7SelectListener(evt -> {
            List<QFilter> filter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters();
            DynamicObjectCollection col = BalanceCheckHelper.getAllBooks(null);
            Set<Long> orgids = col.stream().map(x -> x.getLong("org")).collect(Collectors.toSet());
            filter.add(new QFilter("id", "in", orgids));
        });
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.addProgressListener(new VoucherCheckExecutor(this.getView().getPageId()));
    }

    /**
     * Rebuilds the flexentry grid from every bd_asstacttype row and records each value source in
     * flexMap. Every row gets a grid line. Only value types "1" and "2" reach flexMap, so flex
     * fields of any other type are later skipped by checkAssgrp. The writes sit between beginInit
     * and endInit, and the grid is then pushed to the view.
     */
    private void resovleFlex() {
        DynamicObjectCollection col = QueryServiceHelper.query("bd_asstacttype", "flexfield,assistanttype,valuetype,valuesource", null);

        IDataModel m = this.getModel();
        m.deleteEntryData(flexEntry);
        m.beginInit();
        for (DynamicObject obj : col) {
            int i = m.createNewEntryRow(flexEntry);
            String type = obj.getString("valuetype");
            String flexField = obj.getString("flexfield");
            String valuesource = obj.getString("valuesource");
            // Value type "1" stores the source entity as it is. Value type "2" appends the
            // assistant type after a dash, and checkAssgrp splits on that dash to filter by group.
            if (type.equalsIgnoreCase("1")) {
                flexMap.put(flexField, valuesource);
            } else if (type.equalsIgnoreCase("2")) {
                String entity = "bos_assistantdata_detail";
                flexMap.put(flexField, entity + "-" + obj.getString("assistanttype"));
            }
            m.setValue("flexfield", flexField, i);
            m.setValue("valuesource", valuesource, i);
            m.setValue("assistanttype", obj.getString("assistanttype"), i);
        }
        m.endInit();
        this.getView().updateView(flexEntry);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "check":
                checkAssgrp();
                break;
            case "checkcf":
                checkCfitemFlow();
                break;
            case "fixcf":
                fixCf();
                break;
            case "checkbalall":
                checkAllBal();
                break;
            case "checkcfall":
                checkAllCf();
                break;
            case "checkbalper":
                checkbalperiod();
                break;
            case "fixerracctbal":
                fixAcctErrbal();
                break;
            case "fixerrcfbal":
                fixCfErrbal();
                break;
            case "checkcfstatus":
                checkCfStatus();
                break;
            case "fixcfstatus":
                fixCfStatus();
                break;
            case "initvouchereorg":
                // Entry re-initialisation runs as one producer and one consumer sharing a bounded
                // queue and an abort flag. The consumer is given a parallelism of 5.
                int threadParallelism = Integer.valueOf(5);
                // Capacity is 5 * 8 = 40 tasks, so the producer blocks once the consumer falls 40
                // tasks behind. The fair flag makes waiting threads get access in FIFO order.
                BlockingQueue<Callable> taskQueue = new ArrayBlockingQueue(threadParallelism * 8, true);
                AtomicBoolean isAbort = new AtomicBoolean(false);
                // The request id makes the identifier distinct per request, so log lines of
                // concurrent runs can be told apart.
                String taskIdentifier = "reinitVoucherEntryOrgAndPeriod " + RequestContext.getOrCreate().getRequestId();
                VoucherEntryInitProducer producer = new VoucherEntryInitProducer(taskQueue, taskIdentifier, isAbort);
                Consumer consumer = new Consumer(taskQueue, taskIdentifier, threadParallelism, producer, isAbort);
                // The producer must hold the consumer before either thread starts, since both are
                // handed to the pool right after.
                producer.setConsumer(consumer);
                // Both are submitted with the current operation context so that the background
                // threads run under the same request context.
                ThreadPools.executeOnceIncludeRequestContext("fi-gl-updateEntryRedundant-producer", producer,
                    OperationContext.get());
                ThreadPools.executeOnceIncludeRequestContext("fi-gl-updateEntryRedundant-consumer", consumer,
                    OperationContext.get());
                try {
                    // Waits for the consumer's finish latch so the log line below reports the
                    // final count. An interrupt is logged and turned into a system-error
                    // KDBizException.
                    consumer.getFinishLatch().await();
                } catch (InterruptedException e) {
                    LOG.error("failed to upgrade on " + e.getMessage(), e);
                    throw new KDBizException(e, BosErrorCode.systemError, new Object[] {});
                }
                LOG.info(taskIdentifier + " upgrade done, total update voucher entry count: " + consumer.getTotalHandleItemCnt());
                break;
            case "checkcashflowassgrp":
                checkErrorCashflowAssgrp(false);
                break;
            case "fixcashflowassgrp":
                checkErrorCashflowAssgrp(true);
                break;
            case "watchthreadpool":
                GLThreadService.monitor();
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOp = (FormOperate)args.getSource();
        String operateKey = formOp.getOperateKey();

        DynamicObjectCollection col = (DynamicObjectCollection)this.getModel().getValue(ORGS);
        if (!Boolean.parseBoolean(AppHelper.getSystemProperty("fi.gl.recal.all", "false")) && (col.isEmpty() || col.size() > 1)) {
            this.getView().showTipNotification("Do you know what you do now? only one org support!");
            args.setCancel(true);
            return;
        }
        if (operateKey.equals("fixallacct")) {
            // Each selected row of the multi-base-data field wraps the org in "fbasedataid", so
            // the id is read one level down.
            long orgId = col.get(0).getDynamicObject("fbasedataid").getLong("id");
            formOp.getOption().setVariableValue("org", String.valueOf(orgId));
            formOp.getOption().setVariableValue("type", "1");
        }
        if (operateKey.equals("fixallcf")) {
            long orgId = col.get(0).getDynamicObject("fbasedataid").getLong("id");
            formOp.getOption().setVariableValue("org", String.valueOf(orgId));
            formOp.getOption().setVariableValue("type", "2");
        }
        if (operateKey.equals("recalallacctbal")) {
            formOp.getOption().setVariableValue("type", "1");
            formOp.getOption().setVariableValue("recalall", "1");
        }
        if (operateKey.equals("recalallcfbal")) {
            formOp.getOption().setVariableValue("type", "2");
            formOp.getOption().setVariableValue("recalall", "1");
        }
        if (operateKey.equals("recalallbal")) {
            formOp.getOption().setVariableValue("type", "3");
            formOp.getOption().setVariableValue("recalall", "1");
        }
    }

    /**
     * Passes true to the helper so it repairs the cash-flow balances rather than only reporting
     * them. The success tip shows whenever the helper returns normally.
     */
    private void fixCfErrbal() {
        DynamicObjectCollection col = this.getBizOrg();
        BalanceCheckHelper.getCfBalErrData(col, true);
        this.getView().showSuccessNotification("fix finish");
    }

    /**
     * Same as fixCfErrbal, but for account balances through getAcctBalErrData.
     */
    private void fixAcctErrbal() {
        DynamicObjectCollection col = this.getBizOrg();
        BalanceCheckHelper.getAcctBalErrData(col, true);
        this.getView().showSuccessNotification("fix finish");
    }

    /**
     * Checks balances period by period for each book row from getBizOrg. A chosen period narrows
     * both ends of the range to that single period. Otherwise the range starts at the book's
     * startperiod and ends at the latest voucher period BalanceCheckHelper finds from curperiod.
     * Findings from all books are concatenated and shown.
     */
    private void checkbalperiod() {
        DynamicObjectCollection col = this.getBizOrg();
        List<String> err = new ArrayList<>(100);
        DynamicObject selperiod = (DynamicObject)this.getModel().getValue("selperiod");
        // 0 stands for no period chosen and selects the per-book range below.
        long selPid = selperiod != null ? selperiod.getLong("id") : 0;
        for (DynamicObject obj : col) {
            long orgId = obj.getLong("org"), btId = obj.getLong("bookstype"), startPid = 0, endPid = 0;
            if (selPid != 0) {
                startPid = selPid;
                endPid = selPid;
            } else {
                startPid = obj.getLong("startperiod");
                endPid = BalanceCheckHelper.getMaxVchPeriodId(orgId, btId, obj.getLong("curperiod"));
            }
            err.addAll(BalanceCheckHelper.checkBalPeriod(orgId, btId, startPid, endPid));
        }
        this.createEntryData(err);
    }

    /**
     * Collects the ids of the selected orgs. When none are selected, null is passed so getBizBook
     * chooses the books itself. The returned rows carry org, bookstype, startperiod and curperiod,
     * which the callers read.
     */
    private DynamicObjectCollection getBizOrg() {
        DynamicObjectCollection orgs = (DynamicObjectCollection)this.getModel().getValue(ORGS);
        Set<Long> orgIds = null;
        if (orgs != null && !orgs.isEmpty()) {
            orgIds = orgs.stream().map(x -> x.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        }
        return BalanceCheckHelper.getBizBook(orgIds);
    }

    /**
     * Turns each account-balance error key into a ready-to-run select on t_gl_balance. The key is
     * split on "-" into org, book type, account, assist group and currency, in that order.
     * Example: "1-2-3-4-5" becomes "select * from t_gl_balance where forgid=1 and fbooktypeid=2
     * and faccountid=3 and fassgrpid=4 and fcurrencyid=5;".
     */
    private void checkAllBal() {
        DynamicObjectCollection col = this.getBizOrg();

        List<String> err = BalanceCheckHelper.getAcctBalErrData(col, false);
        List<String> newErr = new ArrayList<>(err.size());
        for (String e : err) {
            String[] e1 = e.split("-");
            String sql = String.format(
                "select * from t_gl_balance where forgid=%s and fbooktypeid=%s and faccountid=%s and fassgrpid=%s and fcurrencyid=%s;", e1[0],
                e1[1], e1[2], e1[3], e1[4]);
            newErr.add(sql);
        }
        this.createEntryData(newErr);
    }

    /**
     * Replaces the entryentity rows with one row per string, written into "assvals". The grid is
     * refreshed in the view only when rows were added, and the "check finish" tip shows in both
     * cases.
     */
    private void createEntryData(List<String> err) {
        IDataModel m = this.getModel();

        m.deleteEntryData(entryKey);
        if (!err.isEmpty()) {
            m.beginInit();
            for (String e : err) {
                int i = m.createNewEntryRow(entryKey);
                m.setValue("assvals", e, i);
            }
            m.endInit();
            this.getView().updateView(entryKey);
        }
        this.getView().showSuccessNotification("check finish");
    }

    /**
     * Like checkAllBal, for cash-flow balances. Keys split into four parts, org, book type,
     * cash-flow item and assist group. Example: "1-2-3-4" becomes a select on t_gl_cashflow with
     * forgid=1, fbooktypeid=2, fcfitemid=3 and fassgrpid=4.
     */
    private void checkAllCf() {
        DynamicObjectCollection col = this.getBizOrg();

        List<String> err = BalanceCheckHelper.getCfBalErrData(col, false);
        List<String> newErr = new ArrayList<>(err.size());
        for (String e : err) {
            String[] e1 = e.split("-");
            String sql =
                String.format("select * from t_gl_cashflow where forgid=%s and fbooktypeid=%s and fcfitemid=%s and fassgrpid=%s;", e1[0],
                    e1[1], e1[2], e1[3]);
            newErr.add(sql);
        }
        this.createEntryData(newErr);
    }

    /**
     * Rewrites the gl_cashflow rows behind the current cfentry row so they match the voucher
     * totals checkCf found. The "_id" properties give the base-data ids that checkCf stored in
     * org1, booktype, cfitem, speriod and assgrp1. The rows are then saved and the grid row
     * removed.
     */
    private void fixCf() {
        IDataModel m = this.getModel();
        int index = m.getEntryCurrentRowIndex(CFENTRY);
        long orgId = (long)m.getValue("org1_id", index);
        long bookTypeId = (long)m.getValue("booktype_id", index);
        long cfId = (long)m.getValue("cfitem_id", index);
        long periodId = (long)m.getValue("speriod_id", index);

        int count = (int)m.getValue("vcount");
        BigDecimal vamt = (BigDecimal)m.getValue("vamt", index);
        // The gap between the voucher total and the stored amount is carried into the first row's
        // year amount. Example: vamt 60 and amt 40 give extamt 20.
        BigDecimal extamt = vamt.subtract((BigDecimal)m.getValue("amt"));

        long assgrpId = (long)m.getValue("assgrp1", index);

        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId),
            new QFilter("cfitem", "=", cfId), new QFilter("period", ">=", periodId),
            new QFilter("assgrp", "=", assgrpId)};
        // Loads rows from the start period onward, ordered by period, so the first element is the
        // earliest matching row and later ones follow in period order.
        DynamicObject[] objs = BusinessDataServiceHelper.load("gl_cashflow", "id,period,amount,yearamount,count", filters, "period");
        // Takes characters 1 to 4 of the period id's decimal form as the year key. Example: digits
        // "120240003" give "2024". The loops below stop at the first row whose key differs.
        String year = String.valueOf(periodId).substring(1, 5);

        int i = 0;
        // No voucher amount and no voucher count. The first row's amount becomes vamt and its
        // count 0, and its old amount is taken off its own year amount and off every later row in
        // the year. Example: old amount 50 with year amounts 50 and 80 gives 0 and 30.
        if (vamt.compareTo(BigDecimal.ZERO) == 0 && count == 0) {
            BigDecimal amt = BigDecimal.ZERO;
            for (DynamicObject obj : objs) {
                if (!year.equals(String.valueOf(obj.getLong("period_id")).substring(1, 5))) {
                    break;
                }
                if (i > 0) {
                    obj.set("yearamount", obj.getBigDecimal("yearamount").subtract(amt));
                } else {
                    amt = obj.getBigDecimal("amount");
                    obj.set("amount", vamt);
                    obj.set("count", 0);

                    obj.set("yearamount", obj.getBigDecimal("yearamount").subtract(amt));
                }
                i++;
            }
            SaveServiceHelper.save(objs);
        } else {
            BigDecimal yearamt = BigDecimal.ZERO;
            for (DynamicObject obj : objs) {
                if (!year.equals(String.valueOf(obj.getLong("period_id")).substring(1, 5))) {
                    break;
                }
                if (i > 0) {
                    if (yearamt.add(obj.getBigDecimal("amount")).compareTo(obj.getBigDecimal("yearamount")) != 0) {
                        yearamt = yearamt.add(obj.getBigDecimal("amount"));
                    } else {
                        yearamt = obj.getBigDecimal("yearamount");
                    }
                } else {
                    obj.set("amount", vamt);
                    obj.set("count", count);

                    yearamt = obj.getBigDecimal("yearamount").add(extamt);
                }
                obj.set("yearamount", yearamt);
                i++;
            }
            SaveServiceHelper.save(objs);
        }
        // Drops the repaired row so the grid lists only rows still unfixed.
        this.getModel().deleteEntryRow(CFENTRY, index);
        this.getView().showSuccessNotification("fix success");
    }

    /**
     * Finds voucher entries whose assist group holds a value no longer present in its base data.
     * It collects every non-zero group used on vouchers and reads their (asstype, assval) pairs.
     * For each type known in flexMap, it removes the values that exist as primary keys of the
     * source entity. It then finds the groups holding the leftovers and lists the voucher entries
     * that use those groups.
     */
    private void checkAssgrp() {
        // Must run first, because flexMap is filled only here and the loop below resolves each
        // asstype through it.
        this.resovleFlex();
        Set<Long> assgrpId = new HashSet<>();
        // 0 marks an entry without an assist group, so those entries are left out.
        QFilter[] filter = {new QFilter("entries.assgrp", "!=", 0l)};
        try (DataSet ds = QueryServiceHelper.queryDataSet(CheckFlexDataFormplugin.class.getName(), "gl_voucher", "entries.assgrp",
            filter, null)) {
            for (Row row : ds) {
                assgrpId.add(row.getLong("entries.assgrp"));
            }
        }
        QFilter[] filter1 = {new QFilter("hg", "in", assgrpId)};

        // Asstype to the set of its values across all used groups; a value shared by several
        // groups is kept once.
        Map<String, Set<Long>> assids = new HashMap<>();
        try (DataSet ds1 = QueryServiceHelper.queryDataSet(CheckFlexDataFormplugin.class.getName(), "gl_assist_bd", "asstype,assval", filter1,
            null)) {
            for (Row row : ds1) {
                String type = row.getString("asstype");
                long value = row.getLong("assval");
                if (assids.containsKey(type)) {
                    assids.get(type).add(value);
                    continue;
                }
                Set<Long> list = new HashSet<>();
                list.add(value);
                assids.put(type, list);
            }
        }

        List<String> errAssgrp = new ArrayList<>();
        Set<String> field = new HashSet<>();
        Set<Long> basedataId = new HashSet<>();
        for (Map.Entry<String, Set<Long>> entry : assids.entrySet()) {
            String flexField = entry.getKey();
            String valuesource = flexMap.get(flexField);
            // An asstype without a flexMap entry is skipped. Two parts mean an entity filtered by
            // group id; one part means a whole entity.
            if (valuesource == null) {
                continue;
            }
            String[] values = valuesource.split("-");

            Set<Long> ids = entry.getValue();
            List<Object> keys = null;
            // Two parts from splitting on "-": entity plus group id, so only that group's records
            // count as existing. One part: every record of the entity counts.
            if (values.length == 2) {
                QFilter[] f = {new QFilter("group", "=", Long.parseLong(values[1]))};
                keys = QueryServiceHelper.queryPrimaryKeys(values[0], f, null, -1);
            } else {

                keys = QueryServiceHelper.queryPrimaryKeys(values[0], null, null, -1);
            }
            // What remains in ids are values with no matching primary key in the source entity;
            // the set in assids is changed in place.
            ids.removeAll(keys);
            if (!ids.isEmpty()) {
                field.add(flexField);
                basedataId.addAll(ids);
                for (Object id : ids) {
                    errAssgrp.add(flexField + "_" + id);
                }
            }
        }

        // 0 is dropped from the ids used in the follow-up query, although errAssgrp keeps any "_0"
        // entries.
        basedataId.remove(0l);
        List<Long> hgId = new ArrayList<>();
        Map<Long, String> hgMap = new HashMap<>();
        if (!basedataId.isEmpty()) {
            // The two IN lists pair every bad field with every bad id. A pair such as field A with
            // an id that was bad only under field B can therefore come back, so the exact pair is
            // checked against errAssgrp below.
            filter1 = new QFilter[] {new QFilter("asstype", "in", field), new QFilter("assval", "in", basedataId)};
            try (DataSet ds2 =
                QueryServiceHelper.queryDataSet(CheckFlexDataFormplugin.class.getName(), "gl_assist_bd", "hg,asstype,assval", filter1, null)) {
                for (Row row : ds2) {
                    String type = row.getString("asstype");
                    long value = row.getLong("assval");
                    String keys = type + "_" + value;
                    if (errAssgrp.contains(keys)) {
                        hgId.add(row.getLong("hg"));
                        // A group with several bad values keeps only the last pair read for its
                        // "assvals" label.
                        hgMap.put(row.getLong("hg"), type + ":" + value);
                    }
                }
            }
        }

        // The grid is rewritten only when some group was found. Otherwise entryentity keeps the
        // rows from before, and only the tip shows.
        if (!hgId.isEmpty()) {
            filter = new QFilter[] {new QFilter("entries.assgrp", "in", hgId)};
            try (DataSet ds2 = QueryServiceHelper
                .queryDataSet(CheckFlexDataFormplugin.class.getName(), "gl_voucher",
                    "org, billno, period, entries.account, entries.assgrp", filter, null)) {
                IDataModel m = this.getModel();
                m.deleteEntryData(entryKey);
                m.beginInit();
                for (Row row : ds2) {
                    int i = m.createNewEntryRow(entryKey);
                    m.setValue("org", row.getLong("org"), i);
                    m.setValue("billno", row.getString("billno"), i);
                    m.setValue("period", row.getLong("period"), i);
                    m.setValue("account", row.getLong("entries.account"), i);
                    m.setValue("assgrp", row.getLong("entries.assgrp"), i);
                    m.setValue("assvals", hgMap.get(row.getLong("entries.assgrp")), i);
                }
                m.endInit();
                this.getView().updateView(entryKey);
            }
        }
        this.getView().showSuccessNotification("check finish");
    }

    /**
     * Lists t_gl_cashflow rows whose stored amount differs from a total rebuilt from vouchers with
     * status B or C, or that have no rebuilt total, while their stored count is non-zero. Three
     * sums are combined. Main items are summed per assist group. Supplementary items are summed
     * with assist group 0. The profit item gets local credit minus debit on type '4' accounts of
     * vouchers whose source type is not '1'. Each mismatch becomes a cfentry row.
     */
    private void checkCfitemFlow() {

        // Fallback used when no cash-flow item is flagged isprefit. The item found, or this
        // fallback, is spliced into the SQL text as a literal rather than bound.
        long profitId = 526610992780542976L;
        DynamicObject profit =
            BusinessDataServiceHelper.loadSingleFromCache("gl_cashflowitem", new QFilter[] {new QFilter("isprefit", "=", "1")});
        if (profit != null) {
            profitId = profit.getLong("id");
        }

        DynamicObjectCollection orgs = this.getBizOrg();
        // Holds eight placeholders, filled in order as (org, book type) four times: main items,
        // supplementary items, profit item, and the outer filter on the balance rows. checkCf
        // binds them in exactly that order.
        final String sql =
            "SELECT b.fid,b.forgid,b.fbooktypeid,b.fassgrpid, b.fcfitemid,b.fperiodid,b.fendperiodid, v.famount,b.famount cfam,b.fyearamount yearam,b.fcount bcount,v.fcount vcount FROM t_gl_cashflow b LEFT OUTER JOIN (select forgid,fbooktypeid,fcfitemid,fassgrpid,fcurrencyid,fperiodid,sum(famount) famount,sum(fcount) fcount from (SELECT v.forgid,v.fbooktypeid,v.fperiodid,cfi.fmasterid fcfitemid,ve.fmaincfassgrpid fassgrpid,bk.fbasecurrencyid fcurrencyid,ve.fmaincfamount famount, 1 fcount FROM t_gl_voucher v INNER JOIN t_gl_voucherentry ve ON v.fid = ve.fid INNER JOIN t_bd_accountbooks bk ON v.fbookid = bk.fid  INNER JOIN t_gl_cashflowitem cfi ON cfi.fid=ve.fmaincfitemid  WHERE v.fbillstatus in ('B','C') AND ve.fmaincfitemid<>0  and v.forgid=? and v.fbooktypeid=? UNION ALL  SELECT v.forgid,v.fbooktypeid,v.fperiodid,cfi.fmasterid fcfitemid, 0 fassgrpid, bk.fbasecurrencyid fcurrencyid, ve.fsuppcfamount famount,1 fcount  FROM t_gl_voucher v INNER JOIN t_gl_voucherentry ve ON v.fid = ve.fid INNER JOIN t_bd_accountbooks bk ON v.fbookid = bk.fid  INNER JOIN t_gl_cashflowitem cfi ON cfi.fid=ve.fsuppcfitemid  WHERE v.fbillstatus in ('B','C') AND ve.fsuppcfitemid<>0 and v.forgid=? and v.fbooktypeid=? ) t group by forgid,fbooktypeid,fperiodid,fcfitemid,fassgrpid,fcurrencyid UNION ALL  SELECT v.forgid,v.fbooktypeid,"
                + profitId
                + " fcfitemid, 0 fassgrpid, bk.fbasecurrencyid fcurrencyid,v.fperiodid, sum(flocalcredit-ve.flocaldebit) famount ,count(*) fcount FROM t_gl_voucher v INNER JOIN t_gl_voucherentry ve ON v.fid = ve.fid INNER JOIN t_bd_accountbooks bk ON v.fbookid = bk.fid  INNER JOIN t_bd_account ba ON ba.fid=ve.faccountid INNER JOIN t_bd_accounttype bat ON bat.fid=ba.faccounttypeid  WHERE v.fbillstatus in ('B','C') AND v.fsourcetype <> '1' AND bat.faccounttype = '4' and v.forgid=? and v.fbooktypeid=? group by v.forgid,v.fbooktypeid,v.fperiodid,bk.fbasecurrencyid ) v on v.forgid=b.forgid AND v.fbooktypeid=b.fbooktypeid AND v.fperiodid=b.fperiodid AND v.fcfitemid=b.fcfitemid AND v.FASSGRPID = b.FASSGRPID AND v.FCURRENCYID=b.fcurrencyid where b.forgid=? and b.fbooktypeid=? and (b.famount<>v.famount or v.famount is null) and b.fcount!=0 order by b.fcfitemid,b.fperiodid";
        IDataModel m = this.getModel();
        // Both the model rows and the backing collection are cleared inside the init block. Rows
        // from every book are then appended before the single endInit and view refresh.
        m.beginInit();
        DynamicObjectCollection col = m.getEntryEntity(CFENTRY);
        m.deleteEntryData(CFENTRY);
        col.clear();
        // Each book row from getBizOrg is queried separately, so one org with two book types runs
        // the statement twice.
        for (DynamicObject obj : orgs) {
            long orgId = obj.getLong("org"), btId = obj.getLong("bookstype");
            checkCf(sql, m, orgId, btId);
        }
        m.endInit();
        this.getView().updateView(CFENTRY);
        this.getView().showSuccessNotification("check finish");
    }

    /**
     * Runs the comparison for one org and book type on the "gl" route and appends one cfentry row
     * per result. fixCf later reads back org1, booktype, cfitem, speriod, assgrp1, vamt, amt and
     * vcount from these rows.
     */
    private void checkCf(String sql, IDataModel m, long orgId, long btId) {
        try (DataSet ds = DB.queryDataSet("kd.fi.gl.formplugin.flex.CheckFlexDataFormplugin.checkCfitemFlow", DBRoute.of("gl"), sql, new Object[] {

            orgId, btId, orgId, btId, orgId, btId, orgId, btId})) {
            for (Row row : ds) {
                int i = m.createNewEntryRow(CFENTRY);
                m.setValue("id", row.getLong("fid"), i);
                m.setValue("org1", row.getLong("forgid"), i);
                m.setValue("booktype", row.getLong("fbooktypeid"), i);
                m.setValue("speriod", row.getLong("fperiodid"), i);
                m.setValue("eperiod", row.getLong("fendperiodid"), i);
                m.setValue("cfitem", row.getLong("fcfitemid"), i);
                m.setValue("assgrp1", row.getLong("fassgrpid"), i);
                // famount is the rebuilt voucher total, or null when the outer join found no
                // voucher sum. cfam, yearam and bcount are the stored balance values.
                m.setValue("vamt", row.get("famount"), i);
                m.setValue("amt", row.get("cfam"), i);
                m.setValue("yamt", row.get("yearam"), i);
                m.setValue("bcount", row.get("bcount"), i);
                m.setValue("vcount", row.get("vcount"), i);
            }
        }
    }

    /**
     * Gathers wrong vouchers from every selected org as "org-booktype-period-voucherid" strings.
     * The set removes repeats, and each string becomes one entryentity row.
     */
    private void checkCfStatus() {
        Set<String> errorVoucher = new HashSet<>(16);
        Set<Long> orgs = this.getSelectOrg();
        for (Long org : orgs) {
            errorVoucher.addAll(checkCfStatus(org));
        }
        IDataModel m = this.getModel();
        m.beginInit();
        DynamicObjectCollection col = m.getEntryEntity(entryKey);
        m.deleteEntryData(entryKey);
        col.clear();
        for (String erv : errorVoucher) {
            int i = m.createNewEntryRow(entryKey);
            m.setValue("assvals", erv, i);
        }
        m.endInit();
        this.getView().updateView(entryKey);
        this.getView().showSuccessNotification("check finish");
    }

    /**
     * Walks the entry rows of one org's vouchers. Rows are ordered by booktype then id, so the
     * entries of one voucher are adjacent. When the id changes, the totals built so far are turned
     * into the expected statuses and compared with the stored ones, and the accumulator is reset.
     * A voucherId of 0 means no voucher has been read yet.
     */
    private Set<String> checkCfStatus(Long orgId) {
        Set<String> errorVouchers = new HashSet<>(16);
        QFilter qFilter = new QFilter("org", "=", orgId);
        long voucherId = 0l;
        CashflowCheck cashflowCheck = new CashflowCheck();
        String mainStatus = "0", suppStatus = "0";
        long bookTypeId = 0l, periodId = 0l;
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_voucher", CHECK_VOUCHER_CASHFLOW_STATUS_FIELD,
            new QFilter[] {qFilter}, "booktype,id")) {
            for (Row row : ds) {
                // The first row of a new voucher closes the previous one before the new voucher's
                // header values are taken.
                if (voucherId != 0 && voucherId != row.getLong("id")) {
                    String[] rightStatus = this.getRightCfStatus(cashflowCheck);
                    if (!mainStatus.equals(rightStatus[0]) || !suppStatus.equals(rightStatus[1])) {
                        errorVouchers.add(orgId + "-" + bookTypeId + "-" + periodId + "-" + voucherId);
                    }
                    cashflowCheck = new CashflowCheck();
                    mainStatus = row.getString("mainstatus");
                    suppStatus = row.getString("suppstatus");
                    voucherId = row.getLong("id");
                    bookTypeId = row.getLong("booktype");
                    periodId = row.getLong("period");
                    // A voucher with source type "1" is flagged, and getRightCfStatus then returns
                    // "0" for both statuses.
                    cashflowCheck.setProfitAndLossValue("1".equals(row.getString("sourcetype")));
                } else if (voucherId == 0) {
                    voucherId = row.getLong("id");
                    bookTypeId = row.getLong("booktype");
                    periodId = row.getLong("period");
                    mainStatus = row.getString("mainstatus");
                    suppStatus = row.getString("suppstatus");
                    cashflowCheck.setProfitAndLossValue("1".equals(row.getString("sourcetype")));
                }
                // Every row, including the first of each voucher, is folded into the current
                // accumulator after any reset.
                this.initCashCheck(row, cashflowCheck);
            }
            // The last voucher has no following row to close it, so it is checked once more after
            // the loop, when one was read.
            String[] rightStatus = this.getRightCfStatus(cashflowCheck);
            if (voucherId != 0 && (!mainStatus.equals(rightStatus[0]) || !suppStatus.equals(rightStatus[1]))) {
                errorVouchers.add(orgId + "-" + bookTypeId + "-" + periodId + "-" + voucherId);
            }
        }
        return errorVouchers;
    }

    /**
     * Bound as main status, supplementary status and voucher id, matching the arrays built in
     * fixCfStatus.
     */
    String UPDATE_VOUCHER_CASHFLOW_STATUS = " update t_gl_voucher set fmainstatus = ? ,fsuppstatus=? where fid = ?";

    /**
     * Repairs each selected org in turn; a failure in one org's batch stops the loop with earlier
     * batches already committed.
     */
    private void fixCfStatus() {
        Set<Long> orgs = this.getSelectOrg();
        for (Long org : orgs) {
            fixCfStatus(org);
        }
        this.getView().showSuccessNotification("fix finish");
    }

    /**
     * Uses the same voucher grouping as checkCfStatus. Instead of listing mismatches, it queues
     * the expected (main, supp, id) triple for each one, and a batch is written each time 1000 are
     * queued. The last voucher is evaluated after the loop, and whatever remains is written as a
     * final batch.
     */
    private void fixCfStatus(Long orgId) {
        QFilter qFilter = new QFilter("org", "=", orgId);
        long voucherId = 0l;
        CashflowCheck cashflowCheck = new CashflowCheck();
        String mainStatus = "0", suppStatus = "0";
        List<Object[]> params = new ArrayList<Object[]>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_voucher", CHECK_VOUCHER_CASHFLOW_STATUS_FIELD,
            new QFilter[] {qFilter}, "booktype,id")) {
            for (Row row : ds) {
                if (voucherId != 0 && voucherId != row.getLong("id")) {
                    String[] rightStatus = this.getRightCfStatus(cashflowCheck);
                    if (!mainStatus.equals(rightStatus[0]) || !suppStatus.equals(rightStatus[1])) {
                        params.add(new Object[] {rightStatus[0], rightStatus[1], voucherId});
                        // A batch of 1000 bounds the parameter list held in memory while the
                        // result set is read.
                        if (params.size() == 1000) {
                            this.updateVoucherCfStatus(UPDATE_VOUCHER_CASHFLOW_STATUS, params);
                            params.clear();
                        }
                    }
                    cashflowCheck = new CashflowCheck();
                    mainStatus = row.getString("mainstatus");
                    suppStatus = row.getString("suppstatus");
                    voucherId = row.getLong("id");
                    cashflowCheck.setProfitAndLossValue("1".equals(row.getString("sourcetype")));
                } else if (voucherId == 0) {
                    voucherId = row.getLong("id");
                    mainStatus = row.getString("mainstatus");
                    suppStatus = row.getString("suppstatus");
                    cashflowCheck.setProfitAndLossValue("1".equals(row.getString("sourcetype")));
                }
                this.initCashCheck(row, cashflowCheck);
            }
            String[] rightStatus = this.getRightCfStatus(cashflowCheck);
            if (!mainStatus.equals(rightStatus[0]) || !suppStatus.equals(rightStatus[1])) {
                params.add(new Object[] {rightStatus[0], rightStatus[1], voucherId});
            }
            if (params.size() != 0) {
                this.updateVoucherCfStatus(UPDATE_VOUCHER_CASHFLOW_STATUS, params);
            }
        }
    }

    /**
     * Writes one batch in its own new transaction, so each batch commits independently of the
     * caller and of earlier batches. On failure the transaction is marked for rollback and a
     * KDBizException is thrown. The list is emptied after a successful write, which also makes the
     * caller's clear a no-op.
     */
    private void updateVoucherCfStatus(String sql, List<Object[]> params) {
        try (TXHandle x = TX.requiresNew()) {
            try {
                DB.executeBatch(DBRoute.of("gl"), sql, params);
                params.clear();
            } catch (Exception ex) {
                x.markRollback();
                throw new KDBizException(ex, new ErrorCode("", "fixCfStatus fill"), new Object[0]);
            }
        }
    }

    /**
     * Folds one entry row into the voucher's totals, reading null amounts as zero. Cash, bank and
     * cash-equivalent accounts add debit minus credit to the cash amount. Accounts whose pltype is
     * not "0" add credit minus debit to the supplementary account amount. Accounts in neither
     * group set hasOther.
     */
    private void initCashCheck(Row row, CashflowCheck cashflowCheck) {
        if (this.isCash(row)) {
            cashflowCheck.setHasCash(true);
            cashflowCheck.setCashAmount(cashflowCheck.getCashAmount()
                .add(this.passAmount(row.getBigDecimal("debit")).subtract(this.passAmount(row.getBigDecimal("credit")))));
        }
        if (!"0".equals(row.getString("pltype"))) {
            cashflowCheck.setHasPltype(true);
            cashflowCheck.setSuppAcctAmount(cashflowCheck.getSuppAcctAmount()
                .add(this.passAmount(row.getBigDecimal("credit")).subtract(this.passAmount(row.getBigDecimal("debit")))));
        }
        if (!row.getBoolean("iscash") && !row.getBoolean("isbank") && !row.getBoolean("iscashequivalent") && "0".equals(row.getString("pltype"))) {
            cashflowCheck.setHasOther(true);
        }
        // Applies only to entries carrying a main item. needDesign turns on when a pltype account
        // carries a non-deal-activity item, or when a non-pltype account carries a deal-activity
        // item, and once on it stays on for the voucher.
        if (row.getLong("maincfitem") != null && row.getLong("maincfitem").longValue() != 0) {
            cashflowCheck.setHasMainCf(true);
            boolean isdealactivity = row.getBoolean("isdealactivity");
            if (!cashflowCheck.isNeedDesign()) {
                if (!"0".equals(row.getString("pltype"))) {
                    if (!isdealactivity) {
                        cashflowCheck.setNeedDesign(true);
                    }
                } else {
                    if (isdealactivity) {
                        cashflowCheck.setNeedDesign(true);
                    }
                }
            }
            // the amount is in the item's direction: an outflow item's is negated to the net cash's
            BigDecimal mainCfAmount = this.passAmount(row.getBigDecimal("maincfamount"));
            mainCfAmount = "o".equals(row.getString("maincfdirection")) ? mainCfAmount.negate() : mainCfAmount;
            cashflowCheck.setMainCfAmount(cashflowCheck.getMainCfAmount().add(mainCfAmount));
            // The deal-activity total takes the same signed amount, so outflow items reduce it as
            // well.
            if (isdealactivity) {
                cashflowCheck.setDealactivityAmount(cashflowCheck.getDealactivityAmount().add(mainCfAmount));
            }
            // Records whether any main item sits on a pltype account; getRightCfStatus uses this
            // to choose the supplementary target.
            if (!cashflowCheck.isPlMainCf() && !"0".equals(row.getString("pltype"))) {
                cashflowCheck.setPlMainCf(true);
            }
        }
        // Supplementary amounts are summed as stored, with no direction sign applied.
        if (row.getLong("suppcfitem") != null && row.getLong("suppcfitem").longValue() != 0) {
            cashflowCheck.setHasSuppCf(true);
            cashflowCheck.setSuppCfAmount(cashflowCheck.getSuppCfAmount().add(this.passAmount(row.getBigDecimal("suppcfamount"))));
        }
    }

    /**
     * Turns the totals into the expected {main, supp} status pair, "0" by default. With cash plus
     * pltype or other accounts, main is "1" without main items, "3" when cash equals the signed
     * main total, and "2" otherwise. Example: cash debit 100 with an inflow item of 100 on the
     * other entry gives "3".
     */
    private String[] getRightCfStatus(CashflowCheck cashflowCheck) {
        if (!cashflowCheck.isNeedDesign() && !cashflowCheck.isHasCash() && cashflowCheck.isHasPltype() && cashflowCheck.isHasOther()) {
            cashflowCheck.setHasOther(true);
        }
        String[] rightStatus = {"0", "0"};
        if (cashflowCheck.isProfitAndLossValue()) {
            return rightStatus;
        }
        if (cashflowCheck.isHasCash()) {
            if (cashflowCheck.isHasPltype() || cashflowCheck.isHasOther()) {
                if (cashflowCheck.isHasMainCf()) {
                    if (cashflowCheck.getCashAmount().compareTo(cashflowCheck.getMainCfAmount()) == 0) {
                        rightStatus[0] = "3";
                    } else {
                        rightStatus[0] = "2";
                    }

                    if (cashflowCheck.isNeedDesign()) {
                        // Supplementary target is deal-activity total minus supplementary account
                        // amount, or the deal-activity total alone when no main item is on a
                        // pltype account. Example: 100 and 30 with plMainCf give 70. A
                        // supplementary total of 70 yields "3", 0 yields "1", and 50 yields "2".
                        BigDecimal suppAmt = cashflowCheck.getDealactivityAmount().subtract(cashflowCheck.getSuppAcctAmount());
                        if (cashflowCheck.isHasCash() && !cashflowCheck.isPlMainCf()) {
                            suppAmt = cashflowCheck.getDealactivityAmount();
                        }
                        if (suppAmt.compareTo(cashflowCheck.getSuppCfAmount()) != 0) {
                            if (cashflowCheck.getSuppCfAmount().signum() == 0) {
                                rightStatus[1] = "1";
                            } else {
                                rightStatus[1] = "2";
                            }
                        } else {
                            rightStatus[1] = "3";
                        }
                    }
                } else {
                    rightStatus[0] = "1";
                }
            }
        } else if (cashflowCheck.isHasPltype()) {
            if (cashflowCheck.isHasOther()) {
                BigDecimal suppAmt = cashflowCheck.getDealactivityAmount().subtract(cashflowCheck.getSuppAcctAmount());
                if (cashflowCheck.isHasCash() && !cashflowCheck.isPlMainCf()) {
                    suppAmt = cashflowCheck.getDealactivityAmount();
                }
                if (suppAmt.compareTo(cashflowCheck.getSuppCfAmount()) != 0) {
                    if (cashflowCheck.getSuppCfAmount().signum() == 0) {
                        rightStatus[1] = "1";
                    } else {
                        rightStatus[1] = "2";
                    }
                } else {
                    rightStatus[1] = "3";
                }
            }
        } else if (cashflowCheck.isHasSuppCf()) {
            if (cashflowCheck.getSuppCfAmount().compareTo(BigDecimal.ZERO) == 0) {
                rightStatus[1] = "c";
            } else {
                rightStatus[1] = "b";
            }
        } else {
            rightStatus[1] = "a";
        }
        return rightStatus;
    }

    /**
     * Lets the accumulators add amounts from null columns without a NullPointerException.
     */
    private BigDecimal passAmount(BigDecimal amount) {
        if (amount == null) {
            return BigDecimal.ZERO;
        }
        return amount;
    }

    /**
     * Returns the ids of the selected orgs. When none are selected, it returns the org of every
     * gl_accountbook row with isbizunit "1", and orgs owning several books appear once in the set.
     */
    private Set<Long> getSelectOrg() {
        Set<Long> ids = new HashSet<Long>(1);
        DynamicObjectCollection orgs = (DynamicObjectCollection)this.getModel().getValue(ORGS);
        if (orgs != null && !orgs.isEmpty()) {
            ids = orgs.stream().map(x -> x.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        } else {
            try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_accountbook", "org",
                new QFilter[] {new QFilter("isbizunit", "=", "1")}, null)) {
                for (Row row : ds) {
                    ids.add(row.getLong("org"));
                }
            }
        }
        return ids;
    }

    /**
     * An entry counts as cash when its account has any of the three cash flags.
     */
    private boolean isCash(Row row) {
        return row.getBoolean("iscash") || row.getBoolean("isbank") || row.getBoolean("iscashequivalent");
    }

    /**
     * Builds the wrong-to-right group map first. That map is not limited to the selected orgs,
     * which are used only afterwards. An empty map clears entryentity and ends. With isDeal the
     * vouchers and cash-flow balances are repaired; otherwise the balance rows that use wrong
     * groups are listed as text rows.
     */
    private void checkErrorCashflowAssgrp(boolean isDeal) {
        final Set<Long> orgs = this.getSelectOrg();
        Map<Long, Long> errorHg2RightHg = getErrorCashflowHg();
        IDataModel m = this.getModel();
        if (errorHg2RightHg.size() == 0) {
            m.deleteEntryData(entryKey);
            this.getView().showSuccessNotification("check finish");
            return;
        }

        if (isDeal) {
            dealErrorCashflowHg(orgs, errorHg2RightHg);
            this.getView().showSuccessNotification("deal finish");
        } else {
            List<String> errorStr = checkErrorCashflowHg(orgs, errorHg2RightHg);
            m.beginInit();
            DynamicObjectCollection col = m.getEntryEntity(entryKey);
            m.deleteEntryData(entryKey);
            col.clear();
            for (String erv : errorStr) {
                int i = m.createNewEntryRow(entryKey);
                m.setValue("assvals", erv, i);
            }
            m.endInit();
            this.getView().updateView(entryKey);
            this.getView().showSuccessNotification("check finish");
        }
    }

    /**
     * Maps each assist group that holds a non-master base-data id to a group with master ids
     * instead. Flex fields of value type "1" are tied to their source entities, and every
     * gl_assist_bd pair of those fields is read. checkError marks the ids that differ from their
     * masterid. Each affected group is rebuilt with those ids swapped, and FlexUtils.saveFlexData
     * supplies the right group's id.
     */
    private Map<Long, Long> getErrorCashflowHg() {
        Map<Long, Long> errorHgId2rightHgId = new HashMap<>(16);
        Map<String, String> flexfield2BaseName = new HashMap<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet("checkCashflowAssgrp", "bd_asstacttype", "valuesource,flexfield",
            new QFilter[] {new QFilter("valuetype", "=", "1")}, "")) {
            for (Row row : ds) {
                String valueSource = row.getString("valuesource");
                // Values of bos_adminorg fields are looked up in bos_org, so both kinds share one
                // entity key.
                if ("bos_adminorg".equals(valueSource)) {
                    valueSource = "bos_org";
                }
                flexfield2BaseName.put(row.getString("flexfield"), valueSource);
            }
        }
        if (flexfield2BaseName.size() == 0) {
            return errorHgId2rightHgId;
        }
        Map<String, Set<Long>> entryName2baseIds = new HashMap<>(16);
        Map<String, Set<Long>> baseId2groupIds = new HashMap<>(16);
        Map<String, Long> id2MasetrId = new HashMap<>(16);
        Set<Long> errorGroupIds = new HashSet<>(16);
        try (DataSet ds1 = QueryServiceHelper.queryDataSet("checkCashflowAssgrp", "gl_assist_bd", "asstype,assval,hg",
            new QFilter[] {new QFilter("asstype", "in", flexfield2BaseName.keySet())}, "")) {
            for (Row row : ds1) {
                // Keyed by entity name, so two flex fields with the same source share one id set
                // and one masterid query.
                entryName2baseIds.compute(flexfield2BaseName.get(row.getString("asstype")), (k, v) -> {
                    if (v == null) {
                        v = new HashSet<>(16);
                    }
                    v.add(row.getLong("assval"));
                    return v;
                });
                // Keyed by getKey(entity, value), for example "bos_org+11", giving every group
                // that holds that value for that entity.
                baseId2groupIds.compute(this.getKey(flexfield2BaseName.get(row.getString("asstype")), row.get("assval")), (k, v) -> {
                    if (v == null) {
                        v = new HashSet<>(16);
                    }
                    v.add(row.getLong("hg"));
                    return v;
                });
            }
        }
        for (Map.Entry<String, Set<Long>> entry : entryName2baseIds.entrySet()) {
            Set<Long> baseIds = entry.getValue();
            if (baseIds == null) {
                continue;
            }
            String baseEntryName = entry.getKey();
            this.checkError(baseIds, baseEntryName, id2MasetrId, errorGroupIds, baseId2groupIds);
        }
        // Loads the stored value JSON of every group that checkError flagged.
        try (DataSet ds2 = QueryServiceHelper.queryDataSet("checkCashflowAssgrp", "gl_assist", "id,assvals",
            new QFilter[] {new QFilter("id", "in", errorGroupIds)}, "")) {
            for (Row row : ds2) {
                String valuesJson = row.getString("assvals");
                Map<String, Object> errorValues = null;
                Map<String, Object> rightValues = new HashMap<>(16);
                try {
                    errorValues = (Map<String, Object>)JSONUtils.cast(valuesJson, Map.class);
                } catch (IOException e) {
                    throw new KDBizException("assgrp error: " + valuesJson);
                }
                if (errorValues != null) {
                    for (Map.Entry<String, Object> entry : errorValues.entrySet()) {
                        Object newValue = null;
                        String baseName = flexfield2BaseName.get(entry.getKey());
                        if (baseName != null) {
                            // getKey turns the JSON value into text, so a number parsed as Integer
                            // still matches the Long-built key. Example: a value 11 whose masterid
                            // is 10 is replaced by 10.
                            newValue = id2MasetrId.get(this.getKey(flexfield2BaseName.get(entry.getKey()), entry.getValue()));
                        }
                        // Fields with no masterid mapping keep their original value, so the
                        // rebuilt group differs only in the swapped ids.
                        rightValues.put(entry.getKey(), newValue == null ? entry.getValue() : newValue);
                    }
                    errorHgId2rightHgId.put(row.getLong("id"), FlexUtils.saveFlexData(rightValues));
                }
            }
        }
        return errorHgId2rightHgId;
    }

    /**
     * Joins both values' text forms with "+". It is used for entity-plus-id and org-plus-booktype
     * keys; for example getKey(100L, 2L) gives "100+2".
     */
    private String getKey(Object flexfield, Object basId) {
        StringBuilder sb = new StringBuilder(3);
        sb.append(flexfield).append("+").append(basId);
        return sb.toString();
    }

    /**
     * Records, for one entity, each queried id whose masterid differs from the id, keyed by entity
     * and id. It also adds every group holding that id to errorGroupIds. Entities without a
     * masterid property, or with an empty column alias for it, are skipped.
     */
    private void checkError(Set<Long> baseIds, String baseEntryName, Map<String, Long> id2MasetrId, Set<Long> errorGroupIds,
        Map<String, Set<Long>> baseId2groupIds) {
        IDataEntityType dataEntityType = (EntityMetadataCache.getDataEntityType(baseEntryName));
        IDataEntityProperty masterid = ((MainEntityType)dataEntityType).getProperty("masterid");
        if (masterid == null || StringUtils.isEmpty(masterid.getAlias())) {
            return;
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet("checkCashflowAssgrp", baseEntryName, "id,masterid",
            new QFilter[] {new QFilter("id", "in", baseIds), new QFilter("id", "!=", "masterid", true)}, "")) {
            for (Row row : ds) {
                String key = this.getKey(baseEntryName, row.getLong("id"));
                id2MasetrId.put(key, row.getLong("masterid"));
                errorGroupIds.addAll(baseId2groupIds.get(key));
            }
        }
    }

    /**
     * Reads the distinct (org, book type, period) of the selected orgs' vouchers on the "fi"
     * route. It groups periods by org and book type, and book types by org, then repairs each org
     * separately.
     */
    private void dealErrorCashflowHg(Set<Long> orgs, Map<Long, Long> errorHgId2rightHgId) {

        SqlBuilder voucherSql = new SqlBuilder();
        voucherSql.appendIn("select distinct forgid,fbooktypeid,fperiodid from t_gl_voucher where forgid ", orgs.toArray());
        // 各组织各账簿类型下凭证所在的期间
        Map<String, List<Long>> orgBooktype2Periods = new HashMap<>();
        // 各组织凭证所在的账簿类型
        Map<Long, Set<Long>> org2BookType = new HashMap<>();
        // Ordering by org, book type and period makes each period list ascending, which is the
        // order recalculation later follows.
        try (DataSet ds = DB.queryDataSet("checkCashflowAssgrp", DBRoute.of("fi"), voucherSql).orderBy(
            new String[] {"forgid", "fbooktypeid", "fperiodid"})) {
            for (Row row : ds) {
                orgBooktype2Periods.compute(this.getKey(row.getLong("forgid"), row.getLong("fbooktypeid")), (k, v) -> {
                    if (v == null) {
                        v = new ArrayList<Long>(16);
                    }
                    v.add(row.getLong("fperiodid"));
                    return v;
                });
                org2BookType.compute(row.getLong("forgid"), (k, v) -> {
                    if (v == null) {
                        v = new HashSet<Long>(16);
                    }
                    v.add(row.getLong("fbooktypeid"));
                    return v;
                });
            }
        }

        // 单个组织处理
        for (Long org : orgs) {
            this.dealErrorCashflowHgSingleOrg(org, orgBooktype2Periods, org2BookType.get(org), errorHgId2rightHgId);
        }
    }

    /**
     * In one new transaction, moves the org's voucher entries from each wrong main cash-flow group
     * to its right group, limited to the periods holding the org's vouchers. It then deletes the
     * org's cash-flow rows stored under wrong groups and recalculates every period of each book
     * type under the CashflowCal lock. An org without vouchers returns at once.
     */
    private void dealErrorCashflowHgSingleOrg(final Long org, Map<String, List<Long>> periodIds, Set<Long> booktype,
        Map<Long, Long> errorHgId2rightHgId) {
        if (booktype == null) {
            return;
        }
        // Periods of all the org's book types are pooled, so the update covers an entry in any of
        // them.
        List<Long> periodList = new ArrayList<>(16);
        for (final Long bookType : booktype) {
            periodList.addAll(periodIds.get(this.getKey(org, bookType)));
        }
        try (TXHandle handler = TX.requiresNew()) {
            // update voucher assgrp
            try {
                SqlBuilder voucherSql = new SqlBuilder();
                // getSql closes the IN list with one placeholder per period; the wrong-group
                // condition is appended after it.
                voucherSql.append(
                    this.getSql("update t_gl_voucherentry set fmaincfassgrpid = ? where forgid = ? and fperiodid in (?", periodList.size()),
                    new Object[] {});
                voucherSql.append("and fmaincfassgrpid = ?", new Object[] {});

                List<Object[]> params = new ArrayList<>(errorHgId2rightHgId.size());
                for (Map.Entry<Long, Long> entry : errorHgId2rightHgId.entrySet()) {
                    // Parameter order follows the statement: right group, org, each period, then
                    // wrong group. Example: periods [p1, p2] and mapping 7 to 9 give [9, org, p1,
                    // p2, 7].
                    List<Long> paramList = new ArrayList<Long>(periodList.size() + 3);
                    paramList.add(entry.getValue());
                    paramList.add(org);
                    paramList.addAll(periodList);
                    paramList.add(entry.getKey());
                    params.add(paramList.toArray());
                }

                if (params.size() != 0) {
                    DB.executeBatch(DBRoute.of("fi"), voucherSql.toString(), params);
                }

                // delete cashflow，recal cashflow
                SqlBuilder cashflowSql = new SqlBuilder();
                // Removes the org's balance rows under wrong groups, so the recalculation below
                // rebuilds them from the corrected voucher entries.
                cashflowSql.append("delete from t_gl_cashflow where forgid = ? ", new Object[] {org});
                cashflowSql.appendIn("and fassgrpid ", errorHgId2rightHgId.keySet().toArray());
                if (errorHgId2rightHgId.size() != 0) {
                    DB.execute(DBRoute.of("fi"), cashflowSql);
                }

            } catch (Exception e) {
                handler.markRollback();
                LOG.error(e.getMessage(), e);
                throw new KDBizException(e, BosErrorCode.systemError, new Object[] {});
            }
            if (errorHgId2rightHgId.size() == 0) {
                return;
            }
            for (final Long bookType : booktype) {
                // Recalculation runs per book type while holding the cash-flow calculation lock
                // for that org and book type, taking that book type's periods in ascending order.
                Lock.tryLock(org, bookType, LockKey.CashflowCal, () -> {
                    ICalculator calculator = CalculatorFactory.createCashflowCalculator();
                    for (Long period : periodIds.get(this.getKey(org, bookType))) {
                        calculator.reCalculate(org, bookType, period);
                    }
                });
            }
        }
    }

    /**
     * Lists the selected orgs' gl_cashflow rows that use a wrong group. Each row becomes a
     * dash-joined label and value string covering org, item, group, periods and amounts, ordered
     * by org, item, group and period.
     */
    private List<String> checkErrorCashflowHg(Set<Long> orgs, Map<Long, Long> errorHgId2rightHgId) {
        List<String> errorMsg = new ArrayList<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet("checkCashflowAssgrp", "gl_cashflow",
            "org,org.number,cfitem,cfitem.number,assgrp,period,endperiod,amount,yearamount",
            new QFilter[] {new QFilter("org", "in", orgs), new QFilter("assgrp", "in", errorHgId2rightHgId.keySet())},
            "org,cfitem,assgrp,period")) {
            for (Row row : ds) {
                StringBuilder sb = new StringBuilder(16);
                sb.append("org-").append(row.getLong("org")).append("-orgNumber-").append(row.getString("org.number")).append("-cfitem-")
                    .append(row.getLong("cfitem")).append("-cfitemNumber-").append(row.getString("cfitem.number")).append("-assgrp-")
                    .append(row.getLong("assgrp")).append("-period-").append(row.getLong("period")).append("-endperiod-")
                    .append(row.getLong("endperiod")).append("-amount-").append(row.getBigDecimal("amount")).append("-yearamount-")
                    .append(row.getBigDecimal("yearamount"));
                errorMsg.add(sb.toString());
            }
        }
        return errorMsg;
    }

    /**
     * Appends one ",?" for each entry beyond the first, then ")". Example: size 3 turns "... in
     * (?" into "... in (?,?,?)". Sizes 0 and 1 both leave a single placeholder.
     */
    private String getSql(String sql, int size) {
        StringBuilder sb = new StringBuilder(sql);
        for (int i = 1; i < size; i++) {
            sb.append(",?");
        }
        sb.append(")");
        return sb.toString();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        List<ComboItem> items = new ArrayList<>(5);
        StringJoiner values = new StringJoiner(",");
        for (VoucherCheckType checkType : VoucherCheckType.values()) {
            String value = String.valueOf(checkType.getValue());
            items.add(new ComboItem(new LocaleString(checkType.getDescription()), value));
            values.add(value);
        }
        ComboEdit checkTypeComboEdit = this.getControl("voucherchecktype");
        checkTypeComboEdit.setComboItems(items);
        this.getModel().setValue("voucherchecktype", values.toString());
    }

    @Override
    public void click(EventObject evt) {
        final Control source = (Control)evt.getSource();
        final String key = source.getKey();
        switch (key) {
            case "checkvoucher":
                new VoucherCheckExecutor(this.getView().getPageId()).execute();
                ProgressBar progressBar = this.getControl("progressbarap");
                progressBar.start();
                break;
            default:
                break;
        }
    }
}
