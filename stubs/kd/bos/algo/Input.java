// Stand-in for the host platform's source of a data set's rows.
package kd.bos.algo;

public interface Input {
    RowMeta getRowMeta();
}
