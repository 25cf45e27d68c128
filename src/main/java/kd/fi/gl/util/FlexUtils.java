package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 弹性域工具: the assist dimensions (flex fields) and the assist groups (gl_assist) that hold a
 * value for some of them, as JSON of flex field to value.
 */
public class FlexUtils {

    private static final String ASSIST = "gl_assist";

    private FlexUtils() {
    }

    /** The property of each flex field. */
    public static Map<String, FlexProperty> batchGetFlexProperty(String[] flexFields) {
        Map<String, FlexProperty> properties = new LinkedHashMap<>();
        for (String flexField : flexFields) {
            properties.put(flexField, FlexEntityMetaUtils.getFlexProperty(flexField));
        }
        return properties;
    }

    /** The property of every assist dimension. */
    public static List<FlexProperty> getAllFlexType() {
        List<FlexProperty> properties = new ArrayList<>();
        for (DynamicObject type : QueryServiceHelper.query("bd_asstacttype", "flexfield", new QFilter[0], "flexfield")) {
            properties.add(FlexEntityMetaUtils.getFlexProperty(type.getString("flexfield")));
        }
        return properties;
    }

    /**
     * The id of the assist group that holds exactly these values (empty ones left out), saved
     * first when there is none; 0 when no value is given.
     */
    public static long saveFlexData(Map<String, Object> flexFieldToValue) {
        Map<String, Object> values = new TreeMap<>();
        flexFieldToValue.forEach((field, value) -> {
            if (value != null && !"".equals(value) && !Long.valueOf(0L).equals(value)) {
                values.put(field, value);
            }
        });
        if (values.isEmpty()) {
            return 0L;
        }
        for (DynamicObject group : QueryServiceHelper.query(ASSIST, "id,assvals", new QFilter[0])) {
            if (sameValues(values, group.getString("assvals"))) {
                return group.getLong("id");
            }
        }
        String json = JSON.toJSONString(values);
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject(ASSIST);
        group.set("assvals", json);
        group.set("value", json);
        SaveServiceHelper.save(new DynamicObject[] {group});
        return group.getLong("id");
    }

    private static boolean sameValues(Map<String, Object> values, String assvals) {
        if (assvals == null || assvals.trim().isEmpty()) {
            return false;
        }
        JSONObject saved = JSONObject.parseObject(assvals);
        if (saved.size() != values.size()) {
            return false;
        }
        for (Map.Entry<String, Object> value : values.entrySet()) {
            Object other = saved.get(value.getKey());
            if (other == null || !String.valueOf(other).equals(String.valueOf(value.getValue()))) {
                return false;
            }
        }
        return true;
    }
}
