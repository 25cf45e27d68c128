// Stand-in for the host platform's database access: the SQL runs as written on the stand-in's
// in-memory H2 database (standin.Sql), made from metadata/tables.sql and the data file's "@sql".
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;
import standin.Sql;

public final class DB {
    private DB() {
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Sql.execute(sql, params);
        return true;
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return Sql.executeBatch(sql, params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return Sql.query(sql);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return Sql.query(sql, params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return Sql.query(sql.getSQL(), sql.getParams());
    }
}
