/*
 * Builds the Spring context that serves connection pools and Gloop models. The constructor loads
 * one Properties object, and both bean methods read that same object, so every bean sees the
 * settings that were loaded first. The imported PackageMethods receives the IntegrationPackage
 * made here, and SqlMethods is registered alongside it.
 */
package io.toro.martini;

import io.toro.martini.database.DataSourceManager;
import io.toro.martini.ipackage.GloopFeature;
import io.toro.martini.ipackage.IntegrationPackage;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Properties;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The start: new AnnotationConfigApplicationContext(SqlConfiguration.class). It reads the
 * settings file named by the system property sql.settings, or else the shipped settings.properties.
 */
@Configuration
@Import({SqlMethods.class, PackageMethods.class})
public class SqlConfiguration {

    private final Properties settings = new Properties();

    public SqlConfiguration() throws IOException {
        final String file = System.getProperty("sql.settings");
        // A path in sql.settings takes priority over the classpath resource, and the try block
        // closes whichever stream was opened once it has been loaded.
        try (InputStream in = file != null ? new FileInputStream(file)
                                           : SqlConfiguration.class.getResourceAsStream("/settings.properties")) {
            settings.load(in);
        }
    }

    @Bean
    DataSourceManager dataSourceManager() throws SQLException {
        return new DataSourceManager(settings);
    }

    @Bean
    IntegrationPackage integrationPackage() {
        return new IntegrationPackage(new GloopFeature(settings));
    }
}
