// Stand-in for the host platform's reference (basedata) field editor: its picker's listeners and
// the filters set on it, which the picker applies beside those its listeners set.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7Listeners = new ArrayList<>();
    private final List<QFilter> qFilters = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public List<BeforeF7SelectListener> f7Listeners() {
        return f7Listeners;
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7Listeners.add(listener);
    }

    public void setQFilter(QFilter filter) {
        qFilters.clear();
        qFilters.add(filter);
    }

    public void setQFilters(List<QFilter> filters) {
        qFilters.clear();
        qFilters.addAll(filters);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
