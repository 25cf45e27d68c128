// Stand-in for the host platform's list column of a decimal field: its summary kind (0 none, 1 sum).
package kd.bos.list;

public class DecimalListColumn extends ListColumn {
    private int summary = 1;

    public DecimalListColumn(String listFieldKey) {
        super(listFieldKey);
    }

    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }
}
