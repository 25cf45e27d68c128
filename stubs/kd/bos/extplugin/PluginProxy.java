// Stand-in for the host platform's extension-point proxy: the stand-in registers no extension
// plug-ins, so a call reaches none and gives no results.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();

    public static <T> PluginProxy<T> create(Object defaultPlugin, Class<T> type, String extPoint, Object filter) {
        return new PluginProxy<>();
    }

    /** The results of each extension plug-in. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T p : plugins) {
            results.add(call.apply(p));
        }
        return results;
    }
}
