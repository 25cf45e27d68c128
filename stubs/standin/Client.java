// Stand-in for the host platform's client, and the program's start:
// loads the data files named as arguments, then runs the commands on standard input, one a line,
// and prints what the user would see. The same class is the Java API the tests drive.
package standin;

import java.io.BufferedReader;
import java.math.BigDecimal;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONReader;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.plugin.PrintServicePluginProxy;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.print.api.PrintTask;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.print.validation.FieldScanner;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.ReportTree;
import kd.bos.threads.ThreadPools;

public class Client {
    private static final String LIST = "billlistap";
    private static final String LIST_OF_REPORT = "reportlistap";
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

    /** A new request on the form on top: its plug-ins are made anew for it (Host.request). */
    private FormView request() {
        host.nextRequest();
        host.request(form());
        return form();
    }

    /** Runs one command line as the user types it; an error is printed as the platform shows it. */
    public FormView run(String line) {
        List<String> words = new ArrayList<>();
        Matcher m = TOKEN.matcher(line);
        while (m.find()) {
            // a bare "-" is an empty value; a quoted one is the text "-"
            words.add(m.group(1) != null ? m.group(1) : "-".equals(m.group(2)) ? null : m.group(2));
        }
        // each command is one request: the thread cache starts empty
        Services.get().threadCache.clear();
        try {
            dispatch(words, line);
        } catch (KDBizException e) {
            host.print("[error] " + e.getMessage());
        } catch (RuntimeException e) {
            host.print("[exception] " + e);
            e.printStackTrace();
        }
        ThreadPools.awaitStarted();
        return form();
    }

