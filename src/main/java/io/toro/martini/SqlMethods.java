package io.toro.martini;

import groovy.lang.Closure;
import groovy.sql.Sql;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopObjectParameter;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.gloop.cursor.jdbc.JDBCBatchGloopCursor;
import io.toro.gloop.cursor.jdbc.ResultSetGloopCursor;
import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.exception.GloopException;
import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.martini.database.DataSourceManager;
import io.toro.martini.database.JdbcDataSource;
import io.toro.martini.ipackage.GloopFeature;
import io.toro.martini.transaction.TransactionFacade;
import io.toro.martini.transaction.Transactions;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.NamedThreadLocal;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.PreparedStatementCreatorFactory;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterUtils;
import org.springframework.jdbc.core.namedparam.ParsedSql;

/**
 * SQL methods to be used in a Gloop script written inside Martini
 */
public final class SqlMethods {

    /**
     * This is the model definition for the connectionParameters argument. It must be a
     * compile-time constant because it is used as an annotation value.
     */
    private static final String gloopSqlConnectionParametersModel = "connectionParameters:JDBC Connection Parameters{\n" +
                    "driverClassName::JDBC Driver Class Name\n" +
                    "connectionUrl::JDBC Connection URL\n" +
                    "username::Database username\n" +
                    "password::Database password\n" +
                    "}";

    /**
     * The transaction from startTransaction is held per thread, so commitTransaction() and
     * rollbackTransaction() only see one started earlier on the same thread. A new thread starts
     * with no transaction.
     */
    private static final ThreadLocal<TransactionFacade> CURRENT_TX = new NamedThreadLocal<>(SqlMethods.class.getName());

    /**
     * This is static so the static Gloop methods can reach it. It is null until Spring builds an
     * instance through the autowired constructor.
     */
    private static DataSourceManager MANAGER;

    @Autowired
    SqlMethods(DataSourceManager manager) {
        // Each constructed instance overwrites the shared static manager.
        MANAGER = manager;
    }
    
    /**
     * Construct an {@link Sql} instance using a pre-defined database connection in Martini.
     * It is the caller's responsibility to close the Sql object after use.
     * <p>
     * Example usage:
     *
     * <pre class="groovyTestCase">
     * def sql = 'my-connection-pool'.sql()
     * println 'Your existing projects:'
     * sql.eachRow('select * from PROJECT') { row ->
     *     println "${row.name.padRight(10)} ($row.url)"
     * }
     * sql.close()
     * </pre>
     *
     * @param poolName the name of the JDBC connection pool saved in Martini
     * @return the SQL object, closeable by yourself
     */
    @GloopParameter("the SQL object")
    @GloopComment(
            "<p>\n" +
            "Construct an {@link Sql} instance using a pre-defined database connection in Martini.\n" +
            "It is the caller's responsibility to close the {@code Sql} object after use.\n" +
            "</p>\n" +
            "<p>\n" +
            "Example usage:\n" +
            "<pre>\n" +
            "def sql = 'my-connection-pool'.sql()\n" +
            "println 'Your existing projects:'\n" +
            "sql.eachRow('select * from PROJECT') { row ->\n" +
            "    println \"${row.name.padRight(10)} ($row.url)\"\n" +
            "}\n" +
            "sql.close()\n" +
            "</pre>\n" +
            "</p>")
    public static Sql sql(@GloopParameter(name = "poolName", value = "the name of the JDBC connection pool saved in Martini",
                                          allowNull = false) String poolName)
            throws SQLException {

        final DataSource dataSource = MANAGER.getDataSource(poolName, JdbcDataSource.class);
        // A Groovy Sql built from a Connection closes that connection when it is closed. This is
        // how the pooled connection is released.
        return new Sql(dataSource.getConnection());
    }

