// Stands in for the io.toro.gloop runtime library, which no registry serves: only what this project calls.
package io.toro.gloop.cursor.jdbc;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopModel;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** An input cursor over a result set: one record a row. */
public class ResultSetGloopCursor implements GloopCursor {

    private final PreparedStatement ps;
    private final ResultSet resultSet;
    private final boolean updateable;
    private final String recordName;
    private final List<String> fields = new ArrayList<>();
    private GloopModel current;
    // The current row's values as read, to see what the caller changed
    private Map<String, Object> read;
    private boolean closed;

    public ResultSetGloopCursor(PreparedStatement ps, GloopModel template, boolean updateable,
                                GloopExecutionContext context) throws SQLException {
        this(ps, template, ps.executeQuery(), updateable, context);
    }

    public ResultSetGloopCursor(PreparedStatement ps, GloopModel template, ResultSet resultSet, boolean updateable,
                                GloopExecutionContext context) throws SQLException {
        this.ps = ps;
        this.resultSet = resultSet;
        this.updateable = updateable;
        // A record has the template's fields or, without a template, the columns under their labels.
        if (template != null && template.getValue() != null) {
            recordName = template.getName();
            fields.addAll(template.getValue().keySet());
        }
        else {
            recordName = "record";
            final ResultSetMetaData metaData = resultSet.getMetaData();
            for (int column = 1; column <= metaData.getColumnCount(); column++)
                fields.add(metaData.getColumnLabel(column));
        }
        if (context != null)
            context.addCloseable(this);
    }

    @Override
    public boolean nextRecord() throws SQLException {
        writeChanges();
        current = null;
        if (!resultSet.next())
            return false;
        current = new GloopModel(recordName);
        for (String field : fields)
            current.set(field, resultSet.getObject(field));
        read = new HashMap<>(current.getValue());
        return true;
    }

    private void writeChanges() throws SQLException {
        if (!updateable || current == null)
            return;
        boolean changed = false;
        for (String field : fields) {
            if (!Objects.equals(current.get(field), read.get(field))) {
                resultSet.updateObject(field, current.get(field));
                changed = true;
            }
        }
        if (changed)
            resultSet.updateRow();
    }

    /** The current record, still readable after the cursor is closed. */
    @Override
    public Object getValue() {
        return current;
    }

    @Override
    public void close() throws IOException {
        if (closed)
            return;
        closed = true;
        try {
            writeChanges();
            resultSet.close();
            ps.close();
        }
        catch (SQLException e) {
            throw new IOException(e);
        }
    }
}
