// Stand-in for the host platform's join of two data sets: on(...) pairs, select(...), finish().
package kd.bos.algo;

public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);

    /** Fields by name from either side (the left one first), each "field [as alias]". */
    JoinDataSet select(String[] fields);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
