/*
 * Wraps an Agroal connection pool in Spring's DelegatingDataSource, so that callers see a plain
 * DataSource while the pool stays reachable for closing. The constructor builds the pool from the
 * four values that DataSourceManager reads for each pool. close() shuts that same pool down.
 */
package io.toro.martini.database;

import com.arjuna.ats.internal.jta.transaction.arjunacore.TransactionSynchronizationRegistryImple;
import com.arjuna.ats.jta.TransactionManager;

import io.agroal.api.AgroalDataSource;
import io.agroal.api.configuration.supplier.AgroalDataSourceConfigurationSupplier;
import io.agroal.api.security.NamePrincipal;
import io.agroal.api.security.SimplePassword;
import io.agroal.narayana.NarayanaTransactionIntegration;

import java.sql.SQLException;

import org.springframework.jdbc.datasource.DelegatingDataSource;

/**
 * One saved pool. Its connections join the JTA transaction of the calling thread, if one was
 * started, and are in auto-commit mode otherwise.
 */
public class JdbcDataSource extends DelegatingDataSource implements AutoCloseable {

    public JdbcDataSource(String driverClassName, String url, String username, String password) throws SQLException {
        // The Narayana integration uses the same static transaction manager that TransactionFacade
        // begins and ends transactions on, which is how a connection joins a transaction started
        // on its thread.
        super(AgroalDataSource.from(new AgroalDataSourceConfigurationSupplier()
                .connectionPoolConfiguration(pool -> pool
                        // Agroal refuses a pool without a maximum size.
                        .maxSize(10)
                        .transactionIntegration(new NarayanaTransactionIntegration(
                                TransactionManager.transactionManager(), new TransactionSynchronizationRegistryImple()))
                        .connectionFactoryConfiguration(factory -> factory
                                .connectionProviderClassName(driverClassName)
                                .jdbcUrl(url)
                                .principal(new NamePrincipal(username))
                                .credential(new SimplePassword(password))))));
    }

    /**
     * The cast holds because the constructor always passes an AgroalDataSource as the target.
     */
    @Override
    public void close() {
        ((AgroalDataSource) obtainTargetDataSource()).close();
    }
}
