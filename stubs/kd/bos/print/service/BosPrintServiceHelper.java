// Stand-in for the host platform's (new engine) print service. doPrint runs each task's template
// (kd.bos.metadata.form.PrintMetadata) with its print plug-ins, the way the engine calls them:
//  1. the main data source, when the template names one: beforeLoadData, its objects (the task's
//     pk ids, of the form's entity, with the template's fields; an entry field gives its rows; a
//     report gives one row, its page),
//     afterLoadData (the plug-ins may change or replace the rows);
//  2. each grid widget: beforeOutputWidget with a BeforeOutputGridEvent (inserted columns and merged
//     cells are printed);
//  3. a page per main row (its "id" is each custom data source's pk id), or one page without a
//     main data source: loadCustomData for each custom data source, then afterOutputWidget for
//     each widget whose value is a field of the page's rows;
//  4. endExport.
// Every row is printed as the user sees it ("[print] DATASOURCE[ROW] field=value ...", an amount with
// its currency sign); the task's result (one file per task) is kept for PrtTaskResultServiceHelper.
// No file is rendered.
package kd.bos.print.service;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.BigIntegerField;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.DateTimeField;
import kd.bos.print.core.data.field.DecimalField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.IntegerField;
import kd.bos.print.core.data.field.LongField;
import kd.bos.print.core.data.field.NullField;
import kd.bos.print.core.data.field.ObjectField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.model.designer.grid.MergeBlock;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.AfterOutputWidgetEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeOutputGridEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.core.plugin.event.EndExportEvent;
import kd.bos.print.core.plugin.event.bo.PWGridCellBo;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import standin.Host;
import standin.Meta;
import standin.Values;

public final class BosPrintServiceHelper {
    private static final AtomicLong TASKS = new AtomicLong();

    private BosPrintServiceHelper() {
    }

    /** Runs the work's tasks; the attachment names the print task and the (first) form printed. */
    public static PrtAttach doPrint(PrintWork work) {
        String taskId = "prttask-" + TASKS.incrementAndGet();
        String formId = work.getTaskList().isEmpty() ? null : work.getTaskList().get(0).getFormId();
        PrtAttach attach = new PrtAttach(taskId, formId);
        PrtTaskResult result = new PrtTaskResult(taskId);
        for (PrintTask task : work.getTaskList()) {
            print(task, work.getExtParam(), attach);
            result.getAttach().add(new PrtTaskResult.Attach(taskId + "-" + (result.getAttach().size() + 1)));
        }
        PrtTaskResultServiceHelper.putPrtResult(result);
        return attach;
    }

    /** Prints one template over a page (and the task's objects); gives the rows printed, in order. */
    public static List<DataRowSet> print(PrintTask task, Map<String, Object> extParam, PrtAttach attach) {
        PrintMetadata template = PrintMetadata.of(task.getTplId());
        if (template == null) {
            throw new IllegalArgumentException("no print template " + task.getTplId());
        }
        List<AbstractPrintPlugin> plugins = new ArrayList<>();
        for (Plugin p : template.getRootAp().getPlugins()) {
            try {
                AbstractPrintPlugin plugin = (AbstractPrintPlugin) Class.forName(p.getClassName()).getDeclaredConstructor().newInstance();
                plugin.setExtParam(extParam == null ? new HashMap<>() : new HashMap<>(extParam));
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("print plug-in " + p.getClassName() + " cannot be made", e);
            }
        }
        List<DataRowSet> printed = new ArrayList<>();
        String main = template.getMainDataSource();
        List<DataRowSet> mainRows = new ArrayList<>();
        if (main != null) {
            MainDataSource ds = new MainDataSource(main, task.getPageId());
            ds.setFormId(task.getFormId());
            ds.setQueryField(template.getQueryFields(main));
            for (String field : ds.getQueryField()) {
                if (template.hasQueryFields(field)) {
                    PrtDataSource child = new PrtDataSource(field, task.getPageId());
                    child.setFormId(task.getFormId());
                    child.setQueryField(template.getQueryFields(field));
                    ds.getChildrenDs().add(child);
                }
            }
            BeforeLoadDataEvent before = new BeforeLoadDataEvent(ds);
            plugins.forEach(p -> p.beforeLoadData(before));
            AfterLoadDataEvent after = new AfterLoadDataEvent(ds, load(ds, task.getPkIds()));
            plugins.forEach(p -> p.afterLoadData(after));
            if (after.getDataRowSets() != null) {
                mainRows = after.getDataRowSets();
            }
        }
        for (Map.Entry<String, int[]> grid : template.getGrids().entrySet()) {
            BeforeOutputGridEvent e = new BeforeOutputGridEvent(grid.getKey(), grid.getValue()[0], grid.getValue()[1]);
            plugins.forEach(p -> p.beforeOutputWidget(e));
            for (Map.Entry<Integer, List<PWGridCellBo>> col : e.getInsertedColumns().entrySet()) {
                StringBuilder s = new StringBuilder();
                for (PWGridCellBo cell : col.getValue()) {
                    s.append(" | ").append(cell.getField() != null ? cell.getDataSource() + "." + cell.getField()
                            : Values.text(cell.getCellValue()));
                }
                int width = col.getValue().isEmpty() ? 0 : col.getValue().get(0).getWidth();
                Host.get().print("[print] " + grid.getKey() + " column " + col.getKey() + " width " + width + s);
            }
            for (MergeBlock merge : e.getMerges()) {
                Host.get().print("[print] " + grid.getKey() + " merge " + merge);
            }
        }
        int pages = main == null ? 1 : mainRows.size();
        for (int page = 0; page < pages; page++) {
            Map<String, List<DataRowSet>> pageRows = new LinkedHashMap<>();
            if (main != null) {
                DataRowSet row = mainRows.get(page);
                pageRows.put(main, Collections.singletonList(row));
                show(main + "[" + page + "]", row);
                printed.add(row);
            }
            for (String name : template.getDataSources()) {
                CustomDataSource ds = new CustomDataSource(name, task.getPageId());
                ds.setFormId(task.getFormId());
                ds.setQueryField(template.getQueryFields(name));
                if (main != null && mainRows.get(page).getField("id") != null) {
                    ds.setPkId(mainRows.get(page).getField("id").getValue());
                }
                CustomDataLoadEvent e = new CustomDataLoadEvent(ds);
                plugins.forEach(p -> p.loadCustomData(e));
                for (int i = 0; i < e.getCustomDataRows().size(); i++) {
                    show(name + "[" + i + "]", e.getCustomDataRows().get(i));
                }
                pageRows.put(name, e.getCustomDataRows());
                printed.addAll(e.getCustomDataRows());
            }
            for (Map.Entry<String, String> widget : template.getWidgets().entrySet()) {
                int dot = widget.getValue().indexOf('.');
                List<DataRowSet> rows = pageRows.get(widget.getValue().substring(0, dot));
                Field value = rows == null || rows.isEmpty() ? null : rows.get(0).getField(widget.getValue().substring(dot + 1));
                if (value != null) {
                    AfterOutputWidgetEvent e = new AfterOutputWidgetEvent(widget.getKey(), page, value);
                    plugins.forEach(p -> p.afterOutputWidget(e));
                }
            }
        }
        EndExportEvent end = new EndExportEvent(attach == null ? new PrtAttach(null, task.getFormId()) : attach);
        plugins.forEach(p -> p.endExport(end));
        return printed;
    }

