// Stand-in for the host platform's data model listener: told when the model takes its entity type,
// makes new data (and after new data the code asked for) and loads a saved object.
package kd.bos.entity.datamodel;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;

public interface IDataModelListener {
    default void getEntityType(GetEntityTypeEventArgs e) {
    }

    default void createNewData(BizDataEventArgs e) {
    }

    default void loadData(LoadDataEventArgs e) {
    }

    default void afterCreateNewData(EventObject e) {
    }
}
