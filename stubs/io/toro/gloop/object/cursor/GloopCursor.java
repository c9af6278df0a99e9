// Stands in for the io.toro.gloop runtime library, which no registry serves: only what this project calls.
package io.toro.gloop.object.cursor;

import java.io.Closeable;
import java.sql.SQLException;

public interface GloopCursor extends Closeable {

    /** Moves to the next record; false when there is none. */
    boolean nextRecord() throws SQLException;

    /** The current record. */
    Object getValue();
}
