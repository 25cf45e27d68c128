// Stand-in for the host platform's main entity type (a form's or a stored entity's own type):
// its entities (itself and its entries), its app and display name.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;
    private String appId;
    private LocaleString displayName;

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(getName()) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** This type and its entries' types, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if ("entry".equals(dp.kind())) {
                entities.put(dp.getName(), (EntityType) dp.itemType());
            }
        }
        return entities;
    }
}
