/*
 * Starts the server as in production, with extra properties for a 20-character login limit and a
 * 500 ms target time for failed logins. It creates users and API keys by running the dku CLI
 * commands in-process, then checks over HTTP: password login, sessions, logout, API keys, group
 * permissions, parameter parsing, no-login mode and provisioning from a trusted source. webContext
 * is the web application's Spring context, fetched from the servlet context at start and put back
 * into SpringUtils after every command. All tests share one server and database, so each uses its
 * own user names and resets the general settings it changes.
 */
package com.daltetra.gh.server;

import static com.daltetra.gh.GovernTestSupport.call;
import static com.daltetra.gh.GovernTestSupport.session;
import static com.daltetra.gh.GovernTestSupport.updateGeneralSettings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.GovernTestSupport;
import com.daltetra.gh.cli.AddAdminPublicAPIKeyCommand;
import com.daltetra.gh.cli.AddUserCommand;
import com.daltetra.gh.cli.CLICommand;
import com.daltetra.gh.cli.EnableHashedApiKeysCommand;
import com.daltetra.gh.cli.RemoveUserCommand;
import com.daltetra.gh.cli.SetUserPasswordCommand;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.security.GHAuthCtx;
import com.daltetra.gh.security.auth.GHUserAuthenticationService;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.web.servlet.FrameworkServlet;

/**
 * The server started as GovernServer starts it, on a fresh database, with users and keys made by the dku commands,
 * called over HTTP.
 */
class ServerAuthTest {
    private static final String ADMIN_CALL = "/api/admin/blueprint-versions/list";
    /**
     * Written into the properties as the failure target time; the failed-login test asserts a
     * wrong password takes at least this long.
     */
    private static final long FAILURE_TARGET_MS = 500;
    private static Server server;
    private static ApplicationContext webContext;

    @BeforeAll
    static void startServer() throws Exception {
        // The argument is extra properties text, one key=value per line.
        server = GovernTestSupport.startServer("dku.max.login.size=20\ndku.security.login.authFailureTargetTime=" + FAILURE_TARGET_MS + "\n");
        // The context is stored as a servlet context attribute named by the framework's prefix
        // plus the dispatcher servlet's name.
        webContext = (ApplicationContext) ((ServletContextHandler) server.getHandler()).getServletContext()
                .getAttribute(FrameworkServlet.SERVLET_CONTEXT_PREFIX + "dispatcher");
    }

    @AfterAll
    static void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Runs the command, asserts its exit code, and returns its output, which the API key test uses
     * as the key.
     */
    private static String dku(int expectedCode, CLICommand cmd, String... args) throws Exception {
        try {
            return GovernTestSupport.runCommand(expectedCode, cmd, args);
        } finally {
            // The command's own context replaced the server's in SpringUtils, as a separate dku process would not
            new SpringUtils().setApplicationContext(webContext);
        }
    }

    private static HttpResponse<String> login(String login, String password) throws Exception {
        return call("POST", "/api/login", List.of(), "login", login, "password", password);
    }

    /**
     * A header name, value pair for the call helper.
     */
    private static List<String> bearer(String key) {
        return List.of("Authorization", "Bearer " + key);
    }