    /**
     * Invoke the provided {@code closure}, which will be supplied with a {@link Sql} instance
     * from the specified Martini database connection. The Sql instance will be automatically
     * closed after the {@code closure}'s execution.
     * <p>
     * Example usage:
     *
     * <pre class="groovyTestCase">
     * 'my-connection-pool'.sql { sql ->
     *     println 'Your existing projects:'
     *     sql.eachRow('select * from PROJECT') { row ->
     *         println "${row.name.padRight(10)} ($row.url)"
     *     }
     * }
     * </pre>
     *
     * @param poolName the name of the JDBC connection pool saved in Martini
     * @param c the closure that will be supplied with a groovy.sql.Sql instance that can be used for querying.
     */
    @GloopParameter("whatever object the closure returns")
    @GloopComment(
            "<p>\n" +
            "Invoke the provided closure,\n" +
            "which will be supplied with a {@link Sql} instance from the specified Martini database connection.\n" +
            "The {@link Sql} instance will be automatically closed after the closure's execution.\n" +
            "</p>\n" +
            "<p>\n" +
            "Example usage:\n" +
            "<pre>\n" +
            "'my-connection-pool'.sql() { sql ->\n" +
            "    println 'Your existing projects:'\n" +
            "    sql.eachRow('select * from PROJECT') { row ->\n" +
            "        println \"${row.name.padRight(10)} ($row.url)\"\n" +
            "    }\n" +
            "}\n" +
            "</pre>\n" +
            "</p>")
    public static Object sql(@GloopParameter(name = "poolName", value = "the name of the JDBC connection pool saved in Martini",
                                             allowNull = false) String poolName,
                             @GloopParameter(name = "c", allowNull = false) Closure c)
            throws SQLException {

        // sql stays null if sql(poolName) fails before a connection exists, so finally has nothing
        // to close and the original exception propagates. If the closure throws, the connection is
        // still closed before the exception leaves.
        Sql sql = null;
        try {
            sql = sql(poolName);
            return c.call(sql);
        }
        finally {
            if (sql != null)
                sql.close();
        }
    }

    @GloopComment("Commit the current JTA transaction.")
    public static void commitTransaction() {

        // Without a transaction started on this thread, this fails instead of silently committing
        // nothing. The transaction is forgotten as it ends, so a second commit fails the same way.
        final TransactionFacade tx = CURRENT_TX.get();
        if (tx == null)
            throw new IllegalStateException("No transaction found in the current thread");
        CURRENT_TX.remove();
        tx.commit();
    }

    @GloopComment("Commit changes in the provided connection.")
    public static void commitTransaction(
            @GloopParameter(name = "connection", value = "the affected connection", allowNull = false)
            Connection connection)
        throws SQLException {

        connection.commit();
    }

    @GloopComment("Perform a roll back of the current JTA transaction.")
    public static void rollbackTransaction() {

        // Same rule as the commit: a rollback needs a transaction started on this thread.
        final TransactionFacade tx = CURRENT_TX.get();
        if (tx == null)
            throw new IllegalStateException("No transaction found in the current thread");
        CURRENT_TX.remove();
        tx.rollback();
    }

    @GloopComment("Roll back changes in the provided connection.")
    public static void rollbackTransaction(
            @GloopParameter(name = "connection", value = "the affected connection", allowNull = false)
            Connection connection)
        throws SQLException {

        connection.rollback();
    }

    @GloopComment("Close the provided connection.")
    public static void closeConnection(
            @GloopParameter(name = "connection", value = "the affected connection", allowNull = false) 
            Connection connection)
        throws SQLException {

        connection.close();
    }

