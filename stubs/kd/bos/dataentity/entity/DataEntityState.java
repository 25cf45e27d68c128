// Stand-in for the host platform's data entity state: whether the object was read from the store,
// and which properties were set since it was made or read (its "biz changed" properties).
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObject owner;
    private final Set<String> changed = new LinkedHashSet<>();
    private boolean fromDatabase;

    DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    void changed(String name) {
        changed.add(name);
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
        changed.clear();
    }

    public boolean isBizChanged() {
        return !changed.isEmpty();
    }

    /** false forgets every change; true marks every property changed. */
    public void setBizChanged(boolean bizChanged) {
        changed.clear();
        if (bizChanged) {
            owner.getDataEntityType().getProperties().forEach(p -> changed.add(p.getName()));
        }
    }

    public void setBizChanged(int ordinal, boolean bizChanged) {
        String name = owner.getDataEntityType().getProperties().get(ordinal).getName();
        if (bizChanged) {
            changed.add(name);
        } else {
            changed.remove(name);
        }
    }

    public List<IDataEntityProperty> getBizChangedProperties() {
        List<IDataEntityProperty> found = new ArrayList<>();
        for (IDataEntityProperty p : owner.getDataEntityType().getProperties()) {
            if (changed.contains(p.getName())) {
                found.add(p);
            }
        }
        return found;
    }

    /** The first row of an entry that the page holds: the stand-in shows all rows at once. */
    public int getEntryStartRowIndex(String entry) {
        return 0;
    }
}
