/*
 * Runs SqlMethods end to end against the in-memory H2 pool orders, set up by the real Spring
 * configuration. One Spring context serves the whole class. Before each test the table is rebuilt
 * with ann 30, bob 12 and cy 7. Each test gets a fresh execution context that is closed after it,
 * so the cursors and connections handed to it are released. The helpers use their own contexts or
 * Sql objects, so their work ends independently of the test's context.
 */
package io.toro.martini;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import groovy.lang.GroovyShell;
import groovy.sql.Sql;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.exception.GloopException;
import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopModel;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.dao.InvalidDataAccessApiUsageException;

// Runs the functions after the real start, on the shipped settings' in-memory H2 pool "orders".
class SqlMethodsTest {

    /**
     * It is shared by all tests because its pools must outlive each test, so it is started once
     * and closed after all of them.
     */
    private static AnnotationConfigApplicationContext spring;
    private final GloopExecutionContext context = new GloopExecutionContext();

    @BeforeAll
    static void start() {
        spring = new AnnotationConfigApplicationContext(SqlConfiguration.class);
    }

    @AfterAll
    static void stop() {
        spring.close();
    }

    @BeforeEach
    void createOrders() throws Exception {
        // The setup context is closed at the end of the block, so nothing from the setup stays
        // attached to the test's context.
        try (GloopExecutionContext setup = new GloopExecutionContext()) {
            // Dropping and recreating the table resets auto_increment, so every test starts with
            // ids 1, 2 and 3 for ann, bob and cy. insertedKeysComeOnlyFromAnOpenBatchCursor relies
            // on this.
            SqlMethods.executeSql("orders", "drop table if exists orders", null, setup);
            SqlMethods.executeSql("orders",
                    "create table orders(id int auto_increment primary key, customer varchar(20), amount int)", null, setup);
            SqlMethods.executeSql("orders",
                    "insert into orders(customer, amount) values ('ann', 30), ('bob', 12), ('cy', 7)", null, setup);
        }
    }

    @AfterEach
    void closeContext() throws Exception {
        context.close();
    }

    /**
     * Reads the arguments as name, value pairs; for example, model("p", "least", 10) gives
     * p{least=10}. An odd count fails on the missing value with ArrayIndexOutOfBoundsException.
     */
    private static GloopModel model(String name, Object... namesAndValues) {
        final GloopModel model = new GloopModel(name);
        for (int i = 0; i < namesAndValues.length; i += 2)
            model.set((String) namesAndValues[i], namesAndValues[i + 1]);
        return model;
    }

    /**
     * Counts through a fresh Sql object that is closed afterwards, so the count never uses the
     * test's context.
     */
    private static long count(String where) throws SQLException {
        try (Sql sql = SqlMethods.sql("orders")) {
            return ((Number) sql.firstRow("select count(*) from orders where " + where).getAt(0)).longValue();
        }
    }

    /**
     * Keeps only each record's property map, so the comparisons ignore the record name.
     */
    private static List<Object> records(GloopCursor cursor) throws SQLException {
        final List<Object> records = new ArrayList<>();
        while (cursor.nextRecord())
            records.add(((GloopModel) cursor.getValue()).getValue());
        return records;
    }

    /**
     * Runs under its own context, which is closed straight away, so nothing stays registered once
     * the insert is done.
     */
    private static void insert(String customer) throws Exception {
        try (GloopExecutionContext own = new GloopExecutionContext()) {
            SqlMethods.executeSql("orders", "insert into orders(customer) values (:customer)",
                    model("sqlParameters", "customer", customer), own);
        }
    }

    private static GloopCursor insertCursor(int batchSize, GloopExecutionContext context, String... customers)
            throws SQLException {
        // The record template holds customer and amount, both null. Each loop step advances to a
        // fresh record and sets only customer, so amount is inserted as null.
        final GloopCursor cursor = SqlMethods.getCursorForInsertUpdateStatement("orders",
                "insert into orders(customer, amount) values (:customer, :amount)",
                model("order", "customer", null, "amount", null), batchSize, context);
        for (String customer : customers) {
            cursor.nextRecord();
            ((GloopModel) cursor.getValue()).set("customer", customer);
        }
        return cursor;
    }

