// Stand-in for the host platform's entity type: a name and its properties in order.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
        this("");
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public void addProperty(IDataEntityProperty property) {
        properties.removeIf(p -> p.getName().equals(property.getName()));
        properties.add(property);
        for (int i = 0; i < properties.size(); i++) {
            ((DynamicProperty) properties.get(i)).setOrdinal(i);
        }
    }

    /** Adds a simple property of a value class at run time (not stored). */
    public DynamicSimpleProperty registerProperty(String name, Class<?> type, Object defaultValue, boolean dbIgnore) {
        DynamicSimpleProperty p = new DynamicSimpleProperty(name, type, defaultValue);
        addProperty(p);
        return p;
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    /** A copy with the same properties, so that adding one leaves this type as it is. */
    public DynamicObjectType copy() {
        DynamicObjectType t = new DynamicObjectType(name);
        t.properties.addAll(properties);
        return t;
    }

    /** A deep copy: its properties (and their item types) can be changed without touching this type. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(this);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("type cannot be copied: " + name, e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
