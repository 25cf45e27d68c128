package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Locks the rows of a submitted voucher (status B) whose reciprocal records have been written off
 * (a gl_acccurrent record of the entry with a status other than "0"): their account, assist group,
 * amounts, currency and business number can no longer change. The written-off entry ids are kept
 * in the page cache "isReciprocal_cache".
 */
public class VoucherEditReciprocalManager {

    private static final String CACHE_KEY = "isReciprocal_cache";
    private static final String[] LOCKED_FIELDS = {"account", "assgrp", "oriamount", "businessnum", "currency",
        "creditlocal", "debitlocal"};

    /** Locks the bound rows that are written off. */
    protected void lockEntry(IFormView view, VoucherEditValueGetter valueGetter, VoucherEditCacheManager cacheManager,
            List<RowDataEntity> rows) {
        if (!"B".equals(valueGetter.getStatus()) || rows == null || rows.isEmpty()) {
            return;
        }
        Set<Long> writtenOff = getWrittenOffEntryIds(cacheManager, rows);
        for (RowDataEntity row : rows) {
            if (writtenOff.contains(row.getDataEntity().getLong("id"))) {
                view.setEnable(false, row.getRowIndex(), LOCKED_FIELDS);
            }
        }
    }

    /** The cached written-off entry ids, or those among the rows when none are cached yet. */
    private Set<Long> getWrittenOffEntryIds(VoucherEditCacheManager cacheManager, List<RowDataEntity> rows) {
        Set<Long> ids = new HashSet<>();
        String cached = cacheManager.get(CACHE_KEY);
        if (cached != null) {
            for (Object id : SerializationUtils.fromJsonString(cached, Set.class)) {
                ids.add(Long.valueOf(id.toString()));
            }
            return ids;
        }
        List<Long> entryIds = new ArrayList<>(rows.size());
        for (RowDataEntity row : rows) {
            DynamicObject account = row.getDataEntity().getDynamicObject("account");
            if (account != null && account.getBoolean("accheck")) {
                entryIds.add(row.getDataEntity().getLong("id"));
            }
        }
        if (entryIds.isEmpty()) {
            return ids;
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_acccurrent", "voucherentry",
                new QFilter[] {new QFilter("voucherentry", "in", entryIds), new QFilter("status", "!=", "0")}, null)) {
            for (Row row : ds) {
                ids.add(row.getLong("voucherentry"));
            }
        }
        return ids;
    }
}