    @Test
    void groovyScriptsUseSavedPoolsAndCloseTheirConnections() {
        // The script uses sql() both to get an Sql object and with a closure. The last line
        // reports the count, the names, and whether each connection was closed, including the one
        // from the closure that threw.
        final Object result = new GroovyShell().evaluate(
                "def sql = 'orders'.sql(); def n = sql.firstRow('select count(*) n from orders').n; sql.close()\n" +
                "def inside, failed\n" +
                "def names = 'orders'.sql { s -> inside = s.connection; s.rows('select customer from orders order by id')*.customer }\n" +
                "try { 'orders'.sql { s -> failed = s.connection; throw new IllegalStateException() } } catch (IllegalStateException e) {}\n" +
                "[n, names, sql.connection.closed, inside.closed, failed.closed]");
        // count(*) comes back as the long 3, and all three connections end closed, the failing
        // closure's one as well.
        assertEquals(List.of(3L, List.of("ann", "bob", "cy"), true, true, true), result);
    }

    @Test
    void oneContextSharesAnOpenConnectionAndClosesIt() throws Exception {
        final Connection first = SqlMethods.getDatabaseConnection("orders", context);
        assertSame(first, SqlMethods.getDatabaseConnection("orders", context));

        // Once the shared connection is closed, executeSql still works, and the next request gives
        // a connection that closing the context shuts.
        SqlMethods.closeConnection(first);
        assertEquals(1, SqlMethods.executeSql("orders", "delete from orders where customer = 'cy'", null, context));
        final Connection second = SqlMethods.getDatabaseConnection("orders", context);
        context.close();
        assertTrue(second.isClosed());
    }

    @Test
    void unknownPoolIsNamed() {
        // The three ways to reach a pool by name all report the missing name with the same
        // message.
        for (Executable call : List.<Executable>of(() -> SqlMethods.sql("nowhere"),
                () -> SqlMethods.sql("nowhere", null), () -> SqlMethods.getDatabaseConnection("nowhere", context)))
            assertEquals("No connection pool called nowhere exists", assertThrows(SQLException.class, call).getMessage());
    }

    @Test
    void executeSqlBindsNamedParametersAndLists() throws Exception {
        // The list expands into the in clause, so ann and cy are both updated, which makes 2 rows.
        assertEquals(2, SqlMethods.executeSql("orders", "update orders set amount = :amount where customer in (:names)",
                model("sqlParameters", "amount", 1, "names", List.of("ann", "cy")), context));
        assertEquals(2, count("amount = 1"));
        // With null parameters, :id has no value, which gives Spring's
        // InvalidDataAccessApiUsageException.
        assertThrows(InvalidDataAccessApiUsageException.class,
                () -> SqlMethods.executeSql("orders", "delete from orders where id = :id", null, context));
    }

    @Test
    void executeSelectGivesFirstRowOrNone() throws Exception {
        final GloopModel output = SqlMethods.executeSelect("orders",
                "select customer from orders where amount > :least order by id", model("p", "least", 10), context);
        // H2 reports unquoted column labels in upper case, hence the key CUSTOMER. With least set
        // to 10, ann (30) and bob (12) match, and ann comes first by id.
        assertEquals(Map.of("CUSTOMER", "ann"), ((GloopModel) output.get("firstRow")).getValue());
        // With no matching row the output model stays empty, so getValue() is null.
        assertNull(SqlMethods.executeSelect("orders", "select * from orders where amount > 100", null, context).getValue());
    }

    @Test
    void selectCursorShapesRowsByTemplateOrNamedModel() throws Exception {
        // With a template, only its fields are kept, under its spelling, so the lower-case
        // customer is read and id and amount are dropped.
        final GloopModel template = model("row", "customer", null);
        assertEquals(List.of(Map.of("customer", "ann"), Map.of("customer", "bob")), records(SqlMethods.getCursorForSelectStatement(
                "orders", "select * from orders where amount > :least order by id", model("p", "least", 10), null, template, false, context)));

        // Given both a model name and a template, the record takes the name and all three fields
        // of the order model resolved from the settings.
        final GloopCursor named = SqlMethods.getCursorForSelectStatement(
                "orders", "select * from orders where id = 1", null, "order", template, false, context);
        named.nextRecord();
        assertEquals("order{id=1, customer=ann, amount=30}", named.getValue().toString());
        // An unknown model name fails with the resolver's message.
        assertEquals("No model called nothing exists", assertThrows(GloopException.class, () -> SqlMethods.getCursorForSelectStatement(
                "orders", "select * from orders", null, "nothing", null, false, context)).getMessage());
    }

