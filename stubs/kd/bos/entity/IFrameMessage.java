// Stand-in for the host platform's message to an embedded page: its type.
package kd.bos.entity;

public class IFrameMessage {
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
