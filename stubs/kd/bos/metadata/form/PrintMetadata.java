// Stand-in for the host platform's print template metadata: its root, which holds the template's
// plug-ins, read from metadata/<id>.json (kind "print"), with the template's data sources: its
// custom ones ("datasources") and optionally the main one's name ("main"), the fields the template
// shows of each ("queryfields": {name: [field, ...]}; a main field that names another data source is
// the main objects' entry of that name), the widgets whose output value is a data source field
// ("widgets": {key: "datasource.field"}) and the grids with their rows and free width ("grids":
// {key: {"rows": n, "rightspace": w}}).
package kd.bos.metadata.form;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.Plugin;
import standin.Meta;

public class PrintMetadata extends AbstractMetadata {
    private final RootAp rootAp = new RootAp();
    private JSONObject json;

    public PrintMetadata(String id, List<String> pluginClasses) {
        super(id);
        pluginClasses.forEach(c -> rootAp.plugins.add(new Plugin(c)));
    }

    /** The print template of that id, or null when there is none. */
    public static PrintMetadata of(String id) {
        Meta meta = Meta.of(id);
        return meta == null || !"print".equals(meta.kind) ? null : new PrintMetadata(id, meta.plugins);
    }

    public String getKey() {
        return getId();
    }

    public RootAp getRootAp() {
        return rootAp;
    }

    /** The template's file, read once. */
    private JSONObject json() {
        if (json == null) {
            try (InputStream in = PrintMetadata.class.getClassLoader().getResourceAsStream("metadata/" + getId() + ".json")) {
                json = in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return json;
    }

    public List<String> getDataSources() {
        return Meta.of(getId()).datasources;
    }

    /** The main data source's name; null when the template has none. */
    public String getMainDataSource() {
        return json().getString("main");
    }

    /** The fields the template shows of a data source (empty when it names none). */
    public List<String> getQueryFields(String dataSource) {
        JSONObject fields = json().getJSONObject("queryfields");
        List<String> names = fields == null ? null : fields.getList(dataSource, String.class);
        return names == null ? new ArrayList<>() : new ArrayList<>(names);
    }

    public boolean hasQueryFields(String dataSource) {
        JSONObject fields = json().getJSONObject("queryfields");
        return fields != null && fields.containsKey(dataSource);
    }

    /** Widget key to "datasource.field" of its output value. */
    public Map<String, String> getWidgets() {
        Map<String, String> widgets = new LinkedHashMap<>();
        JSONObject w = json().getJSONObject("widgets");
        if (w != null) {
            w.forEach((k, v) -> widgets.put(k, String.valueOf(v)));
        }
        return widgets;
    }

    /** Grid key to its size: "rows" (header rows first) and "rightspace" (the free width). */
    public Map<String, int[]> getGrids() {
        Map<String, int[]> grids = new LinkedHashMap<>();
        JSONObject g = json().getJSONObject("grids");
        if (g != null) {
            for (String k : g.keySet()) {
                JSONObject size = g.getJSONObject(k);
                grids.put(k, new int[] {size.getIntValue("rows"), size.getIntValue("rightspace")});
            }
        }
        return grids;
    }

    /** The template's root element. */
    public static class RootAp {
        private final List<Plugin> plugins = new ArrayList<>();

        public List<Plugin> getPlugins() {
            return plugins;
        }
    }
}