    private void dispatch(List<String> w, String line) {
        switch (w.get(0)) {
            case "open":
                open(w.get(1), w.subList(2, w.size()).toArray(new String[0]));
                break;
            case "set":
                if ((form() instanceof ListView || form() instanceof ReportView) && filterColumn(w.get(1)) != null) {
                    setFilter(w.get(1), w.get(2), w.size() > 3 ? w.get(3) : null);
                    break;
                }
                set(w.get(1), w.get(2), w.size() > 3 ? Integer.parseInt(w.get(3)) : -1);
                break;
            case "click":
                click(w.get(1));
                break;
            case "op":
                op(w.get(1));
                break;
            case "item":
                item(w.get(1));
                break;
            case "addrow":
                request().getModel().setEntryCurrentRowIndex(w.get(1), form().getModel().createNewEntryRow(w.get(1)));
                break;
            case "delrow":
                request().getModel().deleteEntryRow(w.get(1), Integer.parseInt(w.get(2)));
                break;
            case "row":
                row(w.get(1), Integer.parseInt(w.get(2)));
                break;
            case "cell":
                cell(w.get(1), w.get(2), Integer.parseInt(w.get(3)), false);
                break;
            case "dblclick":
                cell(w.get(1), w.get(2), Integer.parseInt(w.get(3)), true);
                break;
            case "tab":
                tab(w.get(1));
                break;
            case "import":
                importRows(w.get(1));
                break;
            case "upload":
            case "remove":
                attach("upload".equals(w.get(0)), w.get(1), w.subList(2, w.size()).toArray(new String[0]));
                break;
            case "f7":
                f7(w.get(1), w.size() > 2 ? Integer.parseInt(w.get(2)) : 0);
                break;
            case "close":
                request();
                String json = line.trim().substring("close".length()).trim();
                if (!json.isEmpty()) {
                    // a whole number goes back as a Long, as the platform's ids are
                    Object value = JSON.parse(withParams(json));
                    form().returnDataToParent(value instanceof Integer ? Long.valueOf((Integer) value) : value);
                } else if (form() instanceof ListView && !((ListView) form()).getSelectedRows().isEmpty()) {
                    // a picker list closed on its selection returns the selected rows
                    form().returnDataToParent(((ListView) form()).getSelectedRows());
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
                if (w.size() > 1 && form().meta().entries.containsKey(w.get(1))) {
                    selectEntryRows(w.get(1), w.subList(2, w.size()).stream().mapToInt(Integer::parseInt).toArray());
                    break;
                }
                if (w.size() > 1 && form() instanceof ReportView && form().meta().controls.containsKey(w.get(1))) {
                    select(w.get(1), w.subList(2, w.size()).stream().mapToInt(Integer::parseInt).toArray());
                    break;
                }
                select(w.subList(1, w.size()).stream().mapToInt(Integer::parseInt).toArray());
                break;
            case "link":
                if (w.size() > 3) {
                    link(w.get(1), w.get(2), Integer.parseInt(w.get(3)));
                    break;
                }
                link(w.get(1), w.size() > 2 ? Integer.parseInt(w.get(2)) : 0);
                break;
            case "answer":
                answer(w.get(1));
                break;
            case "search":
                search();
                break;
            case "export":
                export();
                break;
            case "node":
                node(w.get(1));
                break;
            case "print":
                print(w.get(1), w.subList(2, w.size()).stream().map(JSON::parse).toArray());
                break;
            case "progress":
                ((ProgressBar) request().getControl(w.get(1))).tick();
                break;
            default:
                throw new IllegalArgumentException("command not known: " + w.get(0));
        }
    }

    /**
     * Opens a form; params are KEY=VALUE (a JSON value, else text); pk=ID loads a saved object; on a
     * report, flex.FIELD=VALUE opens it as from a drill-in, its query holding the flex item FIELD in VALUE.
     */
    public FormView open(String formId, String... params) {
        Meta meta = Meta.of(formId);
        boolean report = meta != null && "report".equals(meta.kind);
        FormShowParameter p = meta != null && "list".equals(meta.kind) ? new ListShowParameter()
                : report ? new ReportShowParameter() : new BillShowParameter();
        p.setFormId(formId);
        for (String param : params) {
            if (report && param.startsWith("flex.")) {
                ReportShowParameter r = (ReportShowParameter) p;
                if (r.getReportQueryParam() == null) {
                    r.setQueryParam(new ReportQueryParam(new FilterInfo()));
                }
                int at = param.indexOf('=');
                Object value = JSON.parse(param.substring(at + 1));
                r.getReportQueryParam().getFilter().getFlexFilterItems().add(new FilterItemInfo(param.substring(5, at),
                        value instanceof List ? new LinkedHashSet<>((List<?>) value) : value, "in"));
                continue;
            }
            if (param.startsWith("pk=")) {
                ((BillShowParameter) p).setPkId(JSON.parse(param.substring(3)));
                ((BillShowParameter) p).setBillStatus(BillOperationStatus.EDIT);
                p.setStatus(OperationStatus.EDIT);
                continue;
            }
            int eq = param.indexOf('=');
            String value = param.substring(eq + 1);
            Object parsed;
            try {
                // whole numbers, in lists too, are Longs, as the ids the forms hand each other
                parsed = JSON.parse(value, JSONReader.Feature.UseLongForInts);
            } catch (RuntimeException e) {
                parsed = value;
            }
            p.setCustomParam(param.substring(0, eq), parsed == null ? value : parsed);
        }
        host.nextRequest();
        return host.open(p, null);
    }

    /** The user types into a field; in an entry row, that row becomes the entry's current one (before the request). */
    public FormView set(String field, Object value, int row) {
        currentRow(field, row);
        request().getModel().setValue(field, value, row);
        return form();
    }

    /** The row of an entry field the user acts on becomes the entry's current one. */
    private void currentRow(String field, int row) {
        String entry = ((FormDataModel) form().getModel()).entryOf(field);
        if (entry != null && row >= 0) {
            form().getModel().setEntryCurrentRowIndex(entry, row);
        }
    }

    private FilterColumn filterColumn(String field) {
        return form().filterColumns().stream().filter(c -> c.getFieldName().equals(field)).findFirst().orElse(null);
    }

    /** Sets a list's filter column: its values ("a,b"; "-" none) and the compare type id chosen, if any. */
    public FormView setFilter(String field, String values, String compareType) {
        request();
        FilterColumn column = filterColumn(field);
        column.setDefaultValues(values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList((Object[]) values.split(","))));
        column.setCompareType(compareType);
        return form();
    }

