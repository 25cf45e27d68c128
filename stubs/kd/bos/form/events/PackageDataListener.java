// Stand-in for the host platform's listener of a grid packing a cell's value for the client.
package kd.bos.form.events;

import kd.bos.entity.datamodel.events.PackageDataEvent;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
