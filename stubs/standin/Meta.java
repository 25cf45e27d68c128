// Stand-in host: the form and entity metadata, read from metadata/<id>.json on the class path
// (shared/DESIGN.md section 3).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public final class Meta {
    private static final Map<String, Meta> CACHE = new HashMap<>();

    public final String id;
    public final String kind;
    public final String entity;
    public final List<String> plugins;
    public final Map<String, String> fields;
    public final Map<String, Map<String, String>> entries;
    public final Map<String, String> controls;
    public final Map<String, String> operations;
    public final Map<String, String> names;
    public final Map<String, Object> defaults;
    public final List<String> filters;
    public final List<String> datasources;
    private MainEntityType type;

    @SuppressWarnings("unchecked")
    private Meta(String id, JSONObject json) {
        this.id = id;
        this.kind = json.getString("kind");
        this.entity = json.containsKey("entity") ? json.getString("entity") : id;
        this.plugins = list(json, "plugins");
        this.fields = (Map<String, String>) (Map<?, ?>) map(json, "fields");
        Map<String, Map<String, String>> e = new LinkedHashMap<>();
        map(json, "entries").forEach((k, v) -> e.put(k, (Map<String, String>) v));
        this.entries = e;
        this.controls = (Map<String, String>) (Map<?, ?>) map(json, "controls");
        this.operations = (Map<String, String>) (Map<?, ?>) map(json, "operations");
        this.names = (Map<String, String>) (Map<?, ?>) map(json, "names");
        this.defaults = map(json, "defaults");
        this.filters = list(json, "filters");
        this.datasources = list(json, "datasources");
    }

    private static Map<String, Object> map(JSONObject json, String key) {
        JSONObject o = json.getJSONObject(key);
        return o == null ? Collections.emptyMap() : o;
    }

    private static List<String> list(JSONObject json, String key) {
        List<String> l = json.getList(key, String.class);
        return l == null ? Collections.emptyList() : l;
    }

    /** The metadata of a form or entity, or null when it has no file. */
    public static synchronized Meta of(String id) {
        if (!CACHE.containsKey(id)) {
            try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
                CACHE.put(id, in == null ? null
                        : new Meta(id, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return CACHE.get(id);
    }

    /** A field's kind, on the head or in an entry; null for a key that is no field. */
    public String kindOf(String key) {
        String kind = fields.get(key);
        for (Map<String, String> entry : entries.values()) {
            kind = kind == null ? entry.get(key) : kind;
        }
        return kind;
    }

    /** The type of the objects this file describes: its fields and entries, named by its entity. */
    public synchronized MainEntityType type() {
        if (type == null) {
            type = (MainEntityType) build(entity, fields, new ArrayList<>(entries.keySet()), false);
        }
        return type;
    }

    private DynamicObjectType build(String name, Map<String, String> props, List<String> entryNames, boolean isEntry) {
        DynamicObjectType t = isEntry ? new DynamicObjectType(name) : new MainEntityType(name);
        t.addProperty(new DynamicProperty("id", "long", null, 0L));
        if (isEntry) {
            t.addProperty(new DynamicProperty("seq", "integer", null, 0));
        }
        props.forEach((k, kind) -> {
            DynamicProperty p = new DynamicProperty(k, kind, names.get(k), defaults.containsKey(k)
                    && !String.valueOf(defaults.get(k)).startsWith("@") ? defaults.get(k) : Values.defaultOf(kind));
            if (kind.startsWith("mulbasedata:")) {
                DynamicObjectType item = new DynamicObjectType(k);
                item.addProperty(new DynamicProperty("id", "long", null, 0L));
                item.addProperty(new DynamicProperty("fbasedataid", p.refEntity(), null, null));
                p.setItemType(item);
            }
            t.addProperty(p);
        });
        for (String entry : entryNames) {
            DynamicProperty p = new DynamicProperty(entry, "entry", names.get(entry), null);
            p.setItemType(build(entry, entries.get(entry), Collections.emptyList(), true));
            t.addProperty(p);
        }
        return t;
    }
}
