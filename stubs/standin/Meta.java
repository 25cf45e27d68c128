// Stand-in host: the form and entity metadata, read from metadata/<id>.json on the class path.
// Its type holds the platform's property classes by field kind
// (property()); a basedata file's type is a BasedataEntityType, an entry's an EntityType.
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

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

public final class Meta {
    private static final Map<String, Meta> CACHE = new HashMap<>();

    public final String id;
    public final String kind;
    public final String entity;
    public final String app;
    public final String name;
    /** The SQL table an entity's objects are stored in, when the module's own SQL changes them there. */
    public final String table;
    /** The SQL table of an entry's rows, by entry: "fid" holds the object's id, "fentryid" the row's. */
    public final Map<String, String> entryTables;
    /** A table's column by name (fX) when it holds a field of another name than X or, for a reference, Xid. */
    public final Map<String, String> tableColumns;
    public final List<String> plugins;
    public final Map<String, String> fields;
    public final Map<String, Map<String, String>> entries;
    /** Sub-entries (an entry's rows' own rows) by name: their fields; and the entry each is under. */
    public final Map<String, Map<String, String>> subentries;
    private final Map<String, String> subentryParents = new LinkedHashMap<>();
    public final Map<String, String> controls;
    public final Map<String, String> operations;
    public final Map<String, String> names;
    public final Map<String, Object> defaults;
    public final List<String> filters;
    public final List<String> datasources;
    /** A list's columns (its entity's field paths, "entries.x" for an entry's); none: the head fields. */
    public final List<String> columns;
    /** A list's filter constant parsers (class names) by filter field. */
    public final Map<String, String> parsers;
    /** A list's main org field: its filter column on that field (e.g. "org.number") filters the rows by org id. */
    public final String mainOrg;
    /** The items of a control by its key, e.g. an operation column's operation keys in order. */
    public final Map<String, List<String>> items;
    private MainEntityType type;