    /** The main data source's rows: the task's objects, in its order, with the template's fields (a report: one). */
    private static List<DataRowSet> load(MainDataSource ds, List<Object> pkIds) {
        List<DataRowSet> rows = new ArrayList<>();
        Meta meta = Meta.of(ds.getFormId());
        if (meta != null && "report".equals(meta.kind)) {
            rows.add(new DataRowSet()); // a report's page: one row of no fields
            return rows;
        }
        if (pkIds == null || pkIds.isEmpty()) {
            return rows;
        }
        String entity = meta == null ? ds.getFormId() : meta.entity;
        Map<Object, DynamicObject> found = new HashMap<>();
        for (DynamicObject o : BusinessDataServiceHelper.load(entity, "id", new QFilter[] {new QFilter("id", "in", pkIds)})) {
            found.put(Values.id(o.getPkValue()), o);
        }
        for (Object pk : pkIds) {
            DynamicObject o = found.get(Values.id(pk));
            if (o != null) {
                rows.add(row(o, ds.getQueryField(), ds.getChildrenDs()));
            }
        }
        return rows;
    }

    private static DataRowSet row(DynamicObject o, List<String> fields, List<PrtDataSource> children) {
        DataRowSet row = new DataRowSet();
        for (String f : fields) {
            PrtDataSource child = children.stream().filter(c -> c.getDsName().equals(f)).findFirst().orElse(null);
            if (child != null) {
                List<DataRowSet> entries = new ArrayList<>();
                Object rows = o.get(f);
                if (rows instanceof DynamicObjectCollection) {
                    for (DynamicObject e : (DynamicObjectCollection) rows) {
                        entries.add(row(e, child.getQueryField(), new ArrayList<>()));
                    }
                }
                row.put(f, new CollectionField(entries));
            } else {
                row.put(f, field(o.get(f)));
            }
        }
        return row;
    }

    /** A value as the print field of its type. */
    private static Field field(Object v) {
        if (v == null) {
            return new NullField();
        } else if (v instanceof String) {
            return new TextField((String) v);
        } else if (v instanceof Long) {
            return new LongField((Long) v);
        } else if (v instanceof Integer) {
            return new IntegerField((Integer) v);
        } else if (v instanceof BigInteger) {
            return new BigIntegerField((BigInteger) v);
        } else if (v instanceof BigDecimal) {
            return new DecimalField((BigDecimal) v);
        } else if (v instanceof Date) {
            return new DateTimeField((Date) v);
        }
        return new ObjectField(v);
    }

    private static void show(String name, DataRowSet row) {
        StringBuilder s = new StringBuilder();
        List<String> entries = new ArrayList<>();
        row.forEach((k, v) -> {
            if (v instanceof CollectionField) {
                entries.add(k);
            } else {
                String sign = v instanceof DecimalField && ((DecimalField) v).getSymbol() != null ? ((DecimalField) v).getSymbol() : "";
                s.append(' ').append(k).append('=').append(v == null ? "" : sign + Values.text(v.getValue()));
            }
        });
        Host.get().print("[print] " + name + s);
        for (String k : entries) {
            List<DataRowSet> rows = row.getCollectionField(k).getValue();
            for (int i = 0; i < rows.size(); i++) {
                show(name + "." + k + "[" + i + "]", rows.get(i));
            }
        }
    }
}
