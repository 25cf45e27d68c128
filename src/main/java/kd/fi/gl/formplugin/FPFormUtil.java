package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.TaxReportFormHelper;

/**
 * Form helpers of the period-end processing schemes (期末处理: amortisation, exchange-rate
 * adjustment): the period a voucher is generated in, the vouchers generated from a scheme, and the
 * assist groups (gl_finalprocess_assgrp, one per scheme entry row, keyed by org and row id).
 */
public class FPFormUtil {
    /** Option variable naming the generation period; the host's glcreatevoucher reads it. */
    public static final String OPTION_PERIOD = "period";
    /** Option variable with the JSON array of the vouchers the generation made. */
    public static final String OPTION_VOUCHERS = "FinalProcessingVouchers";

    private FPFormUtil() {
    }

    /**
     * The periods the schemes' books can take vouchers in, when a book has reopened periods besides
     * its current one (then the user picks one); empty when each book has its current period only.
     */
    public static Set<Long> getGeneratePeriodByFinalProcessScheme(String entityId, Object[] pks) {
        Set<Long> periods = new TreeSet<>();
        for (DynamicObject scheme : BusinessDataServiceHelper.load(pks,
                EntityMetadataCache.getDataEntityType(entityId))) {
            long orgId = scheme.getLong("org_id");
            long bookTypeId = scheme.containsProperty("bookstype") ? scheme.getLong("bookstype_id")
                    : scheme.getLong("accountbooks_id");
            List<Long> open = GLUtil.getOpenPeriod(orgId, bookTypeId);
            if (open != null && !open.isEmpty()) {
                periods.addAll(open);
                periods.add(TaxReportFormHelper.getCurPeriod(orgId, bookTypeId));
            }
        }
        return periods;
    }

