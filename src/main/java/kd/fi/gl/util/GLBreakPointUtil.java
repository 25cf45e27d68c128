package kd.fi.gl.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 凭证断号: checks the numbers of a period's vouchers against the voucher code rule. A rule is made
 * of parts (its entry rows, in seq order): a constant (attributetype "1", value), a date
 * (attributetype "2", the voucher's date field valueattribute, default bookeddate, in format,
 * default yyyyMM), a voucher field (attributetype "3", valueattribute) or the serial number
 * (attributetype "4", length). The parts marked issortitem keep a serial counter of their own, so
 * the vouchers are checked per sort group.
 */
public class GLBreakPointUtil {

    private static final String VOUCHER = "gl_voucher";
    private static final String CONSTANT = "1";
    private static final String DATE = "2";
    private static final String SERIAL = "4";
    private static final String VOUCHER_FIELDS = "id,billno,org,booktype,period,vouchertype,bizdate,bookeddate,billstatus";

    private GLBreakPointUtil() {
    }

    /** The parts of the rule in order; none when there is no rule. */
    public static DynamicObjectCollection getCodeRuleEntry(CodeRuleInfo codeRule) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        if (codeRule != null) {
            rows.addAll(codeRule.getRuleEntry());
            rows.sort(Comparator.comparingInt(row -> row.getInt("seq")));
        }
        return rows;
    }

    /**
     * Each part as text: attributetype, value, valueatribute (the voucher field), format, length,
     * issortitem ("true"/"false").
     */
    public static List<HashMap<String, String>> getAttributeFromCodeRuleEntry(DynamicObjectCollection ruleEntry) {
        List<HashMap<String, String>> parts = new ArrayList<>();
        for (DynamicObject row : ruleEntry) {
            HashMap<String, String> part = new HashMap<>();
            String type = row.getString("attributetype");
            part.put("attributetype", type);
            part.put("value", row.getString("value"));
            String field = row.getString("valueattribute");
            if (DATE.equals(type) && (field == null || field.isEmpty())) {
                field = "bookeddate";
            }
            part.put("valueatribute", field == null ? "" : field);
            String format = row.getString("format");
            part.put("format", DATE.equals(type) && (format == null || format.isEmpty()) ? "yyyyMM" : format);
            part.put("length", String.valueOf(row.getInt("length")));
            part.put("issortitem", String.valueOf(row.getBoolean("issortitem")));
            parts.add(part);
        }
        return parts;
    }

    /**
     * The parts that are sort items: all of them, or with {@code onlyVoucherValues} only those that
     * take a value of the voucher (dates and fields).
     */
    public static List<Map<String, String>> getIssortitemFields(List<HashMap<String, String>> parts,
            boolean onlyVoucherValues) {
        List<Map<String, String>> sortItems = new ArrayList<>();
        for (HashMap<String, String> part : parts) {
            if (Boolean.parseBoolean(part.get("issortitem")) && !SERIAL.equals(part.get("attributetype"))
                    && (!onlyVoucherValues || !part.get("valueatribute").isEmpty())) {
                sortItems.add(part);
            }
        }
        return sortItems;
    }

    /** The voucher's values of those parts, by field. */
    public static Map<String, Object> getVoucherInfo(DynamicObject voucher, List<Map<String, String>> fields) {
        Map<String, Object> info = new HashMap<>();
        for (Map<String, String> field : fields) {
            info.put(field.get("valueatribute"), valueOf(voucher, field.get("valueatribute")));
        }
        return info;
    }

    private static Object valueOf(DynamicObject o, String path) {
        Object value = o;
        for (String segment : path.split("\\.")) {
            if (!(value instanceof DynamicObject) || !((DynamicObject) value).containsProperty(segment)) {
                return null;
            }
            value = ((DynamicObject) value).get(segment);
        }
        return value;
    }

    /** The text a part gives for a voucher with these values. */
    public static String getOneSortItemString(Map<String, String> part, Map<String, Object> voucherInfo) {
        String type = part.get("attributetype");
        if (CONSTANT.equals(type)) {
            return part.get("value") == null ? "" : part.get("value");
        }
        Object value = voucherInfo.get(part.get("valueatribute"));
        if (value == null) {
            return "";
        }
        if (DATE.equals(type) && value instanceof Date) {
            return new SimpleDateFormat(part.get("format")).format((Date) value);
        }
        if (value instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) value;
            return o.containsProperty("number") ? o.getString("number") : String.valueOf(o.getPkValue());
        }
        return String.valueOf(value);
    }

    /**
     * The number the rule gives a voucher with these values for a serial number (resetNumber), with
     * where its serial starts (indexOfSerial) and how long it is (lengthOfSerial).
     */
    public static Map<String, String> resetBreakNumber(String ruleId, String serial, Map<String, Object> voucherInfo) {
        CodeRuleInfo rule = new CodeRuleInfo(BusinessDataServiceHelper.loadSingle(ruleId, "bos_coderule"));
        StringBuilder number = new StringBuilder();
        int index = 0;
        int length = 0;
        for (HashMap<String, String> part : getAttributeFromCodeRuleEntry(getCodeRuleEntry(rule))) {
            if (SERIAL.equals(part.get("attributetype"))) {
                index = number.length();
                length = Integer.parseInt(part.get("length"));
                number.append(pad(serial, length));
            } else {
                number.append(getOneSortItemString(part, voucherInfo));
            }
        }
        Map<String, String> result = new HashMap<>();
        result.put("resetNumber", number.toString());
        result.put("indexOfSerial", String.valueOf(index));
        result.put("lengthOfSerial", String.valueOf(length));
        return result;
    }

    private static String pad(String serial, int length) {
        StringBuilder padded = new StringBuilder(serial);
        while (padded.length() < length) {
            padded.insert(0, '0');
        }
        return padded.toString();
    }

    /**
     * Whether a number has the template's form: the same text around the serial, and digits in the
     * serial's place.
     */
    public static boolean isMatchCodeRule(String number, String template, int indexOfSerial, int lengthOfSerial) {
        if (number == null || template == null || lengthOfSerial <= 0 || number.length() != template.length()) {
            return false;
        }
        int end = indexOfSerial + lengthOfSerial;
        return number.substring(0, indexOfSerial).equals(template.substring(0, indexOfSerial))
                && number.substring(end).equals(template.substring(end))
                && number.substring(indexOfSerial, end).chars().allMatch(Character::isDigit);
    }

    private static QFilter[] periodFilters(Map<String, Object> param, QFilter filter, boolean submitted, boolean audited) {
        List<String> statuses = new ArrayList<>();
        if (submitted) {
            statuses.add("B");
        }
        if (audited) {
            statuses.add("C");
        }
        return new QFilter[] {new QFilter("org", "=", GLUtil.transferStr2Long(String.valueOf(param.get("orgId")))),
            new QFilter("booktype", "=", GLUtil.transferStr2Long(String.valueOf(param.get("booktype")))),
            new QFilter("period", "=", GLUtil.transferStr2Long(String.valueOf(param.get("period")))),
            new QFilter("billstatus", "in", statuses), filter};
    }

    private static String fieldsWith(List<HashMap<String, String>> parts) {
        Set<String> fields = new LinkedHashSet<>(Arrays.asList(VOUCHER_FIELDS.split(",")));
        for (Map<String, String> part : valueParts(parts)) {
            fields.add(part.get("valueatribute"));
        }
        return String.join(",", fields);
    }

    /** The parts that take a value of the voucher (dates and fields), sort items or not. */
    public static List<Map<String, String>> valueParts(List<HashMap<String, String>> parts) {
        List<Map<String, String>> fields = new ArrayList<>();
        for (HashMap<String, String> part : parts) {
            String type = part.get("attributetype");
            if (!CONSTANT.equals(type) && !SERIAL.equals(type) && !part.get("valueatribute").isEmpty()) {
                fields.add(part);
            }
        }
        return fields;
    }

    /**
     * The numbered (submitted or audited) vouchers of the org, book type and period (orgId,
     * booktype, period) that pass the filter.
     */
    public static DynamicObject[] queryVoucher(Map<String, Object> param, List<HashMap<String, String>> parts,
            QFilter filter) {
        return BusinessDataServiceHelper.load(VOUCHER, fieldsWith(parts), periodFilters(param, filter, true, true));
    }

    /**
     * The vouchers of the org, book type and period that pass the filter, submitted ones and/or
     * audited ones, ordered by number (0), booked date (1) or business date (2).
     */
    public static DataSet queryVoucherDataset(Map<String, Object> param, List<HashMap<String, String>> parts,
            QFilter filter, int submitted, int audited, int order) {
        String orderBy = order == 1 ? "bookeddate,billno" : order == 2 ? "bizdate,billno" : "billno";
        return QueryServiceHelper.queryDataSet(GLBreakPointUtil.class.getName(), VOUCHER, fieldsWith(parts),
                periodFilters(param, filter, submitted == 1, audited == 1), orderBy);
    }

    /** The vouchers grouped by their sort items, each group in number order. */
    public static List<List<DynamicObject>> getIssortitemvouchers(List<HashMap<String, String>> parts,
            DynamicObject[] vouchers) {
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject voucher : vouchers) {
            groups.computeIfAbsent(sortKey(parts, voucher), k -> new ArrayList<>()).add(voucher);
        }
        List<List<DynamicObject>> result = new ArrayList<>();
        for (List<DynamicObject> group : groups.values()) {
            group.sort(Comparator.comparing(v -> String.valueOf(v.get("billno"))));
            result.add(group);
        }
        return result;
    }

    private static String sortKey(List<HashMap<String, String>> parts, DynamicObject voucher) {
        Map<String, Object> info = getVoucherInfo(voucher, getIssortitemFields(parts, true));
        StringJoiner key = new StringJoiner("_split_");
        for (Map<String, String> part : getIssortitemFields(parts, false)) {
            key.add(getOneSortItemString(part, info));
        }
        return key.toString();
    }

    /**
     * Whether the numbers of the period's vouchers of the org and book type (paramMap orgId,
     * booktype, period, orgName) run without gaps in each sort group, from 1 to the highest, and,
     * with a date order (1 booked date, 2 business date), also in that order.
     *
     * @return {flag, tip, detail}: flag "0" gaps (detail lists them), "1" none, "2" the rule has no
     *         serial number
     */
    public static String[] checkConsistent(String ruleId, List<HashMap<String, String>> parts,
            Map<String, Object> paramMap, int order, boolean nonBreak) {
        String orgName = String.valueOf(paramMap.get("orgName"));
        boolean hasSerial = parts.stream().anyMatch(p -> SERIAL.equals(p.get("attributetype")));
        if (!hasSerial) {
            return new String[] {"2", String.format(ResManager.loadKDString("核算组织%s的凭证编码规则没有流水号，不能检查断号。",
                    "GLBreakPointUtil_0", "fi-gl-formplugin"), orgName), null};
        }
        StringBuilder detail = new StringBuilder();
        List<Map<String, String>> voucherParts = valueParts(parts);
        // Vouchers with the same values share one template, so the rule is loaded once per value set.
        Map<Map<String, Object>, String> numberByInfo = new HashMap<>();
        for (List<DynamicObject> group : getIssortitemvouchers(parts, queryVoucher(paramMap, parts, null))) {
            Map<String, Object> info = getVoucherInfo(group.get(0), voucherParts);
            Map<String, String> template = resetBreakNumber(ruleId, "1", info);
            int index = Integer.parseInt(template.get("indexOfSerial"));
            int length = Integer.parseInt(template.get("lengthOfSerial"));
            TreeSet<Integer> serials = new TreeSet<>();
            List<DynamicObject> ordered = new ArrayList<>();
            for (DynamicObject voucher : group) {
                String number = voucher.getString("billno");
                String own = numberByInfo.computeIfAbsent(getVoucherInfo(voucher, voucherParts),
                        voucherInfo -> resetBreakNumber(ruleId, "1", voucherInfo).get("resetNumber"));
                if (isMatchCodeRule(number, own, index, length)) {
                    serials.add(Integer.parseInt(number.substring(index, index + length)));
                    ordered.add(voucher);
                }
            }
            StringJoiner missing = new StringJoiner(",");
            for (int serial = 1; !serials.isEmpty() && serial < serials.last(); serial++) {
                if (!serials.contains(serial)) {
                    missing.add(String.valueOf(serial));
                }
            }
            if (missing.length() > 0) {
                detail.append(String.format(ResManager.loadKDString("%1$s：%2$s 缺号 %3$s", "GLBreakPointUtil_1",
                        "fi-gl-formplugin"), orgName, template.get("resetNumber"), missing)).append('\n');
            }
            if (order != 0 && !inDateOrder(ordered, order == 1 ? "bookeddate" : "bizdate", index, length)) {
                detail.append(String.format(ResManager.loadKDString("%s：凭证号与日期顺序不一致", "GLBreakPointUtil_2",
                        "fi-gl-formplugin"), orgName)).append('\n');
            }
        }
        if (detail.length() > 0) {
            return new String[] {"0", String.format(ResManager.loadKDString("核算组织%s存在断号", "GLBreakPointUtil_3",
                    "fi-gl-formplugin"), orgName), detail.toString()};
        }
        return new String[] {"1", String.format(ResManager.loadKDString("核算组织%s不存在断号", "GLBreakPointUtil_4",
                "fi-gl-formplugin"), orgName), null};
    }

    /** Whether the serials grow with the date (the number order is kept within a day). */
    private static boolean inDateOrder(List<DynamicObject> vouchers, String dateField, int index, int length) {
        List<DynamicObject> byDate = new ArrayList<>(vouchers);
        byDate.sort(Comparator.comparing((DynamicObject v) -> v.getDate(dateField),
                Comparator.nullsFirst(Comparator.naturalOrder())).thenComparing(v -> v.getString("billno")));
        int last = 0;
        for (DynamicObject voucher : byDate) {
            int serial = Integer.parseInt(voucher.getString("billno").substring(index, index + length));
            if (serial < last) {
                return false;
            }
            last = serial;
        }
        return true;
    }

    /**
     * Gives vouchers new numbers ({new number, voucher id} each) and keeps the log rows of the
     * change (made by the form {@code sourceForm}).
     */
    public static void saveVouchers(List<Object[]> numbers, DynamicObject[] logs, String sourceForm) {
        List<DynamicObject> vouchers = new ArrayList<>();
        for (Object[] number : numbers) {
            DynamicObject voucher = BusinessDataServiceHelper.loadSingle(number[1], VOUCHER);
            if (voucher != null) {
                voucher.set("billno", number[0]);
                vouchers.add(voucher);
            }
        }
        SaveServiceHelper.save(vouchers.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(logs);
    }
}
