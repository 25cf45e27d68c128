// Stand-in for the host platform's print template scanner: the fields the template shows of each
// of its custom data sources.
package kd.bos.print.validation;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.metadata.form.PrintMetadata;

public class FieldScanner {
    private final PrintMetadata printMeta;

    public FieldScanner(PrintMetadata printMeta) {
        this.printMeta = printMeta;
    }

    public Map<String, Set<String>> scanCustomFields() {
        Map<String, Set<String>> fields = new LinkedHashMap<>();
        for (String ds : printMeta.getDataSources()) {
            fields.put(ds, new LinkedHashSet<>(printMeta.getQueryFields(ds)));
        }
        return fields;
    }
}
