package io.toro.martini.database;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Holds one pool for each pool in the settings, saved there as pool.NAME.driverClassName,
 * pool.NAME.url, pool.NAME.username and pool.NAME.password.
 */
public class DataSourceManager implements AutoCloseable {

    private final Map<String, JdbcDataSource> pools = new HashMap<>();

    public DataSourceManager(Properties settings) throws SQLException {
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("pool.") && key.endsWith(".url")) {
                final String name = key.substring("pool.".length(), key.length() - ".url".length());
                final String prefix = "pool." + name + ".";
                pools.put(name,
                        new JdbcDataSource(settings.getProperty(prefix + "driverClassName"), settings.getProperty(key),
                                settings.getProperty(prefix + "username"), settings.getProperty(prefix + "password")));
            }
        }
    }

    public <T extends DataSource> T getDataSource(String name, Class<T> type) throws SQLException {
        final DataSource dataSource = pools.get(name);
        // An unknown name fails here, so no caller goes on with a null data source.
        if (dataSource == null)
            throw new SQLException("No connection pool called " + name + " exists");
        return type.cast(dataSource);
    }

    /** Spring calls this when its context closes. */
    @Override
    public void close() {
        pools.values().forEach(JdbcDataSource::close);
    }
}
