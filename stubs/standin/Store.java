// Stand-in host: the in-memory store of entity objects, loaded from the data files. Queries evaluate
// their QFilters for real on each object; selected fields come back flattened under their names.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class Store {
    private final Map<String, LinkedHashMap<Object, DynamicObject>> objects = new HashMap<>();
    private final Map<String, MainEntityType> looseTypes = new HashMap<>();

    /**
     * The entity's type: from its metadata file, else a loose type built from the fields the data file
     * gives (a BasedataEntityType, as most stored entities without a file are basedata).
     */
    public synchronized MainEntityType typeOf(String entity) {
        Meta meta = Meta.of(table(entity));
        return meta != null ? meta.type() : looseTypes.computeIfAbsent(entity, e -> {
            MainEntityType t = new BasedataEntityType(e);
            t.addProperty(Meta.property("id", "long", null, 0L));
            t.setAppId(Meta.appOf(e));
            return t;
        });
    }

    /**
     * The entity whose objects an entity's are: the one its metadata names when that file is no form
     * (gl_endinit is the account book seen by the end-of-initialisation operations), else itself.
     */
    private static String table(String entity) {
        Meta meta = Meta.of(entity);
        return meta != null && meta.kind == null ? meta.entity : entity;
    }

    public synchronized void load(String entity, List<?> rows) {
        for (DynamicObject o : rows(entity, rows)) {
            put(table(entity), o);
        }
    }

    /** Objects of an entity from a data file's rows, not stored. */
    public DynamicObjectCollection rows(String entity, List<?> rows) {
        return rows(typeOf(entity), rows);
    }

    /** Objects of a type from a data file's rows, not stored; a field the type lacks is added to it. */
    public DynamicObjectCollection rows(DynamicObjectType type, List<?> rows) {
        DynamicObjectCollection objects = new DynamicObjectCollection(type);
        for (Object row : rows) {
            DynamicObject o = new DynamicObject(type);
            fill(o, (Map<?, ?>) row);
            objects.add(o);
        }
        return objects;
    }

    private void fill(DynamicObject o, Map<?, ?> json) {
        DynamicObjectType t = o.getDataEntityType();
        for (Map.Entry<?, ?> e : json.entrySet()) {
            String key = e.getKey().toString();
            Object v = e.getValue();
            DynamicProperty p = t.getProperty(key);
            if (p == null) {
                p = Meta.property(key, kindOf(v), null, null);
                if ("entry".equals(p.kind())) {
                    DynamicObjectType item = new EntityType(key);
                    item.addProperty(Meta.property("id", "long", null, 0L));
                    item.addProperty(Meta.property("seq", "integer", null, 0));
                    p.setItemType(item);
                }
                t.addProperty(p);
            }
            if (p.isCollection()) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(key);
                for (Object r : (Collection<?>) v) {
                    DynamicObject row = rows.addNew();
                    if (r instanceof Map) {
                        fill(row, (Map<?, ?>) r);
                    } else {
                        row.set("fbasedataid", r);
                    }
                    if (row.getPkValue() == null || Values.id(row.getPkValue()) == 0L) {
                        row.set("id", Host.get().newId());
                    }
                }
            } else {
                o.set(key, v);
            }
        }
    }

    private static String kindOf(Object v) {
        if (v instanceof Collection && ((Collection<?>) v).stream().allMatch(r -> r instanceof Map)) {
            return "entry";
        }
        if (v instanceof Boolean) {
            return "boolean";
        }
        if (v instanceof Integer || v instanceof Long) {
            return "long";
        }
        return v instanceof Number ? "decimal" : "text";
    }

    private synchronized void put(String entity, DynamicObject o) {
        objects.computeIfAbsent(entity, e -> new LinkedHashMap<>()).put(Values.key(o.getPkValue()), o);
    }

    /** All ids in use, so that new ones do not collide. */
    public synchronized long maxId() {
        return objects.values().stream().flatMap(m -> m.keySet().stream())
                .mapToLong(k -> k instanceof Long ? (Long) k : 0L).max().orElse(0L);
    }

    public synchronized List<DynamicObject> all(String entity) {
        return new ArrayList<>(objects.getOrDefault(table(entity), new LinkedHashMap<>()).values());
    }

    /** A copy of a stored object, or null when there is none with that id. */
    public DynamicObject copyOf(String entity, Object pk) {
        return copyOf(entity, pk, typeOf(entity));
    }

    /** A copy of a stored object into a type (a form's over that entity), or null when there is none. */
    public synchronized DynamicObject copyOf(String entity, Object pk, DynamicObjectType type) {
        DynamicObject o = objects.getOrDefault(table(entity), new LinkedHashMap<>()).get(Values.key(pk));
        if (o == null) {
            return null;
        }
        DynamicObject read = copy(o, type);
        read.getDataEntityState().setFromDatabase(true);
        return read;
    }

    /** A deep copy into a type; references are kept as ids and read again from the store. */
    public DynamicObject copy(DynamicObject src, DynamicObjectType type) {
        DynamicObject o = new DynamicObject(type);
        for (Map.Entry<String, Object> e : src.rawValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicProperty p = type.getProperty(e.getKey());
                DynamicObjectType item = p != null && p.isCollection() ? p.itemType()
                        : ((DynamicObjectCollection) v).getDynamicObjectType();
                DynamicObjectCollection rows = new DynamicObjectCollection(item);
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    rows.add(copy(r, item));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            o.rawValues().put(e.getKey(), v);
        }
        return o;
    }

    /** The value a field takes from what was set: an id becomes the referenced object. */
    public Object toFieldValue(DynamicProperty p, Object value) {
        if (value == null && ("long".equals(p.kind()) || "integer".equals(p.kind()))) {
            // the platform's number fields hold no null: a cleared one takes its default
            return p.defaultValue();
        }
        if (p.isRef()) {
            return value instanceof DynamicObject || value == null || "".equals(value) ? value
                    : copyOf(p.refEntity(), value);
        }
        if (p.isCollection()) {
            DynamicObjectCollection rows = new DynamicObjectCollection(p.itemType());
            Collection<?> ids = value instanceof String ? Arrays.asList(((String) value).split(","))
                    : value == null ? Collections.emptyList() : Values.items(value);
            for (Object id : ids) {
                DynamicObject row = rows.addNew();
                row.set("fbasedataid", id instanceof DynamicObject ? id : copyOf(p.refEntity(), id));
            }
            return rows;
        }
        return Values.convert(value, p.kind());
    }

    /** Saves a copy of the object under its type's name; a new object gets an id first. */
    public synchronized Object save(DynamicObject o) {
        if (Values.id(o.getPkValue()) == null || Values.id(o.getPkValue()) == 0L) {
            o.set("id", Host.get().newId());
        }
        String entity = o.getDataEntityType().getName();
        put(entity, copy(o, typeOf(entity)));
        return o.getPkValue();
    }

    /** Removes a stored object; true when there was one. */
    public synchronized boolean delete(String entity, Object pk) {
        LinkedHashMap<Object, DynamicObject> stored = objects.get(table(entity));
        return stored != null && stored.remove(Values.key(pk)) != null;
    }

    public List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject o : all(entity)) {
            if (passes(o, filters, Collections.emptyMap())) {
                found.add(o);
            }
        }
        return found;
    }

    private boolean passes(DynamicObject o, QFilter[] filters, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(path -> values(o, path, bound, true))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The values under a property path; an entry on the way gives one value per row (or the bound row). */
    public List<Object> values(DynamicObject o, String path, Map<String, DynamicObject> bound) {
        return values(o, path, bound, false);
    }

    /** The values, as a filter compares them: a reference with no value is 0, as the platform's column holds it. */
    private List<Object> values(DynamicObject o, String path, Map<String, DynamicObject> bound, boolean emptyRefIsZero) {
        if (path.contains(".") && o.rawValues().containsKey(path)) {
            return new ArrayList<>(Collections.singletonList(o.get(path)));
        }
        List<Object> current = Collections.singletonList(o);
        String[] segments = path.trim().split("\\.");
        for (int i = 0; i < segments.length; i++) {
            boolean last = i == segments.length - 1;
            List<Object> next = new ArrayList<>();
            for (Object c : current) {
                if (!(c instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject d = (DynamicObject) c;
                segments[i] = named(d, segments[i]);
                DynamicProperty p = d.getDataEntityType().getProperty(segments[i]);
                if (p != null && p.isCollection()) {
                    List<DynamicObject> rows = bound.containsKey(segments[i])
                            ? Collections.singletonList(bound.get(segments[i])) : d.getDynamicObjectCollection(segments[i]);
                    for (DynamicObject r : rows) {
                        next.add(last && !"entry".equals(p.kind()) ? Values.id(r.get("fbasedataid")) : r);
                    }
                } else if (p != null && p.isRef() && last) {
                    Object key = Values.key(d.rawValues().get(segments[i]));
                    next.add(key == null && emptyRefIsZero ? (Object) 0L : key);
                } else {
                    next.add(d.get(segments[i]));
                }
            }
            current = next;
        }
        return current;
    }

    /** A field's name as the object holds it: a query names fields regardless of case, as SQL does. */
    private static String named(DynamicObject d, String name) {
        if (d.containsProperty(name)) {
            return name;
        }
        for (IDataEntityProperty p : d.getDataEntityType().getProperties()) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p.getName();
            }
        }
        return d.rawValues().keySet().stream().filter(name::equalsIgnoreCase).findFirst().orElse(name);
    }

    /**
     * The rows of a query: each selected field ("a", "b.c", "entries.x as y") under its name or alias,
     * one row per entry row when an entry field is selected (no fields named: every head field); sorted
     * by orderBy ("a, b desc").
     */
    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType source = typeOf(entity);
        if (selectFields == null) {
            StringBuilder head = new StringBuilder();
            for (IDataEntityProperty p : source.getProperties()) {
                if (!"entry".equals(((DynamicProperty) p).kind())) {
                    head.append(head.length() == 0 ? "" : ",").append(p.getName());
                }
            }
            selectFields = head.toString();
        }
        List<String[]> fields = new ArrayList<>();
        for (String f : selectFields.split(",")) {
            String[] parts = f.trim().split("(?i)\\s+as\\s+");
            fields.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        String entry = null;
        for (String[] f : fields) {
            DynamicProperty p = source.getProperty(f[0].split("\\.")[0]);
            if (p != null && "entry".equals(p.kind())) {
                entry = p.getName();
            }
        }
        MainEntityType rowType = new MainEntityType(entity);
        for (String[] f : fields) {
            rowType.addProperty(new DynamicProperty(f[1], "text", null, null));
        }
        List<DynamicObject[]> found = new ArrayList<>();
        for (DynamicObject o : all(entity)) {
            List<DynamicObject> rows = entry == null ? Collections.singletonList(null) : o.getDynamicObjectCollection(entry);
            for (DynamicObject r : rows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : rows) {
                Map<String, DynamicObject> bound = r == null ? Collections.emptyMap() : Collections.singletonMap(entry, r);
                if (passes(o, filters, bound)) {
                    DynamicObject row = new DynamicObject(rowType);
                    for (String[] f : fields) {
                        List<Object> v = r == null && entry != null && f[0].startsWith(entry + ".")
                                ? Collections.emptyList() : values(o, f[0], bound);
                        row.rawValues().put(f[1], v.isEmpty() ? null : v.get(0));
                    }
                    found.add(new DynamicObject[] {o, row});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject[]> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject[]> c = (a, b) -> {
                    Integer r = Values.compare(first(a, words[0]), first(b, words[0]));
                    return r == null ? (first(a, words[0]) == null ? -1 : 1) : r;
                };
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    c = c.reversed();
                }
                order = order == null ? c : order.thenComparing(c);
            }
            found.sort(order);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (DynamicObject[] f : found) {
            if (top < 0 || result.size() < top) {
                result.add(f[1]);
            }
        }
        return result;
    }

    private Object first(DynamicObject[] pair, String path) {
        if (pair[1].rawValues().containsKey(path)) {
            return pair[1].rawValues().get(path);
        }
        List<Object> v = values(pair[0], path, Collections.emptyMap());
        return v.isEmpty() ? null : v.get(0);
    }
}