    @GloopComment(
            "Attempt to establish a connection to a data source using information\n" +
            "from the provided Martini database connection.")
    @GloopParameter(name = "databaseConnection", value = "connection to the requested data source")
    public static Connection getDatabaseConnection(
            @GloopParameter(name = "databaseConnectionName", value = "the name of the saved database connection in Martini",
                            allowNull = false) String databaseConnectionName,
            @GloopParameter(name = "context", value = "the Gloop execution context (automatically mapped by Gloop)")
                    GloopExecutionContext context)
        throws SQLException {

        // 1) Reuse any existing connection with the same {databaseConnectionName}.

        if (context != null) {
            // The reuse key is the pool name plus "JDBCConnection", so pool "orders" is stored as
            // "ordersJDBCConnection". Every call in one execution context that names the same pool
            // gets the same connection, so statements from executeSql and the cursor methods share
            // its uncommitted work.
            final Connection connection =
                    (Connection) context.getReuseableVariables().get(databaseConnectionName + "JDBCConnection");
            if (connection != null && !connection.isClosed())
                return connection;
        }

        // 2) Connection not yet existing. Find the DataSource using its name and get a connection object from it
        final Connection connection = MANAGER.getDataSource(databaseConnectionName, JdbcDataSource.class).getConnection();
        // This turns a null from the data source into an error that names the pool.
        if (connection == null)
            throw new SQLException("No connection pool called "+ databaseConnectionName +" exists");

        if (context != null) {
            // Registering the connection with the context means it is closed when the context
            // closes. Once closeConnection() closes it, a later lookup with the same name opens a
            // new one in its place. Without a context the connection is neither reused nor closed
            // automatically, and the caller owns it.
            context.addCloseable(connection);
            context.getReuseableVariables().put(databaseConnectionName + "JDBCConnection", connection);
        }
        return connection;
    }

    @GloopComment("Attempt to establish a connection to a data source using the provided connection details.")
    @GloopParameter(name = "databaseConnection", value = "connection to the requested data source")
    public static Connection getDatabaseConnection(
            @GloopParameter(name = "connectionParameters", value = "the connection details of the data source to connect to",
                            allowNull = false)
            @GloopObjectParameter(gloopSqlConnectionParametersModel)
            GloopModel connectionParameters,
            @GloopParameter(name = "autoCommit",
                            value = "flag for setting the to-be-created connection on auto-commit mode",
                            defaultValue = "true")
            boolean autoCommit,
            @GloopParameter(name = "context", value = "the Gloop execution context (automatically mapped by Gloop)")
            GloopExecutionContext context)
            throws ClassNotFoundException, SQLException {

        // Loading the driver class registers it with DriverManager. An unknown class name fails
        // here with ClassNotFoundException before any connection attempt.
        Class.forName((String) connectionParameters.get("driverClassName"));
        final Connection connection = DriverManager.getConnection((String) connectionParameters.get("connectionUrl"),
                (String) connectionParameters.get("username"),
                (String) connectionParameters.get("password"));
        // With autoCommit false, the caller must finish work through commitTransaction(connection)
        // or rollbackTransaction(connection).
        connection.setAutoCommit(autoCommit);

        // This connection is not stored for reuse, so every call opens a new one. Only a context
        // closes it automatically.
        if (context != null)
            context.addCloseable(connection);

        return connection;
    }

