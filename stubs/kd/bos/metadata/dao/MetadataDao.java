// Stand-in for the host platform's design metadata reader: a print template's metadata from its
// standin.Meta file (kind print) when it is one of the old print engine; null for an id with no
// such print template.
package kd.bos.metadata.dao;

import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.form.PrintMetadata;
import standin.Meta;

public final class MetadataDao {
    private MetadataDao() {
    }

    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        Meta meta = Meta.of(id);
        return meta == null || !"print".equals(meta.kind) || !oldEngine(meta) ? null : new PrintMetadata(id, meta.plugins);
    }

    /**
     * A print template of the old engine (its plug-ins are print service plug-ins) is form metadata;
     * one of the new engine (print plug-ins) is kept by the print service (BosPrintServiceHelper).
     */
    private static boolean oldEngine(Meta template) {
        for (String name : template.plugins) {
            try {
                if (!AbstractPrintServicePlugin.class.isAssignableFrom(Class.forName(name))) {
                    return false;
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("print plug-in " + name + " not found", e);
            }
        }
        return true;
    }
}
