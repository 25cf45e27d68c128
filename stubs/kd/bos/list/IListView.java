// Stand-in for the host platform's list view: the form view of a list, its selection and filter panel.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    /** The entity the list shows (the bill a row opens). */
    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    /** The filter panel's values, by field. */
    ControlFilters getControlFilters();

    /** Queries the list's rows again. */
    void refresh();
}
