// Stand-in for the sibling finance app's JSON builder: values registered on a JSON object. A
// missing text (null or blank) reads as an empty object.
package kd.fi.bd.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class JsonObjectAdapter {
    private final JSONObject source;

    private JsonObjectAdapter(JSONObject source) {
        this.source = source;
    }

    public static JsonObjectAdapter getEmpty() {
        return new JsonObjectAdapter(new JSONObject());
    }

    public static JsonObjectAdapter fromJson(String json) {
        return json == null || json.trim().isEmpty() ? getEmpty() : new JsonObjectAdapter(JSON.parseObject(json));
    }

    public JsonObjectAdapter registerContext(String key, Object value) {
        source.put(key, value);
        return this;
    }

    public JSONObject getSource() {
        return source;
    }
}
