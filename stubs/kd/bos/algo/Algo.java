// Stand-in for the host platform's data set engine: a data set made of in-memory rows (standin.RowSet).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.input.CollectionInput;
import standin.RowSet;

public final class Algo {
    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    /** The rows of the inputs, one after another; the first input's fields. */
    public DataSet createDataSet(Input... inputs) {
        List<Object[]> rows = new ArrayList<>();
        for (Input input : inputs) {
            rows.addAll(((CollectionInput) input).getRows());
        }
        return new RowSet(inputs[0].getRowMeta(), rows);
    }
}
