package kd.fi.gl.report;

import java.math.BigDecimal;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.TextField;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.enums.basedata.AssistValueType;

/**
 * Helpers of the report print plug-ins: which of a data source's fields the template prints, and
 * each printed value as text: the report's filter (base data by name, dates, the currency) for the
 * head and a report row's values (texts, dates, amounts in their currency's precision, quantities
 * in their unit's, directions, assist groups) for the body. A target row is a print DataRowSet
 * (a text field a value) or a DynamicObject with string properties (see registerStringProperty).
 */
public class ReportPrintHelper {
    private ReportPrintHelper() {
    }

    /** The keys the template queries, in the keys' order. */
    public static String[] getExistFileds(List<String> queryFields, String[] keys) {
        List<String> exist = new ArrayList<>(keys.length);
        for (String key : keys) {
            if (queryFields.contains(key)) {
                exist.add(key);
            }
        }
        return exist.toArray(new String[0]);
    }

    public static String[] getExistFileds(CustomPrintDataEntitiesArgs args, String[] keys) {
        return getExistFileds(args.getQueryFields(), keys);
    }

    /** The keys a list data source queries, also when its fields carry the list's prefix ("list.key"). */
    public static String[] getExistListFileds(List<String> queryFields, String[] keys) {
        List<String> exist = new ArrayList<>(keys.length);
        for (String key : keys) {
            for (String field : queryFields) {
                if (field.equals(key) || field.endsWith("." + key)) {
                    exist.add(key);
                    break;
                }
            }
        }
        return exist.toArray(new String[0]);
    }

    public static void registerStringProperty(DynamicObjectType type, String[]... fieldGroups) {
        for (String[] fields : fieldGroups) {
            registerStringProperty(type, fields);
        }
    }

    public static void registerStringProperty(DynamicObjectType type, String... fields) {
        for (String field : fields) {
            if (type.getProperty(field) == null) {
                type.registerProperty(field, String.class, "", true);
            }
        }
    }

    /** The report model of an open report page, or null when the page is no report. */
    public static ReportListModel getListModel(String pageId) {
        IFormView view = SessionManager.getCurrent().getView(pageId);
        if (view instanceof ReportView) {
            return (ReportListModel) ((ReportView) view).getReportList().getReportModel();
        }
        return null;
    }

    /** The form's default print template (bos_manageprinttpl), else its first one, else null. */
    public static Object getDefaultTemplateId(String formId) {
        DynamicObject template = defaultTemplate(formId);
        return template == null ? null : template.get("id");
    }

    /** How the default template numbers its pages, or null. */
    public static String getPageNumType(String formId) {
        DynamicObject template = defaultTemplate(formId);
        return template == null ? null : template.getString("pagenumtype");
    }

    private static DynamicObject defaultTemplate(String formId) {
        DynamicObject found = null;
        for (DynamicObject template : QueryServiceHelper.query("bos_manageprinttpl", "id, isdefault, pagenumtype",
                new QFilter("billformid", "=", formId).toArray(), "id")) {
            if (found == null || template.getBoolean("isdefault") && !found.getBoolean("isdefault")) {
                found = template;
            }
        }
        return found;
    }

    private static void put(Object out, String key, String text) {
        if (out instanceof DataRowSet) {
            ((DataRowSet) out).add(key, new TextField(text));
        } else {
            ((DynamicObject) out).set(key, text);
        }
    }

