// Stands in for the io.toro.gloop runtime library, which no registry serves: only what this project calls.
package io.toro.gloop.engine;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class GloopExecutionContext implements AutoCloseable {

    private final Map<String, Object> reuseableVariables = new HashMap<>();
    private final Deque<AutoCloseable> closeables = new ArrayDeque<>();

    public Map<String, Object> getReuseableVariables() {
        return reuseableVariables;
    }

    public void addCloseable(AutoCloseable closeable) {
        closeables.push(closeable);
    }

    /** Closes all that was added, the last first; every one is closed even when another fails. */
    @Override
    public void close() throws Exception {
        Exception failure = null;
        while (!closeables.isEmpty()) {
            try {
                closeables.pop().close();
            }
            catch (Exception e) {
                if (failure == null)
                    failure = e;
                else
                    failure.addSuppressed(e);
            }
        }
        if (failure != null)
            throw failure;
    }
}