    /** Lets the user pick one of the periods (bd_period list, modal); the pick goes to the callback. */
    public static void showOpenedPeriodListOnFinalProcessView(IFormView view, Set<Long> periods, CloseCallBack callBack) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm("bd_period", false);
        parameter.getListFilterParameter().setFilter(new QFilter("id", "in", periods));
        parameter.setCaption(ResManager.loadKDString("选择生成凭证的期间", "FPFormUtil_0", "fi-gl-formplugin"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(callBack);
        view.showForm(parameter);
    }

    /** Generates the schemes' vouchers in the period (operation glcreatevoucher), then shows them. */
    public static void doGenerateVoucherWithSpecifiedPeriod(IFormView view, String entityId, Object[] pks, Long period) {
        OperateOption option = OperateOption.create();
        option.setVariableValue(OPTION_PERIOD, String.valueOf(period));
        OperationResult result = OperationServiceHelper.executeOperate("glcreatevoucher", entityId, pks, option);
        view.showOperationResult(result);
        if (result.isSuccess()) {
            queryVcouherAfterDoGenVchOp(view, option);
        }
    }

    /**
     * Generates the vouchers in the background: the progress form gl_createvoucherprogress runs the
     * generation and reports back to the plug-in's "createvoucher" callback.
     */
    public static void doGenerateVoucherWithSpecifiedPeriodAsync(AbstractFormPlugin plugin, Object[] pks, Long period) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gl_createvoucherprogress");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("selectIds", pks);
        parameter.setCustomParam("fp_entity", plugin.getView().getEntityId());
        parameter.setCustomParam(OPTION_PERIOD, period);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "createvoucher"));
        plugin.getView().showForm(parameter);
    }

    public static void queryVcouherAfterDoGenVchOp(IFormView view, AfterDoOperationEventArgs args) {
        queryVcouherAfterDoGenVchOp(view, ((AbstractOperate) args.getSource()).getOption());
    }

    /** Shows the vouchers a generation made (the option's FinalProcessingVouchers). */
    public static void queryVcouherAfterDoGenVchOp(IFormView view, OperateOption option) {
        String vouchers = option.getVariableValue(OPTION_VOUCHERS);
        List<Long> ids = vouchers == null || vouchers.isEmpty() ? new ArrayList<>() : JSON.parseArray(vouchers, Long.class);
        showVouchers(view, ids);
    }

    /** Shows the vouchers generated from the open scheme (gl_voucherrelation, source = the scheme). */
    public static void queryVcouher(IFormView view) {
        Object pk = view.getModel().getDataEntity().getPkValue();
        List<Long> ids = new ArrayList<>();
        for (DynamicObject relation : QueryServiceHelper.query("gl_voucherrelation", "targentity",
                new QFilter("srcentity", "=", pk).toArray())) {
            ids.add(relation.getLong("targentity"));
        }
        showVouchers(view, ids);
    }

    private static void showVouchers(IFormView view, List<Long> ids) {
        if (ids.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("没有相关的凭证。", "FPFormUtil_1", "fi-gl-formplugin"));
        } else if (ids.size() == 1) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("gl_voucher");
            parameter.setPkId(ids.get(0));
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(parameter);
        } else {
            ListShowParameter parameter = ShowFormHelper.createShowListForm("gl_voucher", false);
            parameter.setCustomParam("source", "VoucherAmortScheme");
            parameter.setCustomParam("filter", new QFilter("id", "in", ids).toSerializedString());
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(parameter);
        }
    }

    /** Opens the assist-group editor (gl_finalprocess_assgrp) as a modal with the caller's params. */
    public static void showFinalProcessAssgrpEdit(IFormView view, CloseCallBack callBack, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gl_finalprocess_assgrp");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        params.forEach(parameter::setCustomParam);
        parameter.setCloseCallBack(callBack);
        view.showForm(parameter);
    }

    /** The stored assist group of an entry row in the org, or null. */
    public static DynamicObject queryFinalProcessAssgrpDyn(String rowId, Long orgId) {
        DynamicObject[] found = BusinessDataServiceHelper.load("gl_finalprocess_assgrp",
                "id, org, assgrprow, entryentity.fieldname, entryentity.value, entryentity.txtval",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("assgrprow", "=", rowId)});
        return found.length == 0 ? null : found[0];
    }

    /** A new (unsaved) assist group for the new row with the values of the old row's group, or null. */
    public static DynamicObject copyFinalProcessAssgrpDyn(String oldRowId, Long oldOrgId, String newRowId, Long newOrgId) {
        DynamicObject old = queryFinalProcessAssgrpDyn(oldRowId, oldOrgId);
        if (old == null) {
            return null;
        }
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("gl_finalprocess_assgrp");
        copy.set("org", newOrgId);
        copy.set("assgrprow", newRowId);
        DynamicObjectCollection rows = copy.getDynamicObjectCollection("entryentity");
        for (DynamicObject oldRow : old.getDynamicObjectCollection("entryentity")) {
            DynamicObject row = rows.addNew();
            row.set("fieldname", oldRow.get("fieldname_id"));
            row.set("txtval", oldRow.get("txtval"));
            DynamicObjectCollection values = row.getDynamicObjectCollection("value");
            for (DynamicObject oldValue : oldRow.getDynamicObjectCollection("value")) {
                values.addNew().set("fbasedataid_id", oldValue.getLong("fbasedataid_id"));
            }
        }
        return copy;
    }

    /**
     * The object as JSON text for the page cache (read back by GlFormUtil.fromDynamicString): a
     * reference as its id, an entry as an array of rows.
     */
    public static String toDynamicObjectJson(DynamicObject object) {
        return toJson(object).toJSONString();
    }

    private static JSONObject toJson(DynamicObject object) {
        JSONObject json = new JSONObject();
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            Object value = object.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(toJson(row)));
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            if (value != null) {
                json.put(property.getName(), value);
            }
        }
        return json;
    }

    /**
     * The text of an assist group's rows: "类型:值1,值2;" per row, the typed text for a manual type,
     * else the names of the chosen base data.
     */
    public static String getDesc(DynamicObjectCollection rows) {
        StringBuilder desc = new StringBuilder();
        if (rows == null) {
            return desc.toString();
        }
        Map<String, Map<Long, String>> names = new HashMap<>();
        for (DynamicObject row : rows) {
            DynamicObject type = row.getDynamicObject("fieldname");
            if (type == null) {
                continue;
            }
            desc.append(type.getString("name")).append(':');
            if (AssistValueType.isManualTxt(type.getString("valuetype"))) {
                String text = row.getString("txtval");
                desc.append(text == null ? "" : text.replaceAll(";", ","));
            } else {
                DynamicObject source = type.getDynamicObject("valuesource");
                Map<Long, String> sourceNames = source == null ? new HashMap<>()
                        : names.computeIfAbsent(source.getString("number"), FPFormUtil::queryNames);
                List<String> values = new ArrayList<>();
                for (DynamicObject value : row.getDynamicObjectCollection("value")) {
                    long id = value.getLong("fbasedataid_id");
                    values.add(sourceNames.getOrDefault(id, String.valueOf(id)));
                }
                desc.append(String.join(",", values));
            }
            desc.append(';');
        }
        return desc.toString();
    }

    /**
     * Builds an imported account row's assist setup (assgrpentry) from its text (assgrpdesc,
     * "类型:值1,值2;" with types by name and values by number or name), then writes the text again
     * from the rows. A row that already has its setup is left as it is.
     */
    public static void createAssistSetupAfterImport(DynamicObject accountRow) {
        String desc = accountRow.getString("assgrpdesc");
        DynamicObjectCollection rows = accountRow.getDynamicObjectCollection("assgrpentry");
        if (desc == null || desc.trim().isEmpty() || !rows.isEmpty()) {
            return;
        }
        for (String part : desc.split(";")) {
            int colon = part.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            DynamicObject type = QueryServiceHelper.queryOne("bd_asstacttype", "id, valuetype, valuesource.id",
                    new QFilter("name", "=", part.substring(0, colon).trim()).toArray());
            if (type == null) {
                continue;
            }
            DynamicObject row = rows.addNew();
            row.set("fieldname", BusinessDataServiceHelper.loadSingle(type.getLong("id"), "bd_asstacttype"));
            String values = part.substring(colon + 1).trim();
            String entity = AssistValueType.valueEntityId(type.getString("valuetype"), type.getString("valuesource.id"));
            if (entity == null) {
                row.set("txtval", values);
                continue;
            }
            for (String value : values.split(",")) {
                DynamicObject found = QueryServiceHelper.queryOne(entity, "id",
                        new QFilter("number", "=", value.trim()).or(new QFilter("name", "=", value.trim())).toArray());
                if (found != null) {
                    row.getDynamicObjectCollection("value").addNew().set("fbasedataid_id", found.getLong("id"));
                }
            }
        }
        accountRow.set("assgrpdesc", getDesc(rows));
    }

    private static Map<Long, String> queryNames(String entityId) {
        Map<Long, String> names = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entityId, "id, name", new QFilter[0])) {
            names.put(row.getLong("id"), row.getString("name"));
        }
        return names;
    }
}
