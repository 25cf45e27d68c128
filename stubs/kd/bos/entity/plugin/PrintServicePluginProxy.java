// Stand-in for the host platform's proxy over a print template's service plug-ins: it makes each
// plug-in the template names ("className") and passes the print events on to them in order. print
// runs an old-engine print with them, as the print service does when it renders the template.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Values;

public class PrintServicePluginProxy {
    private final List<AbstractPrintServicePlugin> plugins = new ArrayList<>();

    public PrintServicePluginProxy(List<Map<String, Object>> pluginMap) {
        for (Map<String, Object> p : pluginMap) {
            String className = String.valueOf(p.get("className"));
            try {
                plugins.add((AbstractPrintServicePlugin) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("print plug-in " + className + " cannot be made", e);
            }
        }
    }

    public List<AbstractPrintServicePlugin> getPlugins() {
        return plugins;
    }

    public void fireCustomPrintDataEntities(CustomPrintDataEntitiesArgs args) {
        for (AbstractPrintServicePlugin p : plugins) {
            p.customPrintDataEntities(args);
        }
    }

    /**
     * An old-engine print of a page: the main data source's objects, then for each of them the
     * other data sources (customFields: name to the template's fields), the first ("reporthead")
     * as it is and the others filtered by the main object's id. Each object is printed as
     * "[print] DATASOURCE[ROW] field=value ..."; gives them all, in order.
     */
    public List<DynamicObject> print(String pageId, String mainDs, Map<String, Set<String>> customFields) {
        List<DynamicObject> printed = new ArrayList<>();
        CustomPrintDataEntitiesArgs main = new CustomPrintDataEntitiesArgs(pageId, mainDs, true, null,
                new ArrayList<>(customFields.getOrDefault(mainDs, Collections.emptySet())));
        fireCustomPrintDataEntities(main);
        for (int i = 0; i < main.getDataEntities().size(); i++) {
            DynamicObject m = main.getDataEntities().get(i);
            show(mainDs + "[" + i + "]", m);
            printed.add(m);
            for (Map.Entry<String, Set<String>> ds : customFields.entrySet()) {
                if (ds.getKey().equals(mainDs)) {
                    continue;
                }
                QFilter byMain = "reporthead".equals(ds.getKey()) ? null : new QFilter("id", "=", m.get("id"));
                CustomPrintDataEntitiesArgs args = new CustomPrintDataEntitiesArgs(pageId, ds.getKey(), false, byMain,
                        new ArrayList<>(ds.getValue()));
                fireCustomPrintDataEntities(args);
                for (int j = 0; j < args.getDataEntities().size(); j++) {
                    show(ds.getKey() + "[" + j + "]", args.getDataEntities().get(j));
                }
                printed.addAll(args.getDataEntities());
            }
        }
        return printed;
    }

    private static void show(String name, DynamicObject o) {
        StringBuilder s = new StringBuilder();
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            s.append(' ').append(p.getName()).append('=').append(Values.text(o.get(p.getName())));
        }
        Host.get().print("[print] " + name + s);
    }
}
