package com.daltetra.gh;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.gh.cli.CLICommand;
import com.daltetra.gh.core.context.GovernActionContext;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.services.admin.IMigrationService;
import com.daltetra.gh.core.storage.cache.IGovernCacheRecomputationService;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.server.GovernServer;
import com.daltetra.gh.server.services.DKUTransactionService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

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
    private static final HttpClient http = HttpClient.newHttpClient();
    /** The port of the server of the last startServer */
    public static int serverPort;

    /**
     * Makes the setup above and returns the context (also reachable through SpringUtils). The
     * extra classes are registered as beans of the context, e.g. to replace a service in a test.
     */
    public static AnnotationConfigApplicationContext setUp(Class<?>... extraComponentClasses) throws Exception {
        // A new temporary home on each call; it is not deleted afterwards.
        File home = Files.createTempDirectory("dip-home").toFile();
        File config = new File(home, "config");
        config.mkdirs();
        // User postgres with no password, the same account that execute connects with.
        Files.writeString(new File(config, DKUApp.DIP_PROPERTIES).toPath(),
                "psql.jdbc.url=" + JDBC_URL + "\npsql.jdbc.user=postgres\n", StandardCharsets.UTF_8);
        // Set before autoconfigure so that the configuration loads from this home.
        System.setProperty("DIP_HOME", home.getAbsolutePath());
        ApplicationConfigurator.autoconfigure();
        // The previous context and its connection pool are closed before the schema is dropped
        // from under them.
        close();
        // Each setUp starts from an empty public schema, wiping every table of earlier tests.
        execute("DROP SCHEMA IF EXISTS public CASCADE; CREATE SCHEMA public;");
        context = GHSpring.doCLISetupWithDB(extraComponentClasses);
        try (GovernActionContext.Scope ignored = GovernActionContext.open(ActionType.CLI_DB_MIGRATION, null)) {
            IMigrationService migrationService = context.getBean(IMigrationService.class);
            // Requires the schema to carry no version, which holds right after the drop above.
            migrationService.checkNoneVersion();
            // conf_version must be numeric, or parseLong throws NumberFormatException.
            migrationService.migrateToVersion(Long.parseLong(DKUApp.getDSSVersion().conf_version), context.getBean(PlatformTransactionManager.class));
        }
        return context;
    }

    /**
     * Makes the setup above, then runs the SQL file's statements and computes the cache from their rows.
     */
    public static AnnotationConfigApplicationContext setUpWithData(String sqlFile) throws Exception {
        AnnotationConfigApplicationContext ret = setUp();
        // The whole file goes in one execute, so it may hold several statements separated by
        // semicolons.
        execute(Files.readString(new File(sqlFile).toPath()));
        // Rows inserted by raw SQL bypass the services, so the cache is recomputed from them
        // afterwards.
        inTransaction(() -> {
            ret.getBean(IGovernCacheRecomputationService.class).recomputeAll_OnlyCLI();
            return null;
        });
        return ret;
    }

    public interface Call<T> {
        T call() throws Exception;
    }

    /**
     * Runs the call in a Spring transaction of the current context (SpringUtils); checked exceptions come out
     * wrapped in a RuntimeException.
     */
    public static <T> T inTransaction(Call<T> call) {
        return new TransactionTemplate(SpringUtils.getBean(PlatformTransactionManager.class)).execute(status -> {
            try {
                return call.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Closes the context of the last setUp, and so its connection pool.
     */
    public static void close() {
        // Safe to call before any setUp and to call twice.
        if (context != null) {
            context.close();
            context = null;
        }
    }

    /**
     * Runs SQL on a connection of its own, outside the context.
     */
    public static void execute(String sql) throws Exception {
        // A connection of its own, so this works with no context open, e.g. to drop the schema a
        // closed context used.
        try (Connection connection = DriverManager.getConnection(JDBC_URL, "postgres", "");
             Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /** Runs the command as DKU does, command name first, checks its exit code and returns what it printed. */
    public static String runCommand(int expectedCode, CLICommand cmd, String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // System.out is swapped for the whole process and put back in finally, even when the
        // assertion fails.
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            // The exit code is checked first, so a wrong code skips onPostExecute.
            assertEquals(expectedCode, cmd.execute(args));
            cmd.onPostExecute();
        } finally {
            System.setOut(out);
        }
        // Trimmed, so the trailing newline of the last printed line is gone.
        return captured.toString(StandardCharsets.UTF_8).trim();
    }

    /**
     * Makes the setup above, with the extra lines in dip.properties, then starts the server as
     * GovernServer starts it, on a free port, and closes the setup's context.
     */
    public static Server startServer(String extraProperties) throws Exception {
        setUp();
        // Appended after the lines setUp wrote. Port 0 gives a free port. extraProperties must
        // carry its own line breaks.
        Files.writeString(DKUApp.getFile("config", DKUApp.DIP_PROPERTIES).toPath(), "dku.server.port=0\n" + extraProperties,
                StandardOpenOption.APPEND);
        BuiltinsLoader.load();
        Server server = GovernServer.start();
        // The first connector is the one GovernServer adds; after start it reports the port
        // actually bound.
        serverPort = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // The setup's context is closed only once the server has started.
        close();
        return server;
    }

    /** headers: name, value pairs; form: name, value pairs sent as the form body of a POST or the query of a GET */
    public static HttpResponse<String> call(String method, String path, List<String> headers, String... form) throws Exception {
        StringBuilder params = new StringBuilder();
        // Only values are URL-encoded, not names. An odd number of form strings throws out of
        // bounds.
        for (int i = 0; i < form.length; i += 2) {
            params.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        boolean get = method.equals("GET");
        // For a GET the pairs go in the query string, and with no pairs no "?" is added.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + serverPort + path + (get && form.length > 0 ? "?" + params : "")));
        for (int i = 0; i < headers.size(); i += 2) {
            b.header(headers.get(i), headers.get(i + 1));
        }
        if (!get) {
            b.header("Content-Type", "application/x-www-form-urlencoded");
        }
        b.method(method, get ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(params.toString()));
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The session cookie that the answer sets, as a Cookie header */
    public static List<String> session(HttpResponse<String> answer) {
        String setCookie = answer.headers().allValues("Set-Cookie").stream()
                .filter(c -> c.startsWith("govern-session=")).findFirst().orElseThrow();
        // Keeps the part before the first ';', e.g. "govern-session=abc; Path=/" gives
        // "govern-session=abc". Throws when no such cookie is set or it has no ';'.
        return List.of("Cookie", setCookie.substring(0, setCookie.indexOf(';')));
    }

    public static void updateGeneralSettings(Consumer<GeneralSettingsDAO.GeneralSettings> change) throws Exception {
        // Built directly, not taken from Spring, so this works with no context open.
        try (RWTransaction t = new DKUTransactionService().beginWrite("test")) {
            GeneralSettingsDAO dao = new GeneralSettingsDAO();
            GeneralSettingsDAO.GeneralSettings gs = dao.get();
            change.accept(gs);
            dao.save(gs);
            t.commit("test");
        }
    }
}