    @GloopComment("Get a cursor for reading the results of a SQL statement executed against the specified data source.")
    @GloopParameter(name = "selectCursor", value = "an input cursor where results can be read from")
    public static GloopCursor getCursorForSelectStatement(
            @GloopParameter(name = "databaseConnectionName", value = "the name of the saved database connection in Martini\n" +
                                                                     "       that will be receive the statement",
                                    allowNull = false)
            String databaseConnectionName,
            @GloopParameter(name = "sqlStatement", value = "the SQL statement to execute; supports query parameters",
                                    allowNull = false)
            String sqlStatement,
            @GloopParameter(name = "sqlParameters", value = "the SQL statement query parameters")
            GloopModel sqlParameters,
            @GloopParameter(name = "modelReferenceName",
                            value = "the namespace of the model to use as reference for the entries in the cursor;")
            String modelReferenceName,
            @GloopParameter(name = "modelTemplate",
                            value = "the model to use as reference for the entries in the cursor\n" +
                                    "       if {@code modelReferenceName} is unspecified")
            GloopModel modelTemplate,
            @GloopParameter(name = "updateable", value = "whether or not the cursor's result set is updatable",
                            defaultValue = "false")
            boolean updateable,
            @GloopParameter(name = "context", value = "the Gloop execution context (automatically mapped by Gloop)")
            GloopExecutionContext context)
            throws GloopException, SQLException {

        // 1) determine the model reference template, if necessary
        //    (the model named {modelReferenceName} is resolved through the package's GloopResolver)
        if (modelReferenceName != null) {
            // A resolved model replaces any modelTemplate passed in, so modelReferenceName takes
            // precedence.
            final GloopResolver resolver = PackageMethods.getPackage().getFeature(GloopFeature.class).getGloopResolver();
            modelTemplate = resolver.resolveModel(modelReferenceName);
        }

        // 2) get the database connection
        Connection databaseConnection = getDatabaseConnection(databaseConnectionName, context);

        // 3) construct the statement
        ParsedSql parsedSql = NamedParameterUtils.parseSqlStatement(sqlStatement);
        // With no sqlParameters the source is empty, so any :name placeholder in the statement has
        // no value when the value array is built.
        MapSqlParameterSource parameterSource = new MapSqlParameterSource();
        if (sqlParameters != null)
            parameterSource = new MapSqlParameterSource((Map<String, ?>) sqlParameters.getValue(Map.class));

        // Named placeholders become positional ones, and a collection value expands to one marker
        // per element. For example, "where id in (:ids)" with ids [1, 2, 3] becomes "where id in
        // (?, ?, ?)". buildValueArray then lists the values in that marker order.
        String sqlToUse = NamedParameterUtils.substituteNamedParameters(parsedSql, parameterSource);
        Object[] params = NamedParameterUtils.buildValueArray(parsedSql, parameterSource, null);
        List<SqlParameter> declaredParameters = NamedParameterUtils.buildSqlParameterList(parsedSql, parameterSource);
        PreparedStatementCreatorFactory pscf = new PreparedStatementCreatorFactory(sqlToUse, declaredParameters);
        // Updatability must be set on the factory before the statement is created, because the
        // result set concurrency is fixed when the statement is prepared.
        pscf.setUpdatableResults(updateable);

        PreparedStatementCreator preparedStatementCreator = pscf.newPreparedStatementCreator(params);
        // The statement is not closed here. The returned cursor owns it, and the connection stays
        // shared through the context.
        PreparedStatement ps = preparedStatementCreator.createPreparedStatement(databaseConnection);
        return new ResultSetGloopCursor(ps, modelTemplate, updateable, context);
    }

    @GloopComment("Get a cursor for writing to the specified data source.")
    @GloopParameter(name = "insertUpdateCursor", value = "an output cursor where records can be written to")
    public static GloopCursor getCursorForInsertUpdateStatement(
            @GloopParameter(name = "databaseConnectionName", value = "the name of the saved database connection in Martini\n" +
                                                                     "       that will be receive the statement",
                                    allowNull = false)
            String databaseConnectionName,
            @GloopParameter(name = "sqlStatement", value = "the SQL statement to execute",
                                    allowNull = false)
            String sqlStatement,
            @GloopParameter(name = "model", value = "the model to use as reference for the entries to be written to the cursor")
            GloopModel model,
            @GloopParameter(name = "batchSize", value = "batch size before sending the update request to the database",
                            defaultValue = "-1")
            int batchSize,
            @GloopParameter(name = "context", value = "the Gloop execution context (automatically mapped by Gloop)")
            GloopExecutionContext context)
            throws SQLException {

        // 0) get the database connection
        Connection databaseConnection = getDatabaseConnection(databaseConnectionName, context);

        // 1) prepare the statement
        ParsedSql parsedSql = NamedParameterUtils.parseSqlStatement(sqlStatement);
        // The parameter source is always empty, so the statement is only rewritten into positional
        // form. For example, "values (:a, :b)" becomes "values (?, ?)", and no values are bound
        // here.
        MapSqlParameterSource parameterSource = new MapSqlParameterSource(new HashMap<String, Object>());
        String sqlToUse = NamedParameterUtils.substituteNamedParameters(parsedSql, parameterSource);

        PreparedStatement ps = databaseConnection.prepareStatement(sqlToUse, Statement.RETURN_GENERATED_KEYS);
        // This dereferences context, so unlike getDatabaseConnection this method requires a
        // non-null context. The context closes the statement, and the pooled connection stays open
        // for reuse.
        context.addCloseable(ps);

        // 2) set up the cursor for writing
        return new JDBCBatchGloopCursor(null, ps, model, batchSize, context);
    }

