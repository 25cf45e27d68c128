package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The notices of a voucher's entries on its edit page (消息中心). A row whose reciprocal notice
 * (gl_acnotice) or cash flow notice (gl_cfnotice) has been checked (checkstatus "1") against the
 * other side is locked and cannot be deleted; the checked entry ids are kept in the page cache
 * "notice-checked-entry". A clicked row's notices are listed in the notice tab's label
 * "noticeinfo".
 */
public class VoucherEditNoticeUtils {

    static final String CHECKED_ENTRY_KEY = "notice-checked-entry";
    static final String[] NOTICE_ENTITIES = {"gl_acnotice", "gl_cfnotice"};
    private static final String[] LOCKED_FIELDS = {"account", "assgrp", "currency", "oriamount", "debitlocal",
        "creditlocal", "maincfitem", "maincfamount", "suppcfitem", "suppcfamount"};

    private VoucherEditNoticeUtils() {
    }

    /** Locks the bound rows with a checked notice (not for a voucher still being made). */
    protected static void afterEntryGridBindData(IFormView view, String status, List<RowDataEntity> rows,
            VoucherEditCacheManager cacheManager) {
        if ("A".equals(status) || rows == null || rows.isEmpty()) {
            return;
        }
        Set<Long> checked = getCheckedEntryIds(cacheManager);
        if (checked == null) {
            List<Long> entryIds = new ArrayList<>(rows.size());
            for (RowDataEntity row : rows) {
                entryIds.add(row.getDataEntity().getLong("id"));
            }
            checked = queryCheckedEntryIds(entryIds);
        }
        for (RowDataEntity row : rows) {
            if (checked.contains(row.getDataEntity().getLong("id"))) {
                view.setEnable(false, row.getRowIndex(), LOCKED_FIELDS);
            }
        }
    }

    /** Finds the entries with a checked notice, keeps them in the page cache and locks their rows. */
    protected static void lockEntryByNoticeCheckStatus(IFormView view, String status,
            VoucherEditCacheManager cacheManager) {
        if ("A".equals(status)) {
            return;
        }
        DynamicObjectCollection entries = view.getModel().getEntryEntity("entries");
        List<Long> entryIds = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            entryIds.add(entry.getLong("id"));
        }
        Set<Long> checked = queryCheckedEntryIds(entryIds);
        cacheManager.set(CHECKED_ENTRY_KEY, SerializationUtils.toJsonString(checked));
        for (int i = 0; i < entries.size(); i++) {
            if (checked.contains(entries.get(i).getLong("id"))) {
                view.setEnable(false, i, LOCKED_FIELDS);
            }
        }
    }

    /** Lists the clicked row's notices of the org in the notice tab. */
    protected static void handleNoticeOnVoucherEditView(RowClickEvent evt, IFormView view, Long orgId, String status) {
        int row = evt.getRow();
        IDataModel model = view.getModel();
        if ("A".equals(status) || row < 0 || row >= model.getEntryRowCount("entries")) {
            return;
        }
        long entryId = model.getEntryRowEntity("entries", row).getLong("id");
        StringBuilder info = new StringBuilder();
        for (String entity : NOTICE_ENTITIES) {
            for (DynamicObject notice : QueryServiceHelper.query(entity, "billno,checkstatus",
                    new QFilter[] {new QFilter("voucherentry", "=", entryId), new QFilter("org", "=", orgId)})) {
                if (info.length() > 0) {
                    info.append('\n');
                }
                info.append(notice.getString("billno")).append(' ').append("1".equals(notice.getString("checkstatus"))
                        ? ResManager.loadKDString("已勾稽", "VoucherEditNoticeUtils_0", "fi-gl-formplugin")
                        : ResManager.loadKDString("未勾稽", "VoucherEditNoticeUtils_1", "fi-gl-formplugin"));
            }
        }
        Label label = view.getControl("noticeinfo");
        label.setText(info.toString());
    }

    /** Refuses to delete a row with a checked notice. */
    protected static void befroeDeleteRowValidatorByNotice(IFormView view, BeforeDeleteRowEventArgs e, int rowIndex,
            VoucherEditCacheManager cacheManager) {
        Set<Long> checked = getCheckedEntryIds(cacheManager);
        if (checked == null) {
            return;
        }
        long entryId = view.getModel().getEntryRowEntity("entries", rowIndex).getLong("id");
        if (checked.contains(entryId)) {
            view.showErrorNotification(String.format(ResManager.loadKDString("第%s行分录的通知单已勾稽，不允许删除",
                    "VoucherEditNoticeUtils_2", "fi-gl-formplugin"), rowIndex + 1));
            e.setCancel(true);
        }
    }

    /** The cached entry ids with a checked notice; null before they are cached. */
    static Set<Long> getCheckedEntryIds(VoucherEditCacheManager cacheManager) {
        String cached = cacheManager.get(CHECKED_ENTRY_KEY);
        if (cached == null) {
            return null;
        }
        Set<Long> ids = new HashSet<>();
        for (Object id : SerializationUtils.fromJsonString(cached, Set.class)) {
            ids.add(Long.valueOf(id.toString()));
        }
        return ids;
    }

    private static Set<Long> queryCheckedEntryIds(Collection<Long> entryIds) {
        Set<Long> checked = new HashSet<>();
        if (entryIds.isEmpty()) {
            return checked;
        }
        for (String entity : NOTICE_ENTITIES) {
            for (DynamicObject notice : QueryServiceHelper.query(entity, "voucherentry",
                    new QFilter[] {new QFilter("voucherentry", "in", entryIds), new QFilter("checkstatus", "=", "1")})) {
                checked.add(notice.getLong("voucherentry"));
            }
        }
        return checked;
    }
}
