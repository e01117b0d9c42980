/*
 * Builds the PostgreSQL connection pool and the Spring beans layered on it: a JDBC transaction
 * manager, a QueryDSL configuration with PostgreSQL templates, a QueryDSL query factory and a
 * QueryDslJdbcTemplate. The pool's URL and credentials come from application properties, and the
 * password passes through the encryption service first. Pool sizing and timeouts come from the
 * general settings unless a HikariCP configuration file is named by system property. Every pooled
 * connection runs at read committed and in UTC.
 */
package com.daltetra.gh.core.storage.sql;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.querydsl.sql.PostgreSQLTemplates;
import com.querydsl.sql.SQLQueryFactory;
import com.querydsl.sql.SQLTemplates;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
public class DatabaseConfiguration {
    protected static final DKULogger logger = DKULogger.getLogger("gh.database-configuration");

    @Autowired
    private PasswordEncryptionService cryptoService;

    @Bean
    public DataSource registerDataSource() {
        // The URL is read with getMandatoryProperty, while the user and password fall back to
        // empty strings when their properties are absent.
        String jdbcUrl = DKUApp.getMandatoryProperty("psql.jdbc.url");
        String jdbcUser = DKUApp.getProperty("psql.jdbc.user", "");
        // The password property goes through decryptIfEncrypted with a hidden-visibility access
        // context in the core category, and its result is what the pool receives.
        String jdbcPassword = cryptoService.decryptIfEncrypted(
            DKUSecretAccessCtx
                .forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN)
                .internalAdminAuthCtx()
                .category(DKUSecretAccessCtx.Category.DSS_CORE)
                .field("psql jdbc password")
                .build(),
            DKUApp.getProperty("psql.jdbc.password", ""));
        HikariDataSource ds = new HikariDataSource();
        ds.setJdbcUrl(jdbcUrl);
        // Credentials are set only when a user is given, so with a blank user the decrypted
        // password is not used and the pool connects with the URL alone.
        if (StringUtils.isNotBlank(jdbcUser)) {
            ds.setUsername(jdbcUser);
            ds.setPassword(jdbcPassword);
        }
        GeneralSettingsDAO.DatasourceConnectionSettings datasourceConnectionSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().datasourceConnectionSettings;
        configureHikariDataSource(ds, datasourceConnectionSettings);

        return ds;
    }

    @Bean
    public PlatformTransactionManager getTransactionManager(final DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

    @Bean
    public com.querydsl.sql.Configuration querydslConfiguration() {
        SQLTemplates templates = PostgreSQLTemplates.builder().build();
        return new com.querydsl.sql.Configuration(templates);
    }

    @Bean
    public SQLQueryFactory queryFactory() {
        // In a proxied @Configuration class these direct calls return the registered singletons,
        // so the factory shares the same pool as the transaction manager and template rather than
        // opening a second one.
        return new SQLQueryFactory(querydslConfiguration(), registerDataSource());
    }

    @Bean
    public QueryDslJdbcTemplate jdbcTemplate(final DataSource dataSource) {
        return new QueryDslJdbcTemplate(dataSource);
    }

    public static void configureHikariDataSource(HikariDataSource ds, GeneralSettingsDAO.DatasourceConnectionSettings datasourceConnectionSettings) {
        ds.setTransactionIsolation("TRANSACTION_READ_COMMITTED");
        // Runs on each new physical connection, so timestamps are read and written in UTC whatever
        // the server's default zone is.
        ds.setConnectionInitSql("SET SESSION TIME ZONE 'UTC';");
        loadDataSourceProperties(ds, datasourceConnectionSettings);

    }

    public static void loadDataSourceProperties(HikariDataSource ds, GeneralSettingsDAO.DatasourceConnectionSettings datasourceConnectionSettings) {
        // HikariCP loads its settings from the file named by this system property when the data
        // source is constructed, so the general settings are skipped to leave those values in
        // place.
        if(!System.getProperties().containsKey("hikaricp.configurationFile")) {
            ds.setMinimumIdle(datasourceConnectionSettings.minimumIdle);
            ds.setMaximumPoolSize(datasourceConnectionSettings.maximumPoolSize);
            ds.setIdleTimeout(datasourceConnectionSettings.idleTimeoutMS);
            ds.setMaxLifetime(datasourceConnectionSettings.maxLifetimeMS);
            ds.setConnectionTimeout(datasourceConnectionSettings.connectionTimeoutMS);
            ds.setLeakDetectionThreshold(datasourceConnectionSettings.leakDetectionThresholdMS);
            // validate() checks the combined pool values and rejects an invalid set before the
            // pool starts.
            ds.validate();
        }
        else {
            logger.warn("Hikaricp configuration file found. Ignoring govern datasource connection settings");
        }
    }

}