    @Test
    void passwordLoginGivesASessionForAdminCallsUntilLogout() throws Exception {
        dku(0, new AddUserCommand(), "add-user", "-g", "administrators", "alice", "pw-alice");

        HttpResponse<String> answer = login("alice", "pw-alice");
        assertEquals(200, answer.statusCode());
        // Every answer carries the server version and a Vary header on it.
        assertEquals("14.6.0", answer.headers().firstValue("version-id").orElse(null));
        assertEquals("version-id", answer.headers().firstValue("Vary").orElse(null));
        assertTrue(answer.headers().firstValue("DKU-Call-BackendTime").isPresent());
        // A Cookie header pair built from the login answer; its second element is the cookie
        // value.
        List<String> cookie = session(answer);

        HttpResponse<String> adminCall = call("GET", ADMIN_CALL, cookie);
        assertEquals(200, adminCall.statusCode());
        assertEquals("[]", adminCall.body());
        // A client reporting another version gets a prompt to refresh.
        assertEquals("true", call("GET", ADMIN_CALL, List.of("Cookie", cookie.get(1), "version-id", "1.0"))
                .headers().firstValue("version-mismatch-refresh-prompt").orElse(null));

        assertEquals(200, call("POST", "/api/logout", cookie).statusCode());
        HttpResponse<String> afterLogout = call("GET", ADMIN_CALL, cookie);
        // Logout ends the session server-side, so the same cookie is refused.
        assertEquals(401, afterLogout.statusCode());
        assertTrue(afterLogout.body().contains("Not logged in"));
    }

    @Test
    void failedLoginsAnswer401() throws Exception {
        dku(0, new AddUserCommand(), "add-user", "dave", "pw-dave");

        // The elapsed time is measured around the call, so it includes the server's padding of the
        // failed attempt.
        long start = System.currentTimeMillis();
        HttpResponse<String> wrong = login("dave", "wrong");
        assertTrue(System.currentTimeMillis() - start >= FAILURE_TARGET_MS);
        assertEquals(401, wrong.statusCode());
        assertEquals("Authentication failed.", wrong.body());
        // The server counts the bytes of each answer
        assertTrue(DSSMetrics.registry().histogram("dku.api.internal.response.size.api.login").getSnapshot().getMax() >= wrong.body().length());
        // An unknown login fails with the same 401 as a wrong password.
        assertEquals(401, login("nobody", "pw-dave").statusCode());

        // 21 characters exceed the 20-character limit; the answer is the same as for a wrong
        // password.
        HttpResponse<String> tooLong = login("d".repeat(21), "pw-dave");
        assertEquals(401, tooLong.statusCode());
        assertEquals("Authentication failed.", tooLong.body());

        // A login that differs by case alone finds the only user it can be
        assertEquals(200, login("DAVE", "pw-dave").statusCode());

        UsersDAO usersDAO = SpringUtils.getBean(UsersDAO.class);
        UsersDAO.User dave = usersDAO.getMandatoryUnsafe("dave");
        // A session is opened before disabling, to show that existing sessions are refused
        // afterwards too.
        List<String> cookie = session(login("dave", "pw-dave"));
        dave.enabled = false;
        usersDAO.saveUser(dave);
        HttpResponse<String> disabled = login("dave", "pw-dave");
        assertEquals(401, disabled.statusCode());
        // Only the right password reveals that the user is disabled; a wrong one still gets the
        // generic message.
        assertEquals("User is disabled", disabled.body());
        assertEquals("Authentication failed.", login("dave", "wrong").body());
        assertEquals(401, call("GET", ADMIN_CALL, cookie).statusCode());
    }

    @Test
    void passwordChangeAndRemovalTakeEffect() throws Exception {
        dku(0, new AddUserCommand(), "add-user", "-g", "administrators", "erin", "old-pw");
        List<String> cookie = session(login("erin", "old-pw"));

        dku(0, new SetUserPasswordCommand(), "user-set-password", "erin", "new-pw");
        // After the change, the old password fails and the new one works.
        assertEquals(401, login("erin", "old-pw").statusCode());
        assertEquals(200, login("erin", "new-pw").statusCode());

        dku(0, new RemoveUserCommand(), "remove-user", "erin");
        // Removal refuses both new logins and the session opened before.
        assertEquals(401, login("erin", "new-pw").statusCode());
        assertEquals(401, call("GET", ADMIN_CALL, cookie).statusCode());

        // Exit code 1 for removing a missing user, setting a missing user's password, or adding a
        // user without a password.
        dku(1, new RemoveUserCommand(), "remove-user", "erin");
        dku(1, new SetUserPasswordCommand(), "user-set-password", "erin", "x");
        dku(1, new AddUserCommand(), "add-user", "nopassword");
    }

