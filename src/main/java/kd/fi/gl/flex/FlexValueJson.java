package kd.fi.gl.flex;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * 核算维度组合的值: the JSON text an assist group keeps in "value", flex field to value.
 */
public class FlexValueJson {

    private final Map<String, Object> valueMap = new LinkedHashMap<>(16);

    public FlexValueJson(String json) {
        if (json == null || json.trim().isEmpty()) {
            return;
        }
        JSONObject values = JSONObject.parseObject(json);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            // Ids are widened to Long, so one id keeps one type whatever its size.
            valueMap.put(entry.getKey(), value instanceof Integer ? Long.valueOf((Integer) value) : value);
        }
    }

    /** Flex field to value, a new mutable map. */
    public Map<String, Object> getValueMap() {
        return new LinkedHashMap<>(valueMap);
    }
}