    @Test
    void updatableCursorWritesChangesToTheRow() throws Exception {
        // With neither a template nor a model, the fields are the column labels ID and AMOUNT,
        // which is why the change below uses upper case.
        final GloopCursor cursor = SqlMethods.getCursorForSelectStatement(
                "orders", "select id, amount from orders where customer = 'bob'", null, null, null, true, context);
        cursor.nextRecord();
        ((GloopModel) cursor.getValue()).set("AMOUNT", 99);
        // Closing the cursor is what writes the change, since no further nextRecord() call
        // follows.
        cursor.close();
        assertEquals(1, count("customer = 'bob' and amount = 99"));
    }

    @Test
    void insertCursorSendsEveryBatch() throws Exception {
        // With a batch size of 2, dee and eve form one batch and fay is left for close. The count
        // of 3 shows that close sent it, because the seeded rows all have amounts.
        insertCursor(2, context, "dee", "eve", "fay").close();
        assertEquals(3, count("amount is null"));
    }

    @Test
    void insertedKeysComeOnlyFromAnOpenBatchCursor() throws Exception {
        // A batch size of -1 leaves the cursor open with nothing sent. Asking for its keys yields
        // ids 4, 5 and 6, which follow the three seeded rows.
        final GloopCursor batch = insertCursor(-1, context, "dee", "eve", "fay");
        assertEquals(List.of(Map.of("ID", 4), Map.of("ID", 5), Map.of("ID", 6)),
                records(SqlMethods.getInsertedKeysCursor(batch, context)));

        final GloopCursor select = SqlMethods.getCursorForSelectStatement("orders", "select * from orders", null, null, null, false, context);
        // A select cursor is refused because it is not a batch cursor, and below, the batch cursor
        // is refused once it has been closed.
        assertTrue(assertThrows(SQLException.class, () -> SqlMethods.getInsertedKeysCursor(select, context))
                .getMessage().startsWith("Given cursor is not of type"));
        batch.close();
        assertEquals("Given cursor is already closed",
                assertThrows(SQLException.class, () -> SqlMethods.getInsertedKeysCursor(batch, context)).getMessage());
    }

    @Test
    void connectionFromParametersCommitsRollsBackAndCloses() throws Exception {
        // The connection is opened from explicit parameters on the same in-memory database the
        // pool uses, so count() sees what it commits.
        final Connection connection = SqlMethods.getDatabaseConnection(model("connectionParameters",
                "driverClassName", "org.h2.Driver", "connectionUrl", "jdbc:h2:mem:orders", "username", "sa", "password", ""),
                false, context);
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("insert into orders(customer) values ('dee')");
            // The rollback discards dee and eve is committed, so the counts end at 0 and 1.
            SqlMethods.rollbackTransaction(connection);
            statement.executeUpdate("insert into orders(customer) values ('eve')");
            SqlMethods.commitTransaction(connection);
        }
        SqlMethods.closeConnection(connection);
        assertTrue(connection.isClosed());
        assertEquals(0, count("customer = 'dee'"));
        assertEquals(1, count("customer = 'eve'"));
    }

    @Test
    void startedTransactionHoldsWorkOnSavedPools() throws Exception {
        // Without a context, only the explicit calls end each transaction: dee is rolled back and
        // eve is committed.
        SqlMethods.startTransaction(false, 60, null);
        insert("dee");
        SqlMethods.rollbackTransaction();
        SqlMethods.startTransaction(false, 60, null);
        insert("eve");
        SqlMethods.commitTransaction();
        // With a context, closing it ends the transaction, and the count of 1 for fay shows that
        // closing it kept the insert.
        SqlMethods.startTransaction(true, 60, context);
        insert("fay");
        context.close();
        assertEquals(List.of(0L, 1L, 1L), List.of(count("customer = 'dee'"), count("customer = 'eve'"), count("customer = 'fay'")));
    }

    @Test
    void timedOutTransactionDoesNotCommit() throws Exception {
        // A one-second timeout followed by a two-second sleep lets the transaction expire, so the
        // commit throws and gus is never saved.
        SqlMethods.startTransaction(false, 1, null);
        insert("gus");
        Thread.sleep(2000);
        assertThrows(IllegalStateException.class, SqlMethods::commitTransaction);
        assertEquals(0, count("customer = 'gus'"));
    }

    @Test
    void endingATransactionNeedsOneStartedOnTheThread() {
        // The fresh thread has no transaction, so both commit and rollback fail with the same
        // message.
        CompletableFuture.runAsync(() -> {
            for (Executable end : List.<Executable>of(SqlMethods::commitTransaction, SqlMethods::rollbackTransaction))
                assertEquals("No transaction found in the current thread",
                        assertThrows(IllegalStateException.class, end).getMessage());
        }, task -> new Thread(task).start()).join();
    }
}
