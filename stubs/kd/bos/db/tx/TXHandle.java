// Stand-in for the host platform's transaction handle (see TX): marked for rollback, it undoes on
// close what the statements of its transaction (or savepoint) did to the stand-in database.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import standin.Sql;

public class TXHandle implements AutoCloseable {
    private final TXHandle joined;
    private final Connection connection;
    private final Savepoint savepoint;
    private boolean rollback;

    /** A handle inside an outer one (or none): it joins the outer one, or opens a savepoint in it. */
    TXHandle(TXHandle outer, boolean join) {
        this.joined = join ? outer : null;
        try {
            if (join) {
                connection = null;
                savepoint = null;
            } else {
                connection = Sql.db();
                if (outer == null) {
                    connection.setAutoCommit(false);
                }
                savepoint = outer == null ? null : connection.setSavepoint();
                TX.OPEN.push(this);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    boolean isOn(Connection c) {
        return connection == c;
    }

    public void markRollback() {
        if (joined != null) {
            joined.markRollback();
        }
        rollback = true;
    }

    @Override
    public void close() {
        if (connection == null) {
            return;
        }
        TX.OPEN.remove(this);
        try {
            if (savepoint != null) {
                if (rollback) {
                    connection.rollback(savepoint);
                } else {
                    connection.releaseSavepoint(savepoint);
                }
            } else {
                if (rollback) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
