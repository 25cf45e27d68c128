// Stand-in for the host platform's helper that makes a list (or picker) show parameter.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {
    private ShowFormHelper() {
    }

    public static ListShowParameter createShowListForm(String formId, boolean multiSelect) {
        return createShowListForm(formId, multiSelect, 0, false);
    }

    public static ListShowParameter createShowListForm(String formId, boolean multiSelect, int f7Style) {
        return createShowListForm(formId, multiSelect, f7Style, false);
    }

    /** A list of formId, opened as a modal picker; f7Style and showApproved only change how it looks. */
    public static ListShowParameter createShowListForm(String formId, boolean multiSelect, int f7Style, boolean showApproved) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("multiselect", multiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
