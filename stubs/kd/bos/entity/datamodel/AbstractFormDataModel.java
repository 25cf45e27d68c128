// Stand-in for the host platform's data model. It holds its own copy of the form's type (so a plug-in
// that changes it changes only this form), the data entity, each entry's current row and the context
// variables. setValue converts the value to the field's kind (an id becomes the referenced object, an
// empty decimal 0, an amount 2 places), then tells the listeners before and after the change; entry
// rows added or deleted are told to them too.
// Between beginInit and endInit it changes values and rows silently. Listeners that are also
// IDataModelListeners are told when it takes its type (getEntityType), makes new data (createNewData,
// and afterCreateNewData when the code asks for it) and loads a saved object (loadData); the runner
// tells them afterCreateNewData/afterLoadData of a form it opens.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import standin.Host;
import standin.Values;

public abstract class AbstractFormDataModel implements IDataModel {
    private final MainEntityType originalType;
    private MainEntityType type;
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();
    private Map<String, Object> defaults = Collections.emptyMap();
    private DynamicObject data;
    private int init;
    private boolean changed;

    protected AbstractFormDataModel(MainEntityType type) {
        try {
            this.originalType = (MainEntityType) type.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        this.type = originalType;
        this.data = new DynamicObject(this.type);
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    private List<IDataModelListener> modelListeners() {
        List<IDataModelListener> found = new ArrayList<>();
        for (IDataModelChangeListener l : listeners) {
            if (l instanceof IDataModelListener) {
                found.add((IDataModelListener) l);
            }
        }
        return found;
    }

    /** The type the listeners hand (getEntityType), else this model's copy of the metadata's type. */
    private void takeEntityType() {
        GetEntityTypeEventArgs e = new GetEntityTypeEventArgs(originalType);
        modelListeners().forEach(l -> l.getEntityType(e));
        type = e.getNewEntityType() != null ? e.getNewEntityType() : originalType;
    }

    /**
     * New data with the metadata's defaults ("@org", "@user" take the context's); a listener's
     * createNewData may hand the object to use.
     */
    public void createNewData(Map<String, Object> defaults) {
        this.defaults = defaults;
        newData();
    }

    /** New data the code asks for: the listeners are told afterCreateNewData (a form the host opens, by the host). */
    @Override
    public void createNewData() {
        newData();
        EventObject e = new EventObject(this);
        modelListeners().forEach(l -> l.afterCreateNewData(e));
    }

    private void newData() {
        takeEntityType();
        BizDataEventArgs e = new BizDataEventArgs();
        modelListeners().forEach(l -> l.createNewData(e));
        data = e.getDataEntity() != null ? (DynamicObject) e.getDataEntity() : new DynamicObject(type);
        currentRows.clear();
        beginInit();
        try {
            defaults.forEach((k, v) -> setValue(k, Host.get().contextValue(v)));
        } finally {
            endInit();
        }
        changed = false;
    }

    /** Shows a saved object (a copy of it in this model's type), unless a listener's loadData cancels. */
    public void load(DynamicObject saved) {
        takeEntityType();
        LoadDataEventArgs e = new LoadDataEventArgs(this, saved);
        modelListeners().forEach(l -> l.loadData(e));
        if (e.isCancel()) {
            return;
        }
        // the object in the type this load took (a listener may hand a new one)
        data = saved.getDataEntityType() == type ? saved : Host.get().store().copy(saved, type);
        currentRows.clear();
        changed = false;
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init--;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public Object getPKValue() {
        return data.getPkValue();
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public Object getContextVariable(String name) {
        return contextVariables.get(name);
    }

    @Override
    public void putContextVariable(String name, Object value) {
        contextVariables.put(name, value);
    }

    /** The stand-in keeps the model in memory: there is no page cache to write it to. */
    @Override
    public void updateCache() {
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    /** A field's property, on the head or in an entry; null for a key that is no field. */
    @Override
    public IDataEntityProperty getProperty(String key) {
        String entry = entryOf(key);
        return entry == null ? type.getProperty(key) : ((DynamicProperty) type.getProperty(entry)).itemType().getProperty(key);
    }

    /** The entry holding a field, or null for a head field. */
    public String entryOf(String key) {
        String name = key.endsWith("_id") ? key.substring(0, key.length() - 3) : key;
        if (type.getProperty(name) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if ("entry".equals(dp.kind()) && dp.itemType().getProperty(name) != null) {
                return dp.getName();
            }
        }
        return null;
    }

    private DynamicObject target(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int r = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    /** A field's value; "entry.field" names a field of that entry's row (as "entries.id", the row's id). */
    @Override
    public Object getValue(String key, int row) {
        int dot = key.indexOf('.');
        DynamicProperty entry = dot > 0 ? (DynamicProperty) type.getProperty(key.substring(0, dot)) : null;
        if (entry != null && "entry".equals(entry.kind())) {
            DynamicObject r = getEntryRowEntity(entry.getName(), row < 0 ? getEntryCurrentRowIndex(entry.getName()) : row);
            return r == null ? null : r.get(key.substring(dot + 1));
        }
        DynamicObject t = target(key, row);
        return t == null ? null : t.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject t = target(key, row);
        if (t == null) {
            return;
        }
        String name = key.endsWith("_id") && t.getDataEntityType().getProperty(key) == null
                ? key.substring(0, key.length() - 3) : key;
        DynamicProperty p = t.getDataEntityType().getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("no field " + key + " on " + type.getName());
        }
        Object newValue = Host.get().store().toFieldValue(p, value);
        if ("decimal".equals(Values.baseKind(p.kind()))) {
            // a decimal field holds no null: emptied, it is 0; an amount keeps the money precision, 2 places
            newValue = newValue == null ? BigDecimal.ZERO : newValue;
            newValue = "amount".equals(p.kind()) && ((BigDecimal) newValue).scale() > 2
                    ? ((BigDecimal) newValue).setScale(2, RoundingMode.HALF_UP) : newValue;
        }
        Object oldValue = t.get(name);
        if (init > 0) {
            t.set(name, newValue);
            return;
        }
        if (Values.eq(oldValue, newValue) || oldValue == null && "".equals(newValue)) {
            return;
        }
        int rowIndex = t == data ? 0 : getEntryEntity(entryOf(name)).indexOf(t);
        PropertyChangedArgs args = new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(rowIndex, t, oldValue, newValue)});
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            l.beforePropertyChanged(args);
        }
        t.set(name, newValue);
        changed = true;
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            l.propertyChanged(args);
        }
    }

    /** An entry's rows; a sub-entry's are those under the current row of its entry (none without one). */
    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty parent = (DynamicProperty) p;
            if (type.getProperty(entry) == null && "entry".equals(parent.kind()) && parent.itemType().getProperty(entry) != null) {
                DynamicObject row = getEntryRowEntity(parent.getName(), getEntryCurrentRowIndex(parent.getName()));
                return row != null ? row.getDynamicObjectCollection(entry)
                        : new DynamicObjectCollection(parent.itemType().getProperty(entry).itemType());
            }
        }
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    /** An entry's row, or null when there is none at that index. */
    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public int createNewEntryRow(String entry) {
        return insertEntryRow(entry, getEntryRowCount(entry));
    }