    @GloopComment(
            "Get a cursor pointing to the keys generated from a batch insert operation.\n" +
            "Requires the batch insert statement to have been executed with the RETURN_GENERATED_KEYS flag.")
    @GloopParameter(name = "insertedKeysCursor", value = "an input cursor containing generated keys")
    public static GloopCursor getInsertedKeysCursor(
            @GloopParameter(name = "batchCursor", value = "open batch insert cursor", allowNull = false)
            GloopCursor batchCursor,
            @GloopParameter(name = "context", value = "the Gloop execution context (automatically mapped by Gloop)")
            GloopExecutionContext context)
            throws SQLException {

        // Only a batch cursor exposes the PreparedStatement whose generated keys can be read.
        if (!(batchCursor instanceof JDBCBatchGloopCursor))
            throw new SQLException("Given cursor is not of type "+ JDBCBatchGloopCursor.class.getName());

        final JDBCBatchGloopCursor inputCursor = (JDBCBatchGloopCursor) batchCursor;
        // Only an open batch cursor is accepted. Its pending batch is executed first, so the keys
        // of the last records are generated before getGeneratedKeys() is read.
        if (inputCursor.isStopped())
            throw new SQLException("Given cursor is already closed");

        // execute the pending batch so that its generated keys can be read
        inputCursor.executeBatch();

        // use the generated keys from the batch's PreparedStatement, if any
        return new ResultSetGloopCursor(inputCursor.getPs(), null, inputCursor.getPs().getGeneratedKeys(), false, context);
    }

    @GloopComment("Execute a SQL statement against the specified data source.")
    @GloopParameter(name = "updateCount", value = "the row count for SQL Data Manipulation Language (DML) statements;\n" +
                                                  "        0 for SQL statements that return nothing")
    public static int executeSql(
            @GloopParameter(name = "databaseConnectionName", value = "the name of the saved database connection in Martini\n" +
                                                                     "       that will be receive the statement",
                                    allowNull = false)
            String databaseConnectionName,
            @GloopParameter(name = "sqlStatement", value = "the SQL statement to execute", allowNull = false)
            String sqlStatement,
            @GloopParameter(name = "sqlParameters", value = "the SQL statement query parameters")
            GloopModel sqlParameters,
            @GloopParameter(name = "context", value = "the Gloop execution context (automatically mapped by Gloop)")
            GloopExecutionContext context)
            throws SQLException {

        Connection databaseConnection = getDatabaseConnection(databaseConnectionName, context);

        PreparedStatement ps = null;
        ParsedSql parsedSql = NamedParameterUtils.parseSqlStatement(sqlStatement);

        Map<String, ?> parameterMap = new HashMap<>();
        // Parameters are used only when the model holds a value. Otherwise the map is empty, and a
        // statement without placeholders runs unchanged.
        if (sqlParameters != null && sqlParameters.getValue() != null)
            parameterMap = (Map<String, ?>) sqlParameters.getValue(Map.class);

        MapSqlParameterSource parameterSource = new MapSqlParameterSource(parameterMap);
        String sqlToUse = NamedParameterUtils.substituteNamedParameters(parsedSql, parameterSource);
        Object[] params = NamedParameterUtils.buildValueArray(parsedSql, parameterSource, null);
        List<SqlParameter> declaredParameters = NamedParameterUtils.buildSqlParameterList(parsedSql, parameterSource);

        PreparedStatementCreatorFactory pscf = new PreparedStatementCreatorFactory(sqlToUse, declaredParameters);
        PreparedStatementCreator preparedStatementCreator = pscf.newPreparedStatementCreator(params);

        try {
            ps = preparedStatementCreator.createPreparedStatement(databaseConnection);
            return ps.executeUpdate();
        }
        finally {
            // The statement is closed whether the update succeeds or throws. A failure while
            // closing is swallowed so it cannot replace the update's result or exception. The
            // connection stays open for reuse in the context; without one, nothing else would
            // close it.
            try {
                if (ps != null)
                    ps.close();
                if (context == null)
                    databaseConnection.close();
            }
            catch (Exception e) {} // ignore
        }
    }

