// Stand-in for the host platform's display of a flex (assist dimension) value: the row's group
// (gl_assist, its "assvals" JSON of flex field to value) as one entry per dimension, whose alias
// is the name of the value's object (the entity bd_asstacttype names as the field's valuesource),
// else the value itself.
package kd.bos.form.flex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FlexProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class FlexValueFormatUtils {
    private FlexValueFormatUtils() {
    }

    public static Object getListDisplayValue(DynamicObject row, FlexProp prop, String basePropertyKey) {
        List<Map<String, Object>> display = new ArrayList<>();
        Object groupId = row.get(prop.getName());
        DynamicObject group = groupId == null ? null
                : QueryServiceHelper.queryOne("gl_assist", "assvals", new QFilter[] {new QFilter("id", "=", groupId)});
        if (group == null || group.getString("assvals") == null) {
            return display;
        }
        JSONObject values = JSON.parseObject(group.getString("assvals"));
        for (String field : values.keySet()) {
            Object value = values.get(field);
            String alias = String.valueOf(value);
            DynamicObject type = QueryServiceHelper.queryOne("bd_asstacttype", "valuesource",
                    new QFilter[] {new QFilter("flexfield", "=", field)});
            String source = type == null ? null : type.getString("valuesource");
            if (source != null && !source.isEmpty()) {
                DynamicObject ref = QueryServiceHelper.queryOne(source, "name", new QFilter[] {new QFilter("id", "=", value)});
                alias = ref == null ? alias : ref.getString("name");
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("key", field);
            item.put("value", value);
            item.put("alias", alias);
            display.add(item);
        }
        return display;
    }
}
