// Stand-in for the host platform's data model listener: told before and after a value changes.
package kd.bos.entity.datamodel.events;

public interface IDataModelChangeListener {
    default void beforePropertyChanged(PropertyChangedArgs e) {
    }

    default void propertyChanged(PropertyChangedArgs e) {
    }
}
