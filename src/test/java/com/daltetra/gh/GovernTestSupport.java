package com.daltetra.gh;

import com.daltetra.dip.DKUApp;
import com.daltetra.gh.core.context.GovernActionContext;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.services.admin.IMigrationService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Shared test setup: a fresh DIP_HOME whose dip.properties points at the database named by env
 * GOVERN_TEST_DB (default govern_test) on 127.0.0.1, an empty public schema brought to the kit's
 * version by the init-db migrations, and the CLI Spring context on it. The install folder is the
 * project root (DKUINSTALLDIR).
 */
public class GovernTestSupport {
    public static final String DB_NAME = System.getenv().getOrDefault("GOVERN_TEST_DB", "govern_test");
    public static final String JDBC_URL = "jdbc:postgresql://127.0.0.1:5432/" + DB_NAME;

    private static AnnotationConfigApplicationContext context;

    /**
     * Makes the setup above and returns the context (also reachable through SpringUtils). The
     * extra classes are registered as beans of the context, e.g. to replace a service in a test.
     */
    public static AnnotationConfigApplicationContext setUp(Class<?>... extraComponentClasses) throws Exception {
        File home = Files.createTempDirectory("dip-home").toFile();
        File config = new File(home, "config");
        config.mkdirs();
        Files.writeString(new File(config, DKUApp.DIP_PROPERTIES).toPath(),
                "psql.jdbc.url=" + JDBC_URL + "\npsql.jdbc.user=postgres\n", StandardCharsets.UTF_8);
        System.setProperty("DIP_HOME", home.getAbsolutePath());
        ApplicationConfigurator.autoconfigure();
        close();
        execute("DROP SCHEMA IF EXISTS public CASCADE; CREATE SCHEMA public;");
        context = GHSpring.doCLISetupWithDB(extraComponentClasses);
        try (GovernActionContext.Scope ignored = GovernActionContext.open(ActionType.CLI_DB_MIGRATION, null)) {
            IMigrationService migrationService = context.getBean(IMigrationService.class);
            migrationService.checkNoneVersion();
            migrationService.migrateToVersion(Long.parseLong(DKUApp.getDSSVersion().conf_version), context.getBean(PlatformTransactionManager.class));
        }
        return context;
    }

    /**
     * Closes the context of the last setUp, and so its connection pool.
     */
    public static void close() {
        if (context != null) {
            context.close();
            context = null;
        }
    }

    /**
     * Runs SQL on a connection of its own, outside the context.
     */
    public static void execute(String sql) throws Exception {
        try (Connection connection = DriverManager.getConnection(JDBC_URL, "postgres", "");
             Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }
}