    /** A new row at an index (the rows after it move down). */
    @Override
    public int insertEntryRow(String entry, int row) {
        return createNewEntryRow(entry, row, null);
    }

    /** A row object (a new one when null) put at an index. */
    @Override
    public int createNewEntryRow(String entry, int row, DynamicObject rowData) {
        int at = Math.max(0, Math.min(row, getEntryRowCount(entry)));
        newRow(entry, at, rowData);
        afterAddRow(entry, new int[] {at});
        return at;
    }

    /** Rows added at the end. */
    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] created = new int[count];
        for (int i = 0; i < count; i++) {
            created[i] = getEntryRowCount(entry);
            newRow(entry, created[i], null);
        }
        afterAddRow(entry, created);
        return created;
    }

    /** Rows with the setter's values (on the entry's rows, "id" too), set silently. */
    @Override
    public int[] batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        int[] created = new int[setter.rows().size()];
        beginInit();
        try {
            for (int i = 0; i < created.length; i++) {
                created[i] = getEntryRowCount(entry);
                newRow(entry, created[i], null);
                DynamicObject row = getEntryRowEntity(entry, created[i]);
                for (int f = 0; f < setter.getFields().size(); f++) {
                    DynamicProperty p = row.getDataEntityType().getProperty(setter.getFields().get(f));
                    Object v = setter.rows().get(i)[f];
                    row.set(setter.getFields().get(f), p == null ? v : Host.get().store().toFieldValue(p, v));
                }
            }
        } finally {
            endInit();
        }
        afterAddRow(entry, created);
        return created;
    }

    private void newRow(String entry, int at, DynamicObject rowData) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        DynamicObject row = rowData != null ? rowData : new DynamicObject(rows.getDynamicObjectType());
        if (Values.id(row.getPkValue()) == null || Values.id(row.getPkValue()) == 0L) {
            row.set("id", Host.get().newId());
        }
        rows.add(at, row);
        renumber(rows);
    }

    private void renumber(DynamicObjectCollection rows) {
        if (rows.getDynamicObjectType().getProperty("seq") != null) {
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).rawValues().put("seq", i + 1);
            }
        }
    }

    private void afterAddRow(String entry, int[] created) {
        if (init > 0 || created.length == 0) {
            return;
        }
        RowDataEntity[] rows = new RowDataEntity[created.length];
        for (int i = 0; i < created.length; i++) {
            rows[i] = new RowDataEntity(created[i], getEntryRowEntity(entry, created[i]));
        }
        AfterAddRowEventArgs e = new AfterAddRowEventArgs((EntryProp) type.getProperty(entry), rows);
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            l.afterAddRow(e);
        }
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[] {row});
    }

    /** Deletes rows unless a listener's beforeDeleteRow cancels; the current row stays on a row that is left. */
    @Override
    public void deleteEntryRows(String entry, int[] rows) {
        DynamicObjectCollection col = getEntryEntity(entry);
        int[] sorted = Arrays.stream(rows).filter(r -> r >= 0 && r < col.size()).distinct().sorted().toArray();
        if (sorted.length == 0) {
            return;
        }
        EntryProp prop = (EntryProp) type.getProperty(entry);
        if (init == 0) {
            BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(prop, sorted);
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.beforeDeleteRow(before);
            }
            if (before.isCancel()) {
                return;
            }
        }
        for (int i = sorted.length - 1; i >= 0; i--) {
            col.remove(sorted[i]);
        }
        renumber(col);
        int current = getEntryCurrentRowIndex(entry);
        currentRows.put(entry, Math.max(0, Math.min(current - (int) Arrays.stream(sorted).filter(r -> r < current).count(), col.size() - 1)));
        changed = true;
        if (init == 0) {
            AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(prop, sorted);
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.afterDeleteRow(after);
            }
        }
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        currentRows.remove(entry);
    }

    /** Removes the entry rows where no field holds a value (all empty, zero, false or the field's default). */
    @Override
    public void clearNoDataRow() {
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if ("entry".equals(dp.kind())) {
                DynamicObjectCollection rows = getEntryEntity(dp.getName());
                if (rows.removeIf(AbstractFormDataModel::isEmptyRow)) {
                    renumber(rows);
                    currentRows.put(dp.getName(), Math.max(0, Math.min(getEntryCurrentRowIndex(dp.getName()), rows.size() - 1)));
                }
            }
        }
    }

    private static boolean isEmptyRow(DynamicObject row) {
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            String name = p.getName();
            if ("id".equals(name) || "seq".equals(name)) {
                continue;
            }
            Object v = row.rawValues().get(name);
            boolean empty = v == null || "".equals(v) || Boolean.FALSE.equals(v)
                    || v instanceof BigDecimal && ((BigDecimal) v).signum() == 0
                    || v instanceof Number && !(v instanceof BigDecimal) && ((Number) v).longValue() == 0L
                    || v instanceof Collection && ((Collection<?>) v).isEmpty()
                    || ((DynamicProperty) p).defaultValue() != null && Values.eq(v, ((DynamicProperty) p).defaultValue());
            if (!empty) {
                return false;
            }
        }
        return true;
    }
}
