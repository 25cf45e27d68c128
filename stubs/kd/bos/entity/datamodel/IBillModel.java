// Stand-in for the host platform's bill data model: a form model whose object has a pk.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
    Object getPKValue();
}
