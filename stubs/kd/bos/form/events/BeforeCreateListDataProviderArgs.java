// Stand-in for the host platform's event before a list builds its data provider (its source is the
// list control); a plug-in may hand its own.
package kd.bos.form.events;

import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs {
    private final Object source;
    private ListDataProvider listDataProvider;

    public BeforeCreateListDataProviderArgs() {
        this(null);
    }

    public BeforeCreateListDataProviderArgs(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    public ListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(ListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}