    @Test
    void adminApiKeysWorkPlainAndHashed() throws Exception {
        // The command prints the new key, which dku returns.
        String key = dku(0, new AddAdminPublicAPIKeyCommand(), "add-admin-api-key", "-l", "ci");
        assertEquals(200, call("GET", ADMIN_CALL, bearer(key)).statusCode());
        assertEquals(401, call("GET", ADMIN_CALL, bearer("made-up-key")).statusCode());

        // After hashing is enabled, neither key appears in the file, both still authenticate, and
        // a key with an extra character is refused.
        dku(0, new EnableHashedApiKeysCommand(), "enable-hashed-api-keys");
        String keyAfter = dku(0, new AddAdminPublicAPIKeyCommand(), "add-admin-api-key");
        String file = Files.readString(DKUApp.getFile("config", "public-apikeys.json").toPath());
        assertFalse(file.contains(key));
        assertFalse(file.contains(keyAfter));
        assertEquals(200, call("GET", ADMIN_CALL, bearer(key)).statusCode());
        assertEquals(200, call("GET", ADMIN_CALL, bearer(keyAfter)).statusCode());
        assertEquals(401, call("GET", ADMIN_CALL, bearer(key + "x")).statusCode());
    }

    @Test
    void adminCallsNeedAdminOrGovernArchitectGroup() throws Exception {
        dku(0, new AddUserCommand(), "add-user", "frank", "pw");
        // Gina's groups are only names here; the architects group is then written into users.json
        // by hand with governArchitect set.
        dku(0, new AddUserCommand(), "add-user", "-g", "architects,readers", "gina", "pw");
        Path usersFile = DKUApp.getFile("config", "users.json").toPath();
        UsersDAO.UsersFile users = JSON.parse(Files.readString(usersFile), UsersDAO.UsersFile.class);
        UsersDAO.Group architects = new UsersDAO.Group();
        architects.name = "architects";
        architects.permissions.governArchitect = true;
        users.groups.add(architects);
        Files.writeString(usersFile, JSON.prettyLog(users));
        // Confirms the pretty output kept the permission before any login relies on it.
        assertTrue(Files.readString(usersFile).contains("\"governArchitect\": true"));

        // A user with no group gets 403 whose body names UnauthorizedException.
        HttpResponse<String> refused = call("GET", ADMIN_CALL, session(login("frank", "pw")));
        assertEquals(403, refused.statusCode());
        assertTrue(refused.body().contains("UnauthorizedException"));
        assertEquals(200, call("GET", ADMIN_CALL, session(login("gina", "pw"))).statusCode());
    }

