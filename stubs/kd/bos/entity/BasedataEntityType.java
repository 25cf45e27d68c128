// Stand-in for the host platform's basedata entity type (the type of a basedata form's objects,
// and of stored entities that have no metadata file).
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;

    public BasedataEntityType(String name) {
        super(name);
    }

    /** The stand-in's basedata are named by their "name" property. */
    public String getNameProperty() {
        return "name";
    }

    /** The stand-in's basedata are numbered by their "number" property. */
    public String getNumberProperty() {
        return "number";
    }
}
