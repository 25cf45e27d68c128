// Stand-in for the host platform's client, and the program's start (shared/DESIGN.md section 2):
// loads the data files named as arguments, then runs the commands on standard input, one a line,
// and prints what the user would see. The same class is the Java API the tests drive.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson2.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class Client {
    private static final String LIST = "billlistap";
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private final List<String> output = new ArrayList<>();
    private final Host host;

    public Client(String... dataFiles) {
        this(false, dataFiles);
    }

    private Client(boolean echo, String... dataFiles) {
        host = new Host(line -> {
            output.add(line);
            if (echo) {
                System.out.println(line);
            }
        });
        for (String file : dataFiles) {
            try {
                host.load(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalArgumentException("data file cannot be read: " + file, e);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        Client client = new Client(true, args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                System.out.println("> " + line);
                client.run(line);
            }
        }
    }

    /** Everything printed so far, one message a line. */
    public List<String> output() {
        return output;
    }

    /** The form on top (the one the commands act on). */
    public FormView form() {
        return host.top();
    }

    /** Runs one command line as the user types it; an error is printed as the platform shows it. */
    public FormView run(String line) {
        List<String> words = new ArrayList<>();
        Matcher m = TOKEN.matcher(line);
        while (m.find()) {
            // a bare "-" is an empty value; a quoted one is the text "-"
            words.add(m.group(1) != null ? m.group(1) : "-".equals(m.group(2)) ? null : m.group(2));
        }
        try {
            dispatch(words, line);
        } catch (KDBizException e) {
            host.print("[error] " + e.getMessage());
        } catch (RuntimeException e) {
            host.print("[exception] " + e);
            e.printStackTrace();
        }
        return form();
    }

    private void dispatch(List<String> w, String line) {
        switch (w.get(0)) {
            case "open":
                open(w.get(1), w.subList(2, w.size()).toArray(new String[0]));
                break;
            case "set":
                set(w.get(1), w.get(2), w.size() > 3 ? Integer.parseInt(w.get(3)) : -1);
                break;
            case "click":
                click(w.get(1));
                break;
            case "op":
                op(w.get(1));
                break;
            case "addrow":
                form().getModel().createNewEntryRow(w.get(1));
                break;
            case "f7":
                f7(w.get(1), w.size() > 2 ? Integer.parseInt(w.get(2)) : 0);
                break;
            case "close":
                String json = line.trim().substring("close".length()).trim();
                if (!json.isEmpty()) {
                    form().returnDataToParent(JSON.parse(json));
                }
                form().close();
                break;
            case "show":
                show();
                break;
            case "rows":
                rows();
                break;
            case "select":
                select(w.subList(1, w.size()).stream().mapToInt(Integer::parseInt).toArray());
                break;
            case "link":
                link(w.get(1), w.size() > 2 ? Integer.parseInt(w.get(2)) : 0);
                break;
            case "answer":
                answer(w.get(1));
                break;
            case "search":
                search();
                break;
            case "print":
                print(w.get(1));
                break;
            default:
                throw new IllegalArgumentException("command not known: " + w.get(0));
        }
    }

    /** Opens a form; params are KEY=VALUE (a JSON value, else text); pk=ID loads a saved object. */
    public FormView open(String formId, String... params) {
        Meta meta = Meta.of(formId);
        FormShowParameter p = meta != null && "list".equals(meta.kind) ? new ListShowParameter() : new BillShowParameter();
        p.setFormId(formId);
        for (String param : params) {
            if (param.startsWith("pk=")) {
                ((BillShowParameter) p).setPkId(JSON.parse(param.substring(3)));
                continue;
            }
            int eq = param.indexOf('=');
            String value = param.substring(eq + 1);
            Object parsed;
            try {
                parsed = JSON.parse(value);
            } catch (RuntimeException e) {
                parsed = value;
            }
            p.setCustomParam(param.substring(0, eq), parsed == null ? value : parsed);
        }
        return host.open(p, null);
    }

    public FormView set(String field, Object value, int row) {
        form().getModel().setValue(field, value, row);
        return form();
    }

    public FormView click(String key) {
        Control control = form().getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (ClickListener l : new ArrayList<>(control.clickListeners())) {
            l.beforeClick(before);
        }
        if (!before.isCancel()) {
            for (ClickListener l : new ArrayList<>(control.clickListeners())) {
                l.click(new java.util.EventObject(control));
            }
        }
        return form();
    }

    public FormView op(String key) {
        form().invokeOperation(key);
        return form();
    }

    /** Opens a reference field's picker: its listeners set the filters; prints them and what they let through. */
    public List<QFilter> f7(String field, int row) {
        BasedataEdit edit = form().getControl(field);
        String entity = form().meta().kindOf(field).replace("mulbasedata:", "");
        ListShowParameter list = new ListShowParameter();
        list.setFormId(entity);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, row, list);
        for (BeforeF7SelectListener l : edit.f7Listeners()) {
            l.beforeF7Select(e);
        }
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        if (list.getListFilterParameter().getFilter() != null) {
            filters.add(list.getListFilterParameter().getFilter());
        }
        host.print("[f7] " + entity + " where " + (filters.isEmpty() ? "(none)" : filters.toString()));
        for (DynamicObject o : host.store().select(entity, filters.toArray(new QFilter[0]))) {
            host.print("[f7] " + o.getPkValue() + " " + Values.text(o.get("number")) + " " + Values.text(o.get("name")));
        }
        return filters;
    }

    /** A list's rows (its filter events, then its data provider) or a report's last search; prints them. */
    public DynamicObjectCollection rows() {
        FormView view = form();
        if ("list".equals(view.meta().kind)) {
            SetFilterEvent filters = new SetFilterEvent();
            BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs();
            for (AbstractFormPlugin p : view.plugins()) {
                ((AbstractListPlugin) p).setFilter(filters);
            }
            for (AbstractFormPlugin p : view.plugins()) {
                ((AbstractListPlugin) p).beforeCreateListDataProvider(args);
            }
            ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
            provider.setEntityId(view.meta().entity);
            provider.setQFilters(filters.getQFilters());
            view.setRows(provider.getData(0, Integer.MAX_VALUE));
        }
        DynamicObjectCollection rows = view.rows() == null ? new DynamicObjectCollection(null) : view.rows();
        for (int i = 0; i < rows.size(); i++) {
            host.print("[row] " + i + " " + line(rows.get(i), true));
        }
        return rows;
    }

    /** Selects list rows by their index in the last "rows". */
    public FormView select(int... rows) {
        BillList list = form().getControl(LIST);
        list.getSelectedRows().clear();
        for (int row : rows) {
            Object pk = form().rows().get(row).getPkValue();
            list.getSelectedRows().add(new ListSelectedRow(pk));
            list.setFocusRowPkId(pk);
        }
        return form();
    }

    /** Clicks a hyperlink cell of a list row. */
    public FormView link(String field, int row) {
        BillList list = form().getControl(LIST);
        list.setFocusRowPkId(form().rows().get(row).getPkValue());
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list, field, row));
        for (AbstractFormPlugin p : new ArrayList<>(form().plugins())) {
            ((AbstractListPlugin) p).billListHyperLinkClick(args);
        }
        return form();
    }

    public FormView answer(String result) {
        host.answer(MessageBoxResult.valueOf("ok".equalsIgnoreCase(result) ? "OK"
                : result.substring(0, 1).toUpperCase() + result.substring(1).toLowerCase()));
        return form();
    }

    /** A report's search: its filter fields make the query parameter; the rows come from the data file. */
    public DynamicObjectCollection search() {
        FormView view = form();
        DynamicObject data = view.getModel().getDataEntity();
        Map<String, Object> values = new LinkedHashMap<>();
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            values.put(p.getName(), data.get(p.getName()));
        }
        ReportQueryParam query = new ReportQueryParam(new FilterInfo(values));
        for (AbstractFormPlugin p : view.plugins()) {
            if (!((AbstractReportFormPlugin) p).verifyQuery(query)) {
                return null;
            }
        }
        DynamicObjectCollection rows = host.reportRows(view.meta());
        for (AbstractFormPlugin p : view.plugins()) {
            ((AbstractReportFormPlugin) p).processRowData("reportlistap", rows, query);
        }
        view.setRows(rows);
        return rows();
    }

    /** Prints the open form with a print template: its plug-ins, made once, fill each data source; prints the rows. */
    public List<DataRowSet> print(String templateId) {
        Meta template = Meta.of(templateId);
        List<AbstractPrintPlugin> plugins = new ArrayList<>();
        for (String name : template.plugins) {
            try {
                plugins.add((AbstractPrintPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("print plug-in " + name + " cannot be made", ex);
            }
        }
        List<DataRowSet> printed = new ArrayList<>();
        for (String ds : template.datasources) {
            CustomDataLoadEvent e = new CustomDataLoadEvent(new CustomDataSource(ds, form().getPageId()));
            plugins.forEach(p -> p.loadCustomData(e));
            for (int i = 0; i < e.getCustomDataRows().size(); i++) {
                StringBuilder s = new StringBuilder();
                e.getCustomDataRows().get(i).forEach((k, v) -> s.append(' ').append(k).append('=').append(Values.text(v.getValue())));
                host.print("[print] " + ds + "[" + i + "]" + s);
            }
            printed.addAll(e.getCustomDataRows());
        }
        return printed;
    }

    /** Prints the model: head fields, then entry rows; a list's filter columns. */
    public void show() {
        DynamicObject data = form().getModel().getDataEntity();
        for (IDataEntityProperty ip : data.getDataEntityType().getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if ("entry".equals(p.kind())) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    host.print("[show] " + p.getName() + "[" + i + "] " + line(rows.get(i), false));
                }
            } else if (!"id".equals(p.getName()) || !Values.eq(data.getPkValue(), 0L)) {
                host.print("[show] " + p.getName() + " = " + text(data.get(p.getName())));
            }
        }
        for (FilterColumn f : form().filterColumns()) {
            CommonFilterColumn c = (CommonFilterColumn) f;
            List<String> items = new ArrayList<>();
            c.getComboItems().forEach(i -> items.add(i.getCaption() + " (" + i.getValue() + ")"));
            host.print("[show] filter " + c.getFieldName() + ": " + String.join(", ", items) + "; default " + c.getDefaultValue());
        }
    }

    private static String line(DynamicObject row, boolean withId) {
        StringBuilder s = new StringBuilder();
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            boolean shown = withId || !"id".equals(p.getName()) && !"seq".equals(p.getName());
            if (shown && !"entry".equals(((DynamicProperty) p).kind())) {
                s.append(s.length() == 0 ? "" : " ").append(p.getName()).append('=').append(text(row.get(p.getName())));
            }
        }
        return s.toString();
    }

    private static String text(Object v) {
        if (v instanceof DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            for (DynamicObject r : (DynamicObjectCollection) v) {
                items.add(Values.text(r.get("fbasedataid")));
            }
            return String.join(", ", items);
        }
        return v instanceof Map ? JSON.toJSONString(v) : Values.text(v);
    }
}
