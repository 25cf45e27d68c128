// Stand-in for the host platform's attachment to bind: the panel key, the file's path and size.
package kd.bos.servicehelper;

public class AttDto {
    private String attKey;
    private String path;
    private long size;

    public String getAttKey() {
        return attKey;
    }

    public void setAttKey(String attKey) {
        this.attKey = attKey;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