    /** A base-data value as text: its name (names joined for several), else the value itself. */
    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            if (object.containsProperty("fbasedataid")) {
                return text(object.get("fbasedataid"));
            }
            return object.containsProperty("name") ? object.getString("name") : String.valueOf(object.getPkValue());
        }
        if (value instanceof Collection) {
            List<String> texts = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                texts.add(text(item));
            }
            return String.join(",", texts);
        }
        return value.toString();
    }

    /** The filter's base data (one or several) by name. */
    public static void handleBaseDataFilterInfo(FilterInfo filter, Object out, String[] fields) {
        for (String field : fields) {
            put(out, field, text(filter.getValue(field)));
        }
    }

    public static void handleMulBaseDataFilterInfo(FilterInfo filter, Object out, String[] fields) {
        handleBaseDataFilterInfo(filter, out, fields);
    }

    /** The filter's base data by id (what a cache key of the report's org is made of). */
    public static void handleAccountBaseDataFilterInfo(FilterInfo filter, Object out, String[] fields) {
        for (String field : fields) {
            Object value = filter.getValue(field);
            put(out, field, value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue())
                    : value == null ? "" : value.toString());
        }
    }

    /** The filter's currency by name; "basecurrency" and "allcurrency" by their captions. */
    public static void handleCurrencyNameById(FilterInfo filter, Object out, String key) {
        Object currency = filter.getValue("currency");
        String name;
        if ("basecurrency".equals(currency)) {
            name = ResManager.loadKDString("综合本位币", "ReportPrintHelper_0", "fi-gl-formplugin");
        } else if ("allcurrency".equals(currency)) {
            name = ResManager.loadKDString("所有币别", "ReportPrintHelper_1", "fi-gl-formplugin");
        } else if (currency instanceof DynamicObject || currency == null || "".equals(currency)) {
            name = text(currency);
        } else {
            DynamicObject found = QueryServiceHelper.queryOne("bd_currency", "name",
                    new QFilter("id", "=", Long.valueOf(currency.toString())).toArray());
            name = found == null ? "" : found.getString("name");
        }
        put(out, key, name);
    }

    public static void handleDateFilterInfo(FilterInfo filter, Object out, Format format, String[] fields) {
        for (String field : fields) {
            Date date = filter.getDate(field);
            put(out, field, date == null ? "" : format.format(date));
        }
    }

    public static void handleStringFields(DynamicObject row, Object out, String[] fields) {
        for (String field : fields) {
            put(out, field, text(row.get(field)));
        }
    }

    public static void handleDateFields(DynamicObject row, Object out, Format format, String[] fields) {
        for (String field : fields) {
            Object date = row.get(field);
            put(out, field, date instanceof Date ? format.format(date) : text(date));
        }
    }

    /** Amounts in the row currency's precision (amtprecision); a zero is blank unless zeroShow. */
    public static void handleAmountFields(DynamicObject row, Object out, FormatObject format, String currencyField,
            Boolean zeroShow, String[] fields) {
        Object currency = row.get(currencyField);
        int precision = currency instanceof DynamicObject ? ((DynamicObject) currency).getInt("amtprecision") : 2;
        putNumbers(row, out, format, precision, zeroShow, fields);
    }

    /** Quantities in the row unit's precision; a zero is blank unless zeroShow. */
    public static void handleQtyFields(DynamicObject row, Object out, Boolean zeroShow, String unitField,
            FormatObject format, String[] fields) {
        Object unit = row.get(unitField);
        int precision = unit instanceof DynamicObject ? ((DynamicObject) unit).getInt("precision") : 0;
        putNumbers(row, out, format, precision, zeroShow, fields);
    }

    private static void putNumbers(DynamicObject row, Object out, FormatObject format, int precision, Boolean zeroShow,
            String[] fields) {
        format.getCurrencyFormat().setCurrencySymbols("");
        format.getCurrencyFormat().setMinimumFractionDigits(precision);
        Format numberFormat = FormatFactory.get(FormatTypes.Currency).getFormat(format);
        for (String field : fields) {
            BigDecimal value = row.getBigDecimal(field);
            boolean blank = value == null || value.signum() == 0 && !Boolean.TRUE.equals(zeroShow);
            put(out, field, blank ? "" : numberFormat.format(value));
        }
    }

    /** Plain numbers as they are (trailing zeros dropped); a zero is blank unless zeroShow. */
    public static void handleDecimalFields(DynamicObject row, Object out, FormatObject format, Boolean zeroShow,
            String[] fields) {
        for (String field : fields) {
            BigDecimal value = row.getBigDecimal(field);
            boolean blank = value == null || value.signum() == 0 && !Boolean.TRUE.equals(zeroShow);
            put(out, field, blank ? "" : value.stripTrailingZeros().toPlainString());
        }
    }

    /** The balance direction: 借 (1), 贷 (-1), 平 (0). */
    public static void handleDcFields(DynamicObject row, Object out, String dcField) {
        String dc = row.getString(dcField);
        String text = "";
        if ("1".equals(dc)) {
            text = ResManager.loadKDString("借", "ReportPrintHelper_2", "fi-gl-formplugin");
        } else if ("-1".equals(dc)) {
            text = ResManager.loadKDString("贷", "ReportPrintHelper_3", "fi-gl-formplugin");
        } else if ("0".equals(dc)) {
            text = ResManager.loadKDString("平", "ReportPrintHelper_4", "fi-gl-formplugin");
        }
        put(out, dcField, text);
    }

    /** One field of the parts' texts joined by the separator, empty parts left out. */
    public static void handleStringJointField(DynamicObject row, Object out, String target, String separator,
            String[] parts) {
        List<String> texts = new ArrayList<>(parts.length);
        for (String part : parts) {
            String text = text(row.get(part));
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        put(out, target, String.join(separator, texts));
    }

    /** The catalogue's values, one a field in order. */
    public static void handleCatalogary(String[] values, DataRowSet out, String[] fields) {
        for (int i = 0; i < fields.length && i < values.length; i++) {
            put(out, fields[i], values[i]);
        }
    }

    /**
     * Puts each assist-group field's group id and notes it; handleFlexIntoToStr then turns all
     * noted groups into their text at once.
     */
    public static void handleFlexFields(DynamicObject row, Object out, Set<String> groupIds, String[] fields) {
        for (String field : fields) {
            Object value = row.get(field);
            String id = value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : text(value);
            if (!id.isEmpty() && !"0".equals(id)) {
                groupIds.add(id);
            }
            put(out, field, id);
        }
    }

    public static void handleFlexIntoToStr(List<DynamicObject> rows, Set<String> groupIds, String[] fields) {
        Map<String, String> texts = assistTexts(groupIds);
        for (DynamicObject row : rows) {
            for (String field : fields) {
                row.set(field, texts.getOrDefault(row.getString(field), ""));
            }
        }
    }

    public static void handleFlexIntoToStrNew(List<DataRowSet> rows, Set<String> groupIds, String[] fields) {
        Map<String, String> texts = assistTexts(groupIds);
        for (DataRowSet row : rows) {
            for (String field : fields) {
                Field value = row.getField(field);
                if (value != null) {
                    put(row, field, texts.getOrDefault(String.valueOf(value.getValue()), ""));
                }
            }
        }
    }

    /** Each assist group (gl_assist) as "类型:值;" per dimension, values by name. */
    private static Map<String, String> assistTexts(Set<String> groupIds) {
        Map<String, String> texts = new HashMap<>();
        if (groupIds.isEmpty()) {
            return texts;
        }
        List<Long> ids = new ArrayList<>();
        groupIds.forEach(id -> ids.add(Long.valueOf(id)));
        Map<String, DynamicObject> types = new HashMap<>();
        for (DynamicObject type : QueryServiceHelper.query("bd_asstacttype", "flexfield, name, valuetype, valuesource.id",
                new QFilter[0])) {
            types.put(type.getString("flexfield"), type);
        }
        for (DynamicObject group : QueryServiceHelper.query("gl_assist", "id, assvals",
                new QFilter("id", "in", ids).toArray())) {
            StringBuilder text = new StringBuilder();
            JSONObject values = JSON.parseObject(group.getString("assvals"));
            for (String flex : values.keySet()) {
                DynamicObject type = types.get(flex);
                Object value = values.get(flex);
                text.append(type == null ? flex : type.getString("name")).append(':')
                        .append(type == null ? String.valueOf(value) : valueName(type, value)).append(';');
            }
            texts.put(group.getString("id"), text.toString());
        }
        return texts;
    }

    private static String valueName(DynamicObject type, Object value) {
        String entity = AssistValueType.valueEntityId(type.getString("valuetype"), type.getString("valuesource.id"));
        if (entity == null || entity.isEmpty()) {
            return String.valueOf(value);
        }
        DynamicObject found = QueryServiceHelper.queryOne(entity, "name",
                new QFilter("id", "=", Long.valueOf(value.toString())).toArray());
        return found == null ? String.valueOf(value) : found.getString("name");
    }
}
