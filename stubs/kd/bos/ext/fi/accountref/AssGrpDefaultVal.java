// Stand-in for the sibling finance app's default assist values: the value (an id, or a text) each
// assist dimension (flex field) takes when an account's new version asks for one the old entry lacks.
package kd.bos.ext.fi.accountref;

import java.util.LinkedHashMap;
import java.util.Map;

public class AssGrpDefaultVal {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Map<String, Object> getValues() {
        return values;
    }
}