    public FormView click(String key) {
        Control control = request().getControl(key);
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

    /** A toolbar item click: every item click listener of the form (on a list, every plug-in too) gets it. */
    public FormView item(String key) {
        host.itemClick(request(), key);
        return form();
    }

    /** A row click on an entry grid: the row becomes the current and selected one; the grid's listeners are told. */
    public FormView row(String entry, int row) {
        EntryGrid grid = request().getControl(entry);
        grid.entryRowClick(row);
        return form();
    }

    /** Selects rows of an entry grid ("select ENTRY ROW..."); the focus goes to the last. */
    public FormView selectEntryRows(String entry, int... rows) {
        EntryGrid grid = request().getControl(entry);
        grid.selectRows(rows, rows.length == 0 ? -1 : rows[rows.length - 1]);
        return form();
    }

    /** A cell click (or double click) on an entry grid; a double click is also a row double click. */
    public FormView cell(String entry, String field, int row, boolean dbl) {
        EntryGrid grid = request().getControl(entry);
        grid.setFocus(field, row);
        CellClickEvent e = new CellClickEvent(grid, field, row);
        for (CellClickListener l : new ArrayList<>(grid.cellClickListeners())) {
            if (dbl) {
                l.cellDoubleClick(e);
            } else {
                l.cellClick(e);
            }
        }
        if (dbl) {
            RowClickEvent r = new RowClickEvent(grid, row);
            for (RowClickEventListener l : new ArrayList<>(grid.rowClickListeners())) {
                l.entryRowDoubleClick(r);
            }
        }
        return form();
    }

    /** Selects a tab page: the first Tab control of the metadata shows it and tells its listeners. */
    public FormView tab(String page) {
        FormView view = request();
        String tabKey = null;
        for (Map.Entry<String, String> c : view.meta().controls.entrySet()) {
            tabKey = tabKey == null && "Tab".equals(c.getValue()) ? c.getKey() : tabKey;
        }
        if (tabKey == null) {
            throw new IllegalArgumentException("form " + view.meta().id + " has no Tab control");
        }
        Tab tab = view.getControl(tabKey);
        tab.activeTab(page);
        TabSelectEvent e = new TabSelectEvent(tab, page);
        for (TabSelectListener l : new ArrayList<>(tab.tabSelectListeners())) {
            l.tabSelected(e);
        }
        return form();
    }

    /** An attachment panel's upload (afterUpload) or removal (remove, which a listener may cancel) of the files at these urls (or paths). */
    public FormView attach(boolean upload, String panel, String... urls) {
        AttachmentPanel control = request().getControl(panel);
        Object[] files = new Object[urls.length];
        for (int i = 0; i < urls.length; i++) {
            // the temporary file's url, with its name, size (a file's at that path; else 0) and upload uid
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("url", urls[i]);
            file.put("name", urls[i].substring(urls[i].lastIndexOf('/') + 1));
            file.put("size", Paths.get(urls[i]).toFile().length());
            file.put("uid", "upload-" + i + "-" + file.get("name"));
            files[i] = file;
        }
        UploadEvent e = new UploadEvent(control, files);
        for (UploadListener l : new ArrayList<>(control.uploadListeners())) {
            if (upload) {
                l.afterUpload(e);
            } else if (!e.isCancel()) {
                l.remove(e);
            }
        }
        return form();
    }

    /**
     * Imports the objects of a JSON file (an array of objects: fields, and entries as arrays of rows; a
     * reference is an id, or {"number": ...}) into the open form: initImportData with them all, then
     * each one as new data with beforeImportData, its values, afterImportData, and saved.
     */
    @SuppressWarnings("unchecked")
    public FormView importRows(String file) {
        FormView view = request();
        List<Map<String, Object>> rows = new ArrayList<>();
        try {
            for (Object o : JSON.parseArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8))) {
                rows.add((Map<String, Object>) o);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("import file cannot be read: " + file, e);
        }
        InitImportDataEventArgs init = new InitImportDataEventArgs(view, rows);
        new ArrayList<>(view.plugins()).forEach(p -> p.initImportData(init));
        FormDataModel model = (FormDataModel) view.getModel();
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> row = rows.get(i);
            try {
                model.createNewData(view.meta().defaults);
                BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(view, row);
                new ArrayList<>(view.plugins()).forEach(p -> p.beforeImportData(before));
                if (before.isCancel()) {
                    continue;
                }
                model.beginInit();
                try {
                    importValues(view.meta(), model, row);
                } finally {
                    model.endInit();
                }
                ImportDataEventArgs after = new ImportDataEventArgs(view, row);
                new ArrayList<>(view.plugins()).forEach(p -> p.afterImportData(after));
                host.print("[import] " + i + " saved as " + host.store().save(model.getDataEntity(true)));
            } catch (KDBizException e) {
                host.print("[error] import " + i + ": " + e.getMessage());
            }
        }
        return form();
    }

    @SuppressWarnings("unchecked")
    private void importValues(Meta meta, FormDataModel model, Map<String, Object> row) {
        for (Map.Entry<String, Object> value : row.entrySet()) {
            if (meta.entries.containsKey(value.getKey()) && value.getValue() instanceof List) {
                for (Object entryRow : (List<Object>) value.getValue()) {
                    int r = model.createNewEntryRow(value.getKey());
                    ((Map<String, Object>) entryRow).forEach((k, v) -> {
                        if (meta.kindOf(k) != null) {
                            model.setValue(k, importValue(meta.kindOf(k), v), r);
                        }
                    });
                }
            } else if (meta.fields.containsKey(value.getKey())) {
                model.setValue(value.getKey(), importValue(meta.kindOf(value.getKey()), value.getValue()));
            }
        }
    }

    /**
     * A reference given as {"number": ...} is the id of the object with that number (none: the row fails, as on the
     * platform); {"id": ...} is the id.
     */
    private Object importValue(String kind, Object v) {
        if (!(v instanceof Map)) {
            return v;
        }
        Map<?, ?> ref = (Map<?, ?>) v;
        if (ref.containsKey("id") || !ref.containsKey("number")) {
            return ref.get("id");
        }
        List<DynamicObject> found = host.store().select(kind.replace("mulbasedata:", ""),
                new QFilter[] {new QFilter("number", "=", ref.get("number"))});
        if (found.isEmpty()) {
            throw new KDBizException("no " + kind + " has the number " + ref.get("number"));
        }
        return found.get(0).getPkValue();
    }

    /** "${key}" in the JSON a form returns stands for the value of that custom param of the form. */
    private String withParams(String json) {
        for (Map.Entry<String, Object> p : form().getFormShowParameter().getCustomParams().entrySet()) {
            json = json.replace("${" + p.getKey() + "}", String.valueOf(p.getValue()));
        }
        return json;
    }

    public FormView op(String key) {
        request().invokeOperation(key);
        return form();
    }

    /** Opens a reference field's picker: its listeners set the filters; prints them and what they let through. */
    public List<QFilter> f7(String field, int row) {
        currentRow(field, row);
        request();
        FilterColumn column = form() instanceof ReportView ? filterColumn(field) : null;
        if (form() instanceof ListView && form().meta().kindOf(field) == null || column != null) {
            // a filter panel field's picker; a report's column over a reference filters on its id
            return host.f7Filter(form(), column != null ? column.getFilterFieldName() : field);
        }
        return host.f7(form().getControl(field), row);
    }

    /** A list's rows (queried again) or a report's last search; prints them. */
    public DynamicObjectCollection rows() {
        FormView view = request();
        if (view instanceof ListView) {
            ((ListView) view).refresh();
        }
        return printRows(view);
    }

    private DynamicObjectCollection printRows(FormView view) {
        if (view instanceof ReportView && !((ReportView) view).otherLists().isEmpty()) {
            // a report of several lists: each list's rows, under its key
            DynamicObjectCollection all = new DynamicObjectCollection(null);
            for (ReportList list : ((ReportView) view).otherLists()) {
                DynamicObjectCollection rows = list.getReportModel().getRowData(0, list.getReportModel().getRowCount());
                for (int i = 0; i < rows.size(); i++) {
                    host.print("[row] " + list.getKey() + " " + i + " " + line(rows.get(i), true));
                }
                all.addAll(rows);
            }
            return all;
        }
        DynamicObjectCollection rows = view.rows() == null ? new DynamicObjectCollection(null) : view.rows();
        for (int i = 0; i < rows.size(); i++) {
            host.print("[row] " + i + " " + line(rows.get(i), true));
        }
        return rows;
    }

    /** A list's export: its rows as whole objects, after its plug-ins' afterQueryOfExport; prints them with their entry rows. */
    public DynamicObject[] export() {
        ListView view = (ListView) request();
        view.refresh();
        DynamicObject[] values = new DynamicObject[view.rows().size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = host.store().copyOf(view.getBillFormId(), view.rows().get(i).getPkValue());
        }
        AfterQueryOfExportEvent e = new AfterQueryOfExportEvent(view, values);
        for (AbstractFormPlugin p : new ArrayList<>(view.plugins())) {
            ((AbstractListPlugin) p).afterQueryOfExport(e);
        }
        for (int i = 0; i < values.length; i++) {
            host.print("[export] " + i + " " + line(values[i], true));
            for (IDataEntityProperty p : values[i].getDataEntityType().getProperties()) {
                if ("entry".equals(((DynamicProperty) p).kind())) {
                    DynamicObjectCollection rows = values[i].getDynamicObjectCollection(p.getName());
                    for (int r = 0; r < rows.size(); r++) {
                        host.print("[export] " + i + " " + p.getName() + "[" + r + "] " + line(rows.get(r), false));
                    }
                }
            }
        }
        return values;
    }

    /** Selects list or report rows by their index in the last "rows"; the last one gets the focus. */
    public FormView select(int... rows) {
        FormView view = request();
        if (view instanceof ReportView) {
            return selectIn(LIST_OF_REPORT, rows);
        }
        BillList list = view.getControl(LIST);
        list.getSelectedRows().clear();
        for (int row : rows) {
            Object pk = view.rows().get(row).getPkValue();
            list.getSelectedRows().add(new ListSelectedRow(view.rows().get(row), row));
            list.setFocusRowPkId(pk);
        }
        list.selectRows(rows, rows.length == 0 ? -1 : rows[rows.length - 1]);
        return view;
    }

    /** Selects rows of one list of a report ("select LIST ROW..."); the list's listeners are told. */
    public FormView select(String listKey, int... rows) {
        request();
        return selectIn(listKey, rows);
    }

    private FormView selectIn(String listKey, int... rows) {
        FormView view = form();
        ReportList list = view.getControl(listKey);
        List<Integer> before = new ArrayList<>();
        Arrays.stream(list.getSelectRows()).forEach(before::add);
        list.selectRows(rows, rows.length == 0 ? -1 : rows[rows.length - 1]);
        SelectRowsEvent e = new SelectRowsEvent(list, Arrays.stream(rows).boxed().collect(Collectors.toList()), before);
        new ArrayList<>(list.selectRowsListeners()).forEach(l -> l.selectRowsChange(e));
        return view;
    }

    /** Clicks a hyperlink cell of one list of a report ("link LIST FIELD ROW"). */
    public FormView link(String listKey, String field, int row) {
        request();
        return linkIn(listKey, field, row);
    }

    private FormView linkIn(String listKey, String field, int row) {
        FormView view = form();
        ReportList list = view.getControl(listKey);
        list.setFocus(field, row);
        view.getModel().setEntryCurrentRowIndex(list.getKey(), row);
        HyperLinkClickEvent e = new HyperLinkClickEvent(list, field, row);
        for (HyperLinkClickListener l : new ArrayList<>(list.hyperClickListeners())) {
            l.hyperLinkClick(e);
        }
        return view;
    }

    /** Clicks a hyperlink cell: of a report row, of an entry row of a form, or of a list row (which opens its bill unless a plug-in cancels). */
    public FormView link(String field, int row) {
        FormView view = request();
        if (!"list".equals(view.meta().kind) && !"report".equals(view.meta().kind)) {
            String entry = ((FormDataModel) view.getModel()).entryOf(field);
            if (entry == null) {
                throw new IllegalArgumentException("form " + view.meta().id + " has no entry field " + field);
            }
            EntryGrid grid = view.getControl(entry);
            grid.setFocus(field, row);
            HyperLinkClickEvent e = new HyperLinkClickEvent(grid, field, row);
            for (HyperLinkClickListener l : new ArrayList<>(grid.hyperClickListeners())) {
                l.hyperLinkClick(e);
            }
            return view;
        }
        if (view instanceof ReportView) {
            return linkIn(LIST_OF_REPORT, field, row);
        }
        BillList list = view.getControl(LIST);
        Object pk = view.rows().get(row).getPkValue();
        list.setFocusRowPkId(pk);
        list.setFocus(field, row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list, field, row));
        for (AbstractFormPlugin p : new ArrayList<>(view.plugins())) {
            ((AbstractListPlugin) p).billListHyperLinkClick(args);
        }
        if (!args.isCancel()) {
            ((ListView) view).showBill(pk);
        }
        return view;
    }

    /** Answers the open confirm box; an OK/Cancel box's OK reaches the callbacks as the platform sends it, Yes. */
    public FormView answer(String result) {
        host.nextRequest();
        host.answer(MessageBoxResult.valueOf("ok".equalsIgnoreCase(result) ? "Yes"
                : result.substring(0, 1).toUpperCase() + result.substring(1).toLowerCase()));
        return form();
    }

    /** A report's search (null when a plug-in refuses it) or a list's filter search; prints the rows. */
    public DynamicObjectCollection search() {
        FormView view = request();
        if (view instanceof ListView) {
            ((ListView) view).search();
        } else if (((ReportView) view).search() == null) {
            return null;
        }
        return printRows(view);
    }

    /** Clicks a node of a report's account tree; a report searched already shows the node's rows. */
    public DynamicObjectCollection node(String nodeId) {
        ReportView view = (ReportView) request();
        ReportTree tree = view.getControl("reporttreeap");
        tree.clickNode(nodeId);
        if (view.rows() == null) {
            return null;
        }
        view.getReportList().submitTask(view.getQueryParam(), tree.focusedObject());
        return printRows(view);
    }

    /**
     * Prints the open form with a print template, as the platform's print does: a template of print
     * plug-ins runs in the print service (BosPrintServiceHelper) over the form's page and objects (the
     * ids given, else a bill's own, else a list's selected rows; the ext params a plug-in left in the
     * page cache); one of print service plug-ins (the old engine) runs through their proxy over the page.
     * Gives the rows printed: DataRowSets, or the old engine's DynamicObjects.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> print(String templateId, Object... pkIds) {
        FormView view = form();
        PrintMetadata template = PrintMetadata.of(templateId);
        if (template == null) {
            throw new IllegalArgumentException("no print template " + templateId);
        }
        if (MetadataDao.readMeta(templateId, MetaCategory.Form) != null) {
            List<Map<String, Object>> plugins = new ArrayList<>();
            template.getRootAp().getPlugins().forEach(p -> plugins.add(Collections.singletonMap("className", p.getClassName())));
            return (List<T>) new PrintServicePluginProxy(plugins).print(view.getPageId(), template.getMainDataSource(),
                    new FieldScanner(template).scanCustomFields());
        }
        PrintTask task = new PrintTask();
        task.setPageId(view.getPageId());
        task.setFormId(view.getFormShowParameter().getFormId());
        task.setTplId(templateId);
        List<Object> pks = new ArrayList<>(Arrays.asList(pkIds));
        Object pk = view.getModel() == null ? null : view.getModel().getDataEntity().getPkValue();
        if (pks.isEmpty() && view instanceof ListView) {
            ((ListView) view).getSelectedRows().forEach(r -> pks.add(r.getPrimaryKeyValue()));
        } else if (pks.isEmpty() && pk != null && !Long.valueOf(0L).equals(pk)) {
            pks.add(pk);
        }
        task.setPkIds(pks);
        // the print job's ext params (e.g. print all) are those a plug-in left for it in the page cache, read once
        String ext = view.getPageCache().get("extParam");
        view.getPageCache().remove("extParam");
        return (List<T>) BosPrintServiceHelper.print(task, ext == null ? null : JSON.parseObject(ext), null);
    }

    /** Prints the model: head fields, then entry rows; a list's filter columns; the controls' state and labels. */
    public void show() {
        DynamicObject data = form().getModel().getDataEntity();
        for (IDataEntityProperty ip : data.getDataEntityType().getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if ("entry".equals(p.kind())) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    host.print("[show] " + p.getName() + "[" + i + "] " + line(rows.get(i), false));
                    for (IDataEntityProperty sp : p.itemType().getProperties()) {
                        // a sub-entry's rows under the row
                        DynamicObjectCollection sub = "entry".equals(((DynamicProperty) sp).kind())
                                ? rows.get(i).getDynamicObjectCollection(sp.getName()) : new DynamicObjectCollection(null);
                        for (int j = 0; j < sub.size(); j++) {
                            host.print("[show] " + p.getName() + "[" + i + "]." + sp.getName() + "[" + j + "] " + line(sub.get(j), false));
                        }
                    }
                }
                footer(p);
            } else if (!"id".equals(p.getName()) || !Values.eq(data.getPkValue(), 0L)) {
                host.print("[show] " + p.getName() + " = " + text(data.get(p.getName())));
            }
        }
        for (FilterColumn f : form().filterColumns()) {
            CommonFilterColumn c = (CommonFilterColumn) f;
            List<String> items = new ArrayList<>();
            c.getComboItems().forEach(i -> items.add(i.getCaption() + " (" + i.getValue() + ")"));
            String values = c.getDefaultValues().isEmpty() ? null : c.getDefaultValues().stream().map(String::valueOf).collect(Collectors.joining(","));
            host.print("[show] filter " + c.getFieldName() + ": " + String.join(", ", items) + "; default " + values
                    + (c.getCompareType() == null ? "" : " compare " + c.getCompareType()));
        }
        Set<String> keys = new LinkedHashSet<>(form().visibleState().keySet());
        keys.addAll(form().enableState().keySet());
        for (String key : keys) {
            Boolean visible = form().visibleState().get(key);
            Boolean enable = form().enableState().get(key);
            host.print("[show] control " + key + ":" + (visible == null ? "" : " visible=" + visible)
                    + (enable == null ? "" : " enable=" + enable));
        }
        form().controls().forEach((key, c) -> {
            if (c instanceof Label && ((Label) c).getText() != null) {
                host.print("[show] label " + key + " = " + ((Label) c).getText());
            }
            if (c instanceof ComboEdit && !((ComboEdit) c).comboItems().isEmpty()) {
                List<String> items = new ArrayList<>();
                ((ComboEdit) c).comboItems().forEach(i -> items.add(i.getCaption() + " (" + i.getValue() + ")"));
                host.print("[show] combo " + key + ": " + String.join(", ", items));
            }
        });
    }

    /** An entry grid's footer: the totals of its amount columns, and the texts a plug-in put there. */
    private void footer(DynamicProperty entry) {
        StringBuilder s = new StringBuilder();
        for (IDataEntityProperty p : entry.itemType().getProperties()) {
            if ("amount".equals(((DynamicProperty) p).kind())) {
                BigDecimal sum = BigDecimal.ZERO;
                for (DynamicObject row : form().getModel().getEntryEntity(entry.getName())) {
                    sum = sum.add(row.getBigDecimal(p.getName()));
                }
                s.append(' ').append(p.getName()).append('=').append(sum.toPlainString());
            }
        }
        Map<String, String> texts = form().meta().entries.containsKey(entry.getName())
                ? ((EntryGrid) form().getControl(entry.getName())).floatBottomData() : null;
        if (texts != null) {
            texts.forEach((k, v) -> s.append(' ').append(k).append('=').append(v));
        }
        if (s.length() > 0) {
            host.print("[show] " + entry.getName() + " footer" + s);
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
