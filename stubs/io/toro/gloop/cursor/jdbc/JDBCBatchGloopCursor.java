// Stands in for the io.toro.gloop runtime library, which no registry serves: only what this project calls.
package io.toro.gloop.cursor.jdbc;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopModel;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/** An output cursor: each record is bound to the statement and sent in batches. */
public class JDBCBatchGloopCursor implements GloopCursor {

    private final Connection connection;
    private final PreparedStatement ps;
    private final GloopModel model;
    private final int batchSize;
    private GloopModel current;
    private int pending;
    private boolean stopped;

    public JDBCBatchGloopCursor(Connection connection, PreparedStatement ps, GloopModel model, int batchSize,
                                GloopExecutionContext context) {
        this.connection = connection;
        this.ps = ps;
        this.model = model;
        this.batchSize = batchSize;
        if (context != null)
            context.addCloseable(this);
    }

    /** Adds the record handed out last to the batch, then hands out a new one for the caller to fill. */
    @Override
    public boolean nextRecord() throws SQLException {
        addCurrent();
        current = model.copy();
        return true;
    }

    @Override
    public Object getValue() {
        return current;
    }

    private void addCurrent() throws SQLException {
        if (current == null)
            return;
        // The record's values go to the ? markers in the order of the model's fields.
        int index = 1;
        for (String field : model.getValue().keySet())
            ps.setObject(index++, current.get(field));
        ps.addBatch();
        current = null;
        // With a batchSize of -1 this never matches, so the batch waits for executeBatch() or close().
        if (++pending == batchSize)
            executeBatch();
    }

    public void executeBatch() throws SQLException {
        addCurrent();
        if (pending > 0)
            ps.executeBatch();
        pending = 0;
    }

    public boolean isStopped() {
        return stopped;
    }

    public PreparedStatement getPs() {
        return ps;
    }

    @Override
    public void close() throws IOException {
        if (stopped)
            return;
        stopped = true;
        try {
            executeBatch();
            ps.close();
            if (connection != null)
                connection.close();
        }
        catch (SQLException e) {
            throw new IOException(e);
        }
    }
}
