// Stand-in for the host platform's design metadata of a form: its id.
package kd.bos.metadata;

public abstract class AbstractMetadata {
    private final String id;

    protected AbstractMetadata(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
