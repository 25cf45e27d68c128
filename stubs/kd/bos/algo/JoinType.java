// Stand-in for the host platform's data set join kinds.
package kd.bos.algo;

public enum JoinType {
    INNER("INNER JOIN"), LEFT("LEFT JOIN"), RIGHT("RIGHT JOIN"), FULL("FULL OUTER JOIN");

    private final String sql;

    JoinType(String sql) {
        this.sql = sql;
    }

    /** The SQL join this kind is. */
    public String sql() {
        return sql;
    }
}