    @SuppressWarnings("unchecked")
    private Meta(String id, JSONObject json) {
        this.id = id;
        this.kind = json.getString("kind");
        this.entity = json.containsKey("entity") ? json.getString("entity") : id;
        this.app = json.getString("app");
        this.name = json.getString("name");
        this.table = json.getString("table");
        this.entryTables = (Map<String, String>) (Map<?, ?>) map(json, "entrytables");
        this.tableColumns = (Map<String, String>) (Map<?, ?>) map(json, "tablecolumns");
        this.plugins = list(json, "plugins");
        this.fields = (Map<String, String>) (Map<?, ?>) map(json, "fields");
        Map<String, Map<String, String>> e = new LinkedHashMap<>();
        Map<String, Map<String, String>> sub = new LinkedHashMap<>();
        map(json, "entries").forEach((k, v) -> {
            // a field of an entry given as an object is a sub-entry of that entry, with those fields
            Map<String, String> entryFields = new LinkedHashMap<>();
            ((Map<String, Object>) v).forEach((f, kind) -> {
                if (kind instanceof Map) {
                    sub.put(f, (Map<String, String>) kind);
                    subentryParents.put(f, k);
                } else {
                    entryFields.put(f, (String) kind);
                }
            });
            e.put(k, entryFields);
        });
        this.entries = e;
        this.subentries = sub;
        this.controls = (Map<String, String>) (Map<?, ?>) map(json, "controls");
        this.operations = (Map<String, String>) (Map<?, ?>) map(json, "operations");
        this.names = (Map<String, String>) (Map<?, ?>) map(json, "names");
        this.defaults = map(json, "defaults");
        this.filters = list(json, "filters");
        this.datasources = list(json, "datasources");
        this.columns = list(json, "columns");
        this.parsers = (Map<String, String>) (Map<?, ?>) map(json, "parsers");
        this.mainOrg = json.getString("mainorg");
        Map<String, List<String>> i = new LinkedHashMap<>();
        map(json, "items").forEach((k, v) -> i.put(k, (List<String>) v));
        this.items = i;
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

    /** The plain list of an entity (no list form of its own), as a picker shows its objects. */
    public static Meta plainList(String entity) {
        return new Meta(entity, JSON.parseObject("{\"kind\": \"list\", \"controls\": {\"billlistap\": \"BillList\"}}"));
    }

    /** A field's kind, on the head or in an entry; null for a key that is no field. */
    public String kindOf(String key) {
        String kind = fields.get(key);
        for (Map<String, String> entry : entries.values()) {
            kind = kind == null ? entry.get(key) : kind;
        }
        for (Map<String, String> sub : subentries.values()) {
            kind = kind == null ? sub.get(key) : kind;
        }
        return kind;
    }

    /** The app of an entity whose file names none: its id's prefix (gl_voucher: gl). */
    public static String appOf(String entity) {
        int at = entity.indexOf('_');
        return at > 0 ? entity.substring(0, at) : entity;
    }

    /** The type of the objects this file describes: its fields and entries, named by its entity. */
    public synchronized MainEntityType type() {
        if (type == null) {
            type = (MainEntityType) build(entity, fields, new ArrayList<>(entries.keySet()), false);
            type.setAppId(app != null ? app : appOf(entity));
            if (name != null) {
                type.setDisplayName(new LocaleString(name));
            }
        }
        return type;
    }

    private DynamicObjectType build(String name, Map<String, String> props, List<String> entryNames, boolean isEntry) {
        DynamicObjectType t = isEntry ? new EntityType(name)
                : "basedata".equals(kind) ? new BasedataEntityType(name) : new MainEntityType(name);
        t.addProperty(property("id", "long", null, 0L));
        if (isEntry) {
            t.addProperty(property("seq", "integer", null, 0));
        }
        props.forEach((k, kind) -> t.addProperty(property(k, kind, names.get(k), defaults.containsKey(k)
                && !String.valueOf(defaults.get(k)).startsWith("@") ? defaults.get(k) : Values.defaultOf(kind))));
        for (String entry : entryNames) {
            DynamicProperty p = property(entry, "entry", names.get(entry), null);
            List<String> subs = new ArrayList<>();
            subentryParents.forEach((sub, parent) -> {
                if (parent.equals(entry)) {
                    subs.add(sub);
                }
            });
            p.setItemType(build(entry, entries.containsKey(entry) ? entries.get(entry) : subentries.get(entry), subs, true));
            t.addProperty(p);
        }
        return t;
    }

    /**
     * The platform's property class of a field kind: a reference is a BasedataProp, several references a
     * MulBasedataProp (rows of id, "fbasedataid" a BasedataProp, and its id "fbasedataid_id"), an entry an EntryProp (its item type is
     * set by the caller), text a TextProp, decimal a DecimalProp, amount an AmountProp, billstatus a
     * BillStatusProp, flex (or flex:<entity>) a FlexProp; other kinds a plain DynamicProperty.
     */
    public static DynamicProperty property(String name, String kind, String displayName, Object defaultValue) {
        if ("entry".equals(kind)) {
            return new EntryProp(name, displayName);
        }
        if (kind.startsWith("mulbasedata:")) {
            MulBasedataProp p = new MulBasedataProp(name, kind, displayName, defaultValue);
            DynamicObjectType item = new EntityType(name);
            item.addProperty(property("id", "long", null, 0L));
            item.addProperty(property("fbasedataid", kind.substring("mulbasedata:".length()), null, null));
            item.addProperty(property("fbasedataid_id", "long", null, 0L));
            p.setItemType(item);
            return p;
        }
        switch (kind) {
            case "text":
                return new TextProp(name, displayName, defaultValue);
            case "decimal":
                return new DecimalProp(name, kind, displayName, defaultValue);
            case "amount":
                return new AmountProp(name, displayName, defaultValue);
            case "billstatus":
                return new BillStatusProp(name, displayName, defaultValue);
            case "flex":
                return new FlexProp(name, null, displayName, defaultValue);
            default:
                if (kind.startsWith("flex:")) {
                    return new FlexProp(name, kind, null, displayName, defaultValue);
                }
                return Values.SIMPLE_KINDS.contains(kind) ? new DynamicProperty(name, kind, displayName, defaultValue)
                        : new BasedataProp(name, kind, displayName, defaultValue);
        }
    }
}