    /**
     * Execute the given SELECT {@code sqlStatement} and
     * then return the {@code first} row of the result set.
     *
     * @return an output model containing the first row of the result set
     * @throws GloopException if an error occurred while determining the first row of the cursor
     * @throws SQLException if the method could not return the first row
     */
    @GloopComment("Execute a SELECT statement, and then return the first row of the result set.")
    @GloopParameter(name = "firstRow", value = "the first row")
    public static GloopModel executeSelect(
            @GloopParameter(name = "databaseConnectionName", value = "the name of the saved database connection in Martini\n" +
                                                                     "       that will be receive the statement",
                                    allowNull = false)
            String databaseConnectionName,
            @GloopParameter(name = "sqlStatement", value = "the SQL statement to execute",
                                    allowNull = false)
            String sqlStatement,
            @GloopParameter(name = "sqlParameters", value = "Query parameters")
            GloopModel sqlParameters,
            @GloopParameter(name = "context", value = "the Gloop execution context (automatically mapped by Gloop)")
            GloopExecutionContext context)
            throws GloopException, SQLException, IOException {

        // A read-only cursor is used, with no model reference or template.
        GloopCursor cursor = getCursorForSelectStatement(
                databaseConnectionName,
                sqlStatement,
                sqlParameters,
                null,
                null,
                false,
                context);

        // read the cursor
        cursor.nextRecord();
        // The cursor is closed after reading one record so no further rows are fetched. The
        // current record is read back after closing, which relies on the cursor keeping its last
        // record.
        cursor.close();
        GloopModel model = (GloopModel) cursor.getValue();
        // The row is renamed to match the declared "firstRow" output and wrapped in an "output"
        // model. An empty result leaves model null, and the rename is skipped.
        if (model != null)
            model.setName("firstRow");

        final GloopModel outputModel = new GloopModel("output");
        outputModel.addChild(model);

        return outputModel;
    }

    /**
     * Starts a new transaction using Martini's own transaction manager.
     * Please note this method only works on running services, not services that are being debugged.
     *
     * @param autoCommit if true, this will try and commit after the service has finished, even if an exception was thrown
     */
    @GloopComment(
            "<p>\n" +
            "Start a new JTA transaction using the Martini transaction manager.\n" +
            "This only works with running services, not services that are being debugged.\n" +
            "</p>")
    public static void startTransaction(
            @GloopParameter(name = "autoCommit", value = "if true, this will try and commit after the service has finished,\n" +
                                                         "       even if an exception was thrown", defaultValue = "false")
            boolean autoCommit,
            @GloopParameter(name = "timeout",
                            value = "amount of time in seconds to wait before timing out the transaction",
                            defaultValue = "60")
            int timeout,
            @GloopParameter(name = "context", value = "the Gloop execution context (automatically mapped by Gloop)")
            GloopExecutionContext context) {

        // The timeout is in seconds and defaults to 60.
        TransactionFacade tx = Transactions.create(timeout);
        tx.start();

        if (autoCommit) {
            // The commit runs when the context closes its closeables, so it also runs after a
            // failed service. This line dereferences context, so a null context only works with
            // autoCommit false.
            context.addCloseable(tx::commit);
        }

        // The transaction is stored only after start() succeeds. It replaces any transaction
        // already held for this thread, and the replaced one is not committed or rolled back here.
        CURRENT_TX.set(tx);
    }



}
