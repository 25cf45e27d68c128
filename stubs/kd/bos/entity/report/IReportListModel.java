// Stand-in for the host platform's report list model: the rows and columns a report list shows.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IReportListModel {
    int getRowCount();

    DynamicObject getRowData(int row);

    /** count rows from start. */
    DynamicObjectCollection getRowData(int start, int count);

    List<AbstractReportColumn> getColumns();
}
