// Stand-in for the host platform's data model. setValue converts the value to the field's kind
// (an id becomes the referenced object), then tells the listeners before and after the change;
// between beginInit and endInit it changes values silently.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import standin.Host;
import standin.Values;

public abstract class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject data;
    private int init;
    private boolean changed;

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.data = new DynamicObject(type);
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    /** A new data entity with the metadata's defaults ("@org", "@user" take the context's). */
    public void createNewData(Map<String, Object> defaults) {
        data = new DynamicObject(type);
        beginInit();
        defaults.forEach((k, v) -> setValue(k, Host.get().contextValue(v)));
        endInit();
        changed = false;
    }

    /** Shows a saved object: a copy of it in this model's type. */
    public void load(DynamicObject saved) {
        data = saved;
        changed = false;
    }

    public void beginInit() {
        init++;
    }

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

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    /** The entry holding a field, or null for a head field. */
    public String entryOf(String key) {
        String name = key.endsWith("_id") ? key.substring(0, key.length() - 3) : key;
        if (type.getProperty(name) != null) {
            return null;
        }
        for (Object p : type.getProperties()) {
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

    @Override
    public Object getValue(String key, int row) {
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
        Object oldValue = t.get(name);
        if (init > 0) {
            t.set(name, newValue);
            return;
        }
        if (Values.eq(oldValue, newValue) || oldValue == null && "".equals(newValue)) {
            return;
        }
        int rowIndex = t == data ? 0 : getEntryEntity(entryOf(name)).indexOf(t);
        PropertyChangedArgs args = new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(t, rowIndex, newValue)});
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            l.beforePropertyChanged(args);
        }
        t.set(name, newValue);
        changed = true;
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            l.propertyChanged(args);
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        currentRows.remove(entry);
    }

    @Override
    public int createNewEntryRow(String entry) {
        DynamicObject row = getEntryEntity(entry).addNew();
        row.set("id", Host.get().newId());
        return getEntryEntity(entry).size() - 1;
    }

    public int[] batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        int[] created = new int[setter.rows().size()];
        beginInit();
        for (int i = 0; i < created.length; i++) {
            created[i] = createNewEntryRow(entry);
            for (int f = 0; f < setter.fields().size(); f++) {
                setValue(setter.fields().get(f), setter.rows().get(i)[f], created[i]);
            }
        }
        endInit();
        return created;
    }

    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, 0);
    }
}