    @Test
    void requestParametersAreReadAsJsonAndErrorsMapToStatuses() throws Exception {
        dku(0, new AddUserCommand(), "add-user", "-g", "administrators", "hank", "pw");
        List<String> cookie = session(login("hank", "pw"));
        String get = "/api/admin/blueprint-versions/get";
        // Parameters are JSON text; an unknown version gives 404 with the id in the body.
        HttpResponse<String> notFound = call("GET", get, cookie, "blueprintVersionId", "{\"blueprintId\":\"bp\",\"versionId\":\"v1\"}");
        assertEquals(404, notFound.statusCode());
        assertTrue(notFound.body().contains("bp"));
        // Malformed JSON and a missing parameter both give 400.
        assertEquals(400, call("GET", get, cookie, "blueprintVersionId", "{not json").statusCode());
        assertEquals(400, call("GET", get, cookie).statusCode());
        String count = "/api/admin/blueprint-versions/count-existing-artifacts-by-blueprint-version";
        assertEquals(200, call("POST", count, cookie, "blueprintVersionIds", "[{\"blueprintId\":\"bp\",\"versionId\":\"v1\"}]").statusCode());
        // A value that is not a JSON list gives 400.
        assertEquals(400, call("POST", count, cookie, "blueprintVersionIds", "bv.custom.a1").statusCode());
        // Enums by bare name or as JSON strings; the licence check then refuses the change
        String updateStatus = "/api/admin/blueprint-versions/update-status";
        String id = "{\"blueprintId\":\"bp\",\"versionId\":\"v1\"}";
        assertEquals(403, call("PUT", updateStatus, cookie, "blueprintVersionId", id, "blueprintVersionStatus", "ACTIVE").statusCode());
        assertEquals(403, call("PUT", updateStatus, cookie, "blueprintVersionId", id, "blueprintVersionStatus", "\"ACTIVE\"").statusCode());
        // An unknown enum name gives 400, before any licence check.
        assertEquals(400, call("PUT", updateStatus, cookie, "blueprintVersionId", id, "blueprintVersionStatus", "NOPE").statusCode());
        // Without a session cookie, the call is refused with 401 before parameters matter.
        assertEquals(401, call("GET", get, List.of(), "blueprintVersionId", "{\"blueprintId\":\"bp\",\"versionId\":\"v1\"}").statusCode());
    }

    @Test
    void noLoginModeLogsInAsTheNamedUser() throws Exception {
        // No-login login is refused with 403 while the mode is off.
        assertEquals(403, call("POST", "/api/no-login-login", List.of()).statusCode());
        // LOCAL_NO_AUTH lets the user be created without a password.
        dku(0, new AddUserCommand(), "add-user", "-g", "administrators", "-t", "LOCAL_NO_AUTH", "kiosk");
        updateGeneralSettings(gs -> {
            gs.noLoginMode = true;
            gs.noLoginImpersonate = "kiosk";
        });
        try {
            HttpResponse<String> answer = call("POST", "/api/no-login-login", List.of());
            assertEquals(200, answer.statusCode());
            assertEquals(200, call("GET", ADMIN_CALL, session(answer)).statusCode());
            // A user without a password cannot log in with one
            assertEquals(401, login("kiosk", "").statusCode());
        } finally {
            // Turns the mode off again even if an assertion failed, since later tests share the
            // settings.
            updateGeneralSettings(gs -> gs.noLoginMode = false);
        }
    }

    @Test
    void trustedSourceLoginProvisionsOnlyWhenSettingsSaySo() throws Exception {
        GHUserAuthenticationService auth = SpringUtils.getBean(GHUserAuthenticationService.class);
        UserIdentity identity = new UserIdentity(UserSourceType.LOCAL_NO_AUTH, "ivy");
        identity.email = "ivy@example.com";
        // With auto-provisioning off, an unknown identity gets null and no user is created.
        assertNull(auth.syncOrProvisionFromTrustedSourceAtLoginTime(GHAuthCtx.internalAdminAuth(), identity, null));

        updateGeneralSettings(gs -> {
            gs.ssoSettings.autoProvisionUsers = true;
            // A mutable copy of the group list is stored in the settings.
            gs.ssoSettings.autoProvisionGroups = new ArrayList<>(List.of("administrators"));
        });
        try {
            assertNotNull(auth.syncOrProvisionFromTrustedSourceAtLoginTime(GHAuthCtx.internalAdminAuth(), identity, null));
        } finally {
            // Turned off again even on failure, so other tests do not provision users.
            updateGeneralSettings(gs -> gs.ssoSettings.autoProvisionUsers = false);
        }
        // The provisioned user takes its source type, groups and email from the identity and
        // settings.
        UsersDAO.User ivy = SpringUtils.getBean(UsersDAO.class).getMandatoryUnsafe("ivy");
        assertEquals(UserSourceType.LOCAL_NO_AUTH, ivy.sourceType);
        assertEquals(List.of("administrators"), ivy.groups);
        assertEquals("ivy@example.com", ivy.email);
    }


}
