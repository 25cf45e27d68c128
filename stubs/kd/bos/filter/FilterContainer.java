// Stand-in for the host platform's filter panel control of a list or report: its values (the filter
// columns' default values, kept in the view) and its pickers' listeners.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.mvc.form.FormView;

public class FilterContainer extends Control {
    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public List<BeforeFilterF7SelectListener> f7Listeners() {
        return f7Listeners;
    }

    /** The panel's values: the common filter's columns with their default values. */
    public FilterContainerFilterValues getCachedFilterValues() {
        return new FilterContainerFilterValues(((FormView) getView()).filterColumns());
    }
}
