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
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson2.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class Client {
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
            default:
                throw new IllegalArgumentException("command not known: " + w.get(0));
        }
    }

    /** Opens a form; params are KEY=VALUE (a JSON value, else text); pk=ID loads a saved object. */
    public FormView open(String formId, String... params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        for (String param : params) {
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
        String entry = ((kd.bos.entity.datamodel.AbstractFormDataModel) form().getModel()).entryOf(field);
        DynamicProperty p = (DynamicProperty) (entry == null ? form().getModel().getDataEntityType().getProperty(field)
                : form().getModel().getDataEntityType().getProperty(entry).itemType().getProperty(field));
        ListShowParameter list = new ListShowParameter();
        list.setFormId(p.refEntity());
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, row, list);
        for (BeforeF7SelectListener l : edit.f7Listeners()) {
            l.beforeF7Select(e);
        }
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        if (list.getListFilterParameter().getFilter() != null) {
            filters.add(list.getListFilterParameter().getFilter());
        }
        host.print("[f7] " + p.refEntity() + " where " + (filters.isEmpty() ? "(none)" : filters.toString()));
        for (DynamicObject o : host.store().select(p.refEntity(), filters.toArray(new QFilter[0]))) {
            host.print("[f7] " + o.getPkValue() + " " + Values.text(o.get("number")) + " " + Values.text(o.get("name")));
        }
        return filters;
    }

    /** Prints the model: head fields, then entry rows. */
    public void show() {
        DynamicObject data = form().getModel().getDataEntity();
        for (IDataEntityProperty ip : data.getDataEntityType().getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if ("entry".equals(p.kind())) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    host.print("[show] " + p.getName() + "[" + i + "] " + line(rows.get(i)));
                }
            } else {
                host.print("[show] " + p.getName() + " = " + text(data.get(p.getName())));
            }
        }
    }

    private static String line(DynamicObject row) {
        StringBuilder s = new StringBuilder();
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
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
