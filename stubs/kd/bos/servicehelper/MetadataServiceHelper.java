// Stand-in for the host platform's metadata service: an entity's type from its metadata file
// (standin.Meta), else from the fields its data file gives.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import standin.Host;

public final class MetadataServiceHelper {
    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        return Host.get().store().typeOf(entity);
    }
}
