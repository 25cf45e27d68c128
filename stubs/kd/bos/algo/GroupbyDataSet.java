// Stand-in for the host platform's grouping of a data set: aggregates, then finish() gives the rows.
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    GroupbyDataSet sum(String expression, String alias);

    GroupbyDataSet count();

    GroupbyDataSet count(String alias);

    GroupbyDataSet max(String field);

    GroupbyDataSet min(String field);

    DataSet finish();
}
