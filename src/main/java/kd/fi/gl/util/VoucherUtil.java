package kd.fi.gl.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 凭证工具: the voucher options an org's user has saved, and the forms a voucher leads to (the
 * voucher itself, its ledgers, print and assist settings).
 */
public class VoucherUtil {

    private static final String ARGS_SETTING = "gl_voucherargsetting";
    private static final String AUTO_FILL_SETTING = "gl_autofillsetting";

    private VoucherUtil() {
    }

    /**
     * 凭证参数设置: the user's saved voucher arguments in the org, or a new unsaved setting for them.
     */
    public static DynamicObject getVoucherArgsSetting(Object orgId, Object userId) {
        return getSetting(ARGS_SETTING, orgId, userId);
    }

    /**
     * 自动填充设置: the user's saved auto-fill flags in the org, or a new unsaved setting for them.
     */
    public static DynamicObject getAutoFillSetting(Object orgId, Object userId) {
        return getSetting(AUTO_FILL_SETTING, orgId, userId);
    }

    private static DynamicObject getSetting(String entity, Object orgId, Object userId) {
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(entity, "id",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("user", "=", userId)});
        if (setting != null) {
            setting = BusinessDataServiceHelper.loadSingle(setting.getPkValue(), entity);
        }
        if (setting == null) {
            setting = BusinessDataServiceHelper.newDynamicObject(entity);
            setting.set("org", orgId);
            setting.set("user", userId);
        }
        return setting;
    }

    /** Opens a form in the way asked, with the callback for its close. */
    public static void showForm(String formId, ShowType showType, FormShowParameter parameter, CloseCallBack callBack,
            IFormView view) {
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCloseCallBack(callBack);
        view.showForm(parameter);
    }

    /** 联查凭证: opens the voucher to view in a new tab. */
    public static void hyperVoucher(long orgId, long voucherId, IFormView view) {
        hyperVoucher(orgId, voucherId, view, null);
    }

    /**
     * 联查凭证: opens the voucher to view in a new tab; the ids of the vouchers around it (custom
     * param pkIds) let it page through them.
     */
    public static void hyperVoucher(long orgId, long voucherId, IFormView view, List<Object> pkIds) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("gl_voucher");
        parameter.setPkId(voucherId);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setCustomParam("orgId", orgId);
        if (pkIds != null) {
            parameter.setCustomParam("pkIds", pkIds);
        }
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /** The distinct non-empty values of a field in the rows of a report list, in row order. */
    public static List<Object> getVoucherIdList(IReportListModel model, String field) {
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject row : model.getRowData(0, model.getRowCount())) {
            Object id = row.get(field);
            if (id != null && !"".equals(id.toString()) && !"0".equals(id.toString())) {
                ids.add(id);
            }
        }
        return new ArrayList<>(ids);
    }

    /**
     * 联查明细账: the sub-ledger of the voucher's book, org and period for an account in a
     * currency.
     */
    public static void hyperSublidger(DynamicObject voucher, long accountId, long currencyId, IFormView view,
            long accountTableId) {
        showLedger("gl_rpt_subledger", ledgerFilter(voucher, accountId, currencyId, accountTableId), view);
    }

    /**
     * 联查辅助明细账: the subsidiary ledger of the voucher's book, org and period for an account in a
     * currency and the values of an assist group; with quantities when the row has one.
     */
    public static void hyperSubsidiaryledger(DynamicObject voucher, long accountId, long currencyId, DynamicObject assgrp,
            BigDecimal quantity, IFormView view, long accountTableId) {
        FilterInfo filter = ledgerFilter(voucher, accountId, currencyId, accountTableId);
        filter.addFilterItem("showqty", quantity != null && quantity.signum() != 0);
        String values = assgrp == null ? null : assgrp.getString("value");
        if (values != null && !values.trim().isEmpty()) {
            for (Map.Entry<String, Object> value : JSONObject.parseObject(values).entrySet()) {
                Set<Object> one = new LinkedHashSet<>();
                one.add(value.getValue());
                filter.getFlexFilterItems().add(new FilterItemInfo(value.getKey(), one, "="));
            }
        }
        showLedger("gl_rpt_subsidiaryledger", filter, view);
    }

    private static FilterInfo ledgerFilter(DynamicObject voucher, long accountId, long currencyId, long accountTableId) {
        DynamicObject book = voucher.getDynamicObject("book");
        DynamicObject account = BusinessDataServiceHelper.loadSingle(accountId, "bd_accountview");
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("book", book);
        filter.addFilterItem("booktype", voucher.getDynamicObject("booktype"));
        filter.addFilterItem("org", voucher.getDynamicObject("org"));
        filter.addFilterItem("periodtype", book == null ? null : book.getDynamicObject("periodtype"));
        filter.addFilterItem("startperiod", voucher.getDynamicObject("period"));
        filter.addFilterItem("endperiod", voucher.getDynamicObject("period"));
        filter.addFilterItem("searchtype", "1");
        filter.addFilterItem("currency", String.valueOf(currencyId));
        filter.addFilterItem("accounttable", accountTableId);
        if (account != null) {
            filter.addFilterItem("accountlevel", account.getString("level"));
            filter.addFilterItem("showleafaccount", account.getInt("level") > 1);
        }
        filter.addFilterItem("account", account);
        return filter;
    }

    private static void showLedger(String formId, FilterInfo filter, IFormView view) {
        ReportShowParameter report = new ReportShowParameter();
        report.setFormId(formId);
        report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        report.setQueryParam(queryParam);
        view.showForm(report);
    }

    /** 打印偏好设置: the user's voucher print settings (sum, zero rows), in a dialog. */
    public static void showPrintSetting(IFormView view) {
        showForm("gl_voucher_customprintsetting", ShowType.Modal, new FormShowParameter(), null, view);
    }

    /**
     * 辅助核算默认值: the assist default values of the voucher's org and account table, the saved
     * ones when there are some, in a dialog.
     */
    public static void showAssgrpDefVal(IDataModel model, IFormView view) {
        Object orgId = model.getValue("org_id");
        DynamicObject book = (DynamicObject) model.getValue("book");
        long accountTableId = book == null ? 0L : book.getLong("accounttable_id");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setCustomParam("org", orgId);
        parameter.setCustomParam("accounttable", accountTableId);
        parameter.setCustomParam("book", book == null ? null : book.getPkValue());
        DynamicObject saved = QueryServiceHelper.queryOne("gl_assgrpdefval", "id",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("accounttable", "=", accountTableId)});
        if (saved != null) {
            parameter.setPkId(saved.get("id"));
            parameter.setStatus(OperationStatus.EDIT);
        }
        showForm("gl_assgrpdefval", ShowType.Modal, parameter, null, view);
    }

    /**
     * 补充资料调整: whether the voucher's supplementary cash flow has been designated in full
     * (supplementary status "3"), after which the voucher is not edited.
     */
    public static boolean isSuppAdjusted(IDataModel model) {
        return "3".equals(model.getValue("suppstatus"));
    }

    /**
     * 关联带出: when a dimension of the current row's assist group takes a base data value, each
     * other dimension of the row's account whose values are the base data that a field of the
     * chosen value refers to takes that referred value.
     *
     * @param flexKey the assist group's key of the changed dimension ("$$assgrp__" and its flex field)
     */
    public static void setAssgrpByRelation(AbstractFormPlugin plugin, String alias, Object newValue, String flexKey,
            IDataModel model) {
        int row = model.getEntryCurrentRowIndex("entries");
        DynamicObject account = row < 0 ? null : (DynamicObject) model.getValue("account", row);
        if (!(newValue instanceof DynamicObject) || account == null) {
            return;
        }
        String prefix = flexKey.substring(0, flexKey.lastIndexOf("__") + 2);
        String changedFlex = flexKey.substring(prefix.length());
        Map<String, String> flexOfSource = new HashMap<>();
        for (DynamicObject item : account.getDynamicObjectCollection("checkitementry")) {
            DynamicObject type = item.getDynamicObject("asstactitem");
            if (type != null && !changedFlex.equals(type.getString("flexfield"))
                    && "1".equals(type.getString("valuetype")) && type.getString("valuesource") != null) {
                flexOfSource.put(type.getString("valuesource"), type.getString("flexfield"));
            }
        }
        DynamicObject chosen = (DynamicObject) newValue;
        for (IDataEntityProperty property : chosen.getDataEntityType().getProperties()) {
            if (property instanceof BasedataProp) {
                String flex = flexOfSource.get(((BasedataProp) property).getBaseEntityId());
                DynamicObject referred = chosen.getDynamicObject(property.getName());
                if (flex != null && referred != null) {
                    model.setValue(prefix + flex, referred.getPkValue(), row);
                }
            }
        }
    }
}
