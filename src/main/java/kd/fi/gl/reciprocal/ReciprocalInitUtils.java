package kd.fi.gl.reciprocal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * 往来初始化工具. The initial reciprocal rows of a book (gl_initacccurrent: account, assist group,
 * currency, business and due dates, business number, original and local amounts) become its
 * reciprocal records of period 0 (gl_acccurrent) when an account ends its initialisation; each
 * initial row then keeps its record in reciprocalrecord.
 */
public class ReciprocalInitUtils {

    /** How many initial rows become records in one pass. */
    private static final int BATCH = 1000;

    private ReciprocalInitUtils() {
    }

    /**
     * The reciprocal accounts of the table, each with the initialisation state of the org's book
     * when it has one: columns id, masterid, isendinit, endinitperiod, booktype (the last three
     * null without a state).
     */
    public static DataSet queryAllEndInitReciprocalInit(Long orgId, Long bookTypeId, Long accountTableId) {
        List<QFilter> accountFilters = new ArrayList<>(4);
        addReciprocalAccountF7Filter(accountFilters, orgId, accountTableId, true);
        DataSet accounts = QueryServiceHelper.queryDataSet(ReciprocalInitUtils.class.getName(), "bd_accountview",
                "id, masterid", accountFilters.toArray(new QFilter[0]), null);
        DataSet states = QueryServiceHelper.queryDataSet(ReciprocalInitUtils.class.getName(), "gl_reci_init_state",
                "account.masterid as statemasterid, isendinit, endinitperiod, booktype",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId)}, null);
        return accounts.join(states, JoinType.LEFT).on("masterid", "statemasterid")
                .select(new String[] {"id", "masterid"}, new String[] {"isendinit", "endinitperiod", "booktype"})
                .finish();
    }

    /**
     * The reciprocal accounts of the table still to end their initialisation (needEndInit), or that
     * have ended it: columns id, endinitperiod.
     */
    public static DataSet queryIsEndInitReciprocalInit(Boolean needEndInit, Long orgId, Long bookTypeId,
            Long accountTableId) {
        DataSet all = queryAllEndInitReciprocalInit(orgId, bookTypeId, accountTableId);
        String condition = Boolean.TRUE.equals(needEndInit) ? "isendinit is null or isendinit = false"
                : "isendinit = true";
        return all.filter(condition).select(new String[] {"id", "endinitperiod"});
    }

    /** Adds the filters of the org's reciprocal accounts of the table (leaf accounts only, when asked). */
    public static void addReciprocalAccountF7Filter(List<QFilter> filters, Long orgId, Long accountTableId,
            boolean onlyLeaf) {
        filters.add(new QFilter("accounttable", "=", accountTableId));
        filters.add(new QFilter("accheck", "=", Boolean.TRUE));
        if (onlyLeaf) {
            filters.add(new QFilter("isleaf", "=", Boolean.TRUE));
        }
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        if (baseDataFilter != null) {
            filters.add(baseDataFilter);
        }
    }

    /** The records of the initial rows that pass the filter, with the rows' amounts again; null when none. */
    public static DynamicObject[] updateReciprocalRecordFromInit(QFilter initFilter) {
        DynamicObject[] inits = BusinessDataServiceHelper.load("gl_initacccurrent",
                "id,reciprocalrecord,bizdate,expiredate,biznum,amountfor,amountlocal", new QFilter[] {initFilter});
        Map<Long, DynamicObject> initByRecord = new HashMap<>(inits.length);
        for (DynamicObject init : inits) {
            long recordId = idOf(init, "reciprocalrecord");
            if (recordId != 0L) {
                initByRecord.put(recordId, init);
            }
        }
        if (initByRecord.isEmpty()) {
            return null;
        }
        DynamicObject[] records = BusinessDataServiceHelper.load("gl_acccurrent",
                "id,bizdate,expiredate,biznum,amountfor,amountlocal,amountbalfor,amountbal",
                new QFilter[] {new QFilter("id", "in", initByRecord.keySet())});
        for (DynamicObject record : records) {
            fillAmounts(record, initByRecord.get(record.getLong("id")));
        }
        return records;
    }

    /**
     * The next records (at most a batch) of the account's initial rows that have none yet (or whose
     * record was deleted by a reversal). The records are saved at once and the rows keep them, so the
     * next call goes on with the rest; an empty list when every row has its record.
     */
    public static List<DynamicObject> buildReciprocalRecordFromInit(DynamicObject account, AccountBookInfo book,
            QFilter orgFilter, QFilter bookTypeFilter, Long accountTableId) {
        QFilter accountFilter = new QFilter("account.masterid", "=", account.getLong("masterid"));
        DynamicObject[] inits = BusinessDataServiceHelper.load("gl_initacccurrent",
                "id,org,booktype,account,assgrp,currency,bizdate,expiredate,biznum,amountfor,amountlocal,"
                        + "reciprocalrecord,modifydate",
                new QFilter[] {orgFilter, bookTypeFilter, accountFilter});
        List<DynamicObject> records = new ArrayList<>();
        List<DynamicObject> linked = new ArrayList<>();
        for (DynamicObject init : inits) {
            if (records.size() >= BATCH) {
                break;
            }
            if (idOf(init, "reciprocalrecord") != 0L) {
                continue;
            }
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("gl_acccurrent");
            record.set("org", book.getOrgId());
            record.set("booktype", book.getBookTypeId());
            record.set("account", idOf(init, "account"));
            record.set("assgrp", idOf(init, "assgrp"));
            record.set("currency", idOf(init, "currency"));
            record.set("period", 0L);
            record.set("status", "0");
            fillAmounts(record, init);
            records.add(record);
            linked.add(init);
        }
        if (records.isEmpty()) {
            return records;
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        Date now = TimeServiceHelper.now();
        for (int i = 0; i < linked.size(); i++) {
            linked.get(i).set("reciprocalrecord", records.get(i).getPkValue());
            linked.get(i).set("modifydate", now);
        }
        SaveServiceHelper.save(linked.toArray(new DynamicObject[0]));
        return records;
    }

    private static void fillAmounts(DynamicObject record, DynamicObject init) {
        BigDecimal amountFor = init.getBigDecimal("amountfor");
        BigDecimal amountLocal = init.getBigDecimal("amountlocal");
        record.set("bizdate", init.getDate("bizdate"));
        record.set("expiredate", init.getDate("expiredate"));
        record.set("biznum", init.getString("biznum"));
        record.set("amountfor", amountFor);
        record.set("amountlocal", amountLocal);
        record.set("amountbalfor", amountFor);
        record.set("amountbal", amountLocal);
    }

    /** The id a reference field holds, whether it holds the object or only its id. */
    static long idOf(DynamicObject object, String field) {
        Object value = object.get(field);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? 0L : object.getLong(field);
    }
}
