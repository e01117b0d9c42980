/*
 * Drives SAML, OpenID and SPNEGO sign-on through the server's HTTP API. Setup starts the server, a
 * local JDK HttpServer acting as the OpenID token endpoint, and a stored user alice in the
 * administrators group. Each test first replaces the SSO part of the general settings through
 * useSSO, because the server and its settings are shared by all tests. The token endpoint records
 * the form of the last request it gets in tokenRequest. It answers with an id token whose subject
 * is the current idTokenSubject, so a test sets that field before triggering a callback.
 */
package com.daltetra.gh.security.sso;

import static com.daltetra.gh.GovernTestSupport.call;
import static com.daltetra.gh.GovernTestSupport.session;
import static com.daltetra.gh.GovernTestSupport.updateGeneralSettings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.security.sso.SSOSettings;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.gh.GovernTestSupport;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.server.services.DKUTransactionService;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The sign-on endpoints of AuthController, called over HTTP on the server started as GovernServer starts it, with
 * the SSO settings written into the general settings and an OpenID token endpoint on this machine.
 */
class SSOLoginTest {
    /**
     * An admin-only call: a 200 from it proves the session belongs to an administrator.
     */
    private static final String ADMIN_CALL = "/api/admin/blueprint-versions/list";
    private static Server server;
    private static HttpServer tokenEndpoint;
    /** What the token endpoint last received, as form fields */
    private static final Map<String, String> tokenRequest = new HashMap<>();
    /**
     * Read by the token handler on each request; tests set it before the callback that reaches the
     * endpoint.
     */
    private static String idTokenSubject;

    @BeforeAll
    static void start() throws Exception {
        server = GovernTestSupport.startServer("");

        // Port 0 lets the system choose a free port, which the OpenID test reads back with
        // getAddress().getPort(); a backlog of 0 means the system default.
        tokenEndpoint = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tokenEndpoint.createContext("/token", exchange -> {
            synchronized (tokenRequest) {
                tokenRequest.clear();
                tokenRequest.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            // The claims are Base64url without padding, as a token part; only the subject changes,
            // while the email is fixed.
            String claims = Base64.getUrlEncoder().withoutPadding().encodeToString(
                    ("{\"sub\":\"" + idTokenSubject + "\",\"email\":\"a@corp.example\"}").getBytes(StandardCharsets.UTF_8));
            // The id token is three dot-separated parts: a fixed first part, the claims, and an
            // empty last part.
            byte[] body = ("{\"access_token\":\"at\",\"id_token\":\"eyJhbGciOiJub25lIn0." + claims + ".\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The declared length equals the body's byte count, so the response is sent with a
            // fixed length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        tokenEndpoint.start();

        // Alice is committed before any test runs; try-with-resources closes the transaction
        // afterwards.
        try (RWTransaction t = new DKUTransactionService().beginWrite("test")) {
            UsersDAO.User alice = new UsersDAO.User();
            alice.login = "alice";
            alice.groups.add(UsersDAO.ADMINISTRATORS_GROUP);
            new UsersDAO().addUser(alice);
            t.commit("test");
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // Each stop is guarded by a null check in case start failed before creating it.
        if (tokenEndpoint != null) {
            tokenEndpoint.stop(0);
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    void samlResponseNamingAKnownUserLogsInAndGoesToTheRelayTarget() throws Exception {
        // The identity provider URL points at port 1 and is never contacted; the test only reads
        // the redirect URL built from it.
        useSSO(SSOSettings.Protocol.SAML, s -> s.samlParams.idpSSOURL = "http://127.0.0.1:1/idp/sso");
        String url = redirectURL(call("POST", "/api/get-saml-redirect-url", List.of(), "redirectTo", "/blueprints"));
        assertTrue(url.startsWith("http://127.0.0.1:1/idp/sso?SAMLRequest="), url);
        // The relay state handed out with the redirect is sent back with the response, so the
        // callback can return to "/blueprints".
        String relayState = query(url).get("RelayState");

        HttpResponse<String> answer = call("POST", "/api/saml-callback", List.of(),
                "SAMLResponse", samlResponse("Success", "alice"), "RelayState", relayState);
        // A successful response naming a known user redirects with 302 to the relayed target and
        // sets a session.
        assertEquals(302, answer.statusCode());
        assertEquals("/blueprints", answer.headers().firstValue("Location").orElse(null));
        assertEquals(200, call("GET", ADMIN_CALL, session(answer)).statusCode());

        // A relay state serves once; then the target is the home page
        answer = call("POST", "/api/saml-callback", List.of(), "SAMLResponse", samlResponse("Success", "alice"), "RelayState", relayState);
        assertEquals("/", answer.headers().firstValue("Location").orElse(null));

        // Without a relay state and for an unknown user, the answer is 401 and no session cookie.
        answer = call("POST", "/api/saml-callback", List.of(), "SAMLResponse", samlResponse("Success", "mallory"));
        assertEquals(401, answer.statusCode());
        assertFalse(answer.headers().firstValue("Set-Cookie").isPresent());

        // A non-success SAML status redirects to the error page instead of answering 401, and
        // still sets no cookie.
        answer = call("POST", "/api/saml-callback", List.of(), "SAMLResponse", samlResponse("Requester", "alice"));
        assertEquals(302, answer.statusCode());
        assertTrue(answer.headers().firstValue("Location").orElseThrow().startsWith("/sso-error?"));
        assertFalse(answer.headers().firstValue("Set-Cookie").isPresent());
    }

    @Test
    void openIDCodeIsExchangedWithThePKCEVerifierAndTheRemappedUserLogsIn() throws Exception {
        useSSO(SSOSettings.Protocol.OPENID, s -> {
            s.openIDParams.clientId = "govern";
            s.openIDParams.authorizationEndpoint = "http://127.0.0.1:1/authorize";
            // Points at the local token endpoint so the code exchange can be observed.
            s.openIDParams.tokenEndpoint = "http://127.0.0.1:" + tokenEndpoint.getAddress().getPort() + "/token";
            // Maps "Alice@CORP" to "Alice", which logs in as the stored user alice.
            s.remappingRules.add(rule("([^@]+)@CORP", "$1"));
        });
        idTokenSubject = "Alice@CORP";
        String dssUrl = "http://127.0.0.1:" + GovernTestSupport.serverPort;

        HttpResponse<String> redirect = call("GET", "/api/get-openid-redirect-url", List.of(), "dssUrl", dssUrl);
        Map<String, String> query = query(redirectURL(redirect));
        // Several cookies may be set; only the PKCE verifier cookie is kept.
        String cookie = redirect.headers().allValues("Set-Cookie").stream()
                .filter(c -> c.startsWith("govern-pkce-code-verifier=")).findFirst().orElseThrow();
        // Keeps the name=value part before the first ';' and sends it back as a Cookie header.
        List<String> verifierCookie = List.of("Cookie", cookie.substring(0, cookie.indexOf(';')));

        // The callback needs the verifier cookie that came with the redirect URL
        assertEquals(401, call("POST", "/api/openid-callback", List.of(), "code", "c1", "state", query.get("state"), "dssUrl", dssUrl).statusCode());

        // With the verifier cookie and the issued state, the exchange succeeds with 201 and a
        // session.
        HttpResponse<String> answer = call("POST", "/api/openid-callback", verifierCookie, "code", "c1", "state", query.get("state"), "dssUrl", dssUrl);
        assertEquals(201, answer.statusCode());
        assertEquals(200, call("GET", ADMIN_CALL, session(answer)).statusCode());
        // The verifier is the cookie value after '='.
        String verifier = verifierCookie.get(1).substring(verifierCookie.get(1).indexOf('=') + 1);
        // The challenge sent to the authorization endpoint must be the Base64url, unpadded SHA-256
        // of the verifier's ASCII bytes.
        assertEquals(query.get("code_challenge"), Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII))));
        // The token endpoint received the code from the callback and the same redirect_uri as the
        // authorization request.
        assertEquals("c1", tokenRequest.get("code"));
        assertEquals(query.get("redirect_uri"), tokenRequest.get("redirect_uri"));

        // A state serves once
        assertEquals(401, call("POST", "/api/openid-callback", verifierCookie, "code", "c1", "state", query.get("state"), "dssUrl", dssUrl).statusCode());

        // "mallory@CORP" remaps to "mallory", who is not stored, so the callback fails with 401
        // even with a fresh state.
        idTokenSubject = "mallory@CORP";
        query = query(redirectURL(call("GET", "/api/get-openid-redirect-url", List.of(), "dssUrl", dssUrl)));
        assertEquals(401, call("POST", "/api/openid-callback", verifierCookie, "code", "c2", "state", query.get("state"), "dssUrl", dssUrl).statusCode());
    }

    @Test
    void spnegoAsksForANegotiateHeaderThenLogsTheKnownUserIn() throws Exception {
        useSSO(SSOSettings.Protocol.SPNEGO, s -> s.remappingRules.add(rule("(.*)@EXAMPLE\\.COM", "$1")));
        // With no Authorization header, the server asks for one with 401 and WWW-Authenticate:
        // Negotiate.
        HttpResponse<String> answer = call("GET", "/api/spnego-login", List.of());
        assertEquals(401, answer.statusCode());
        assertEquals("Negotiate", answer.headers().firstValue("WWW-Authenticate").orElse(null));

        answer = call("GET", "/api/spnego-login", negotiate("alice@EXAMPLE.COM"));
        assertEquals(302, answer.statusCode());
        assertEquals("/", answer.headers().firstValue("Location").orElse(null));
        assertEquals(200, call("GET", ADMIN_CALL, session(answer)).statusCode());

        assertEquals(401, call("GET", "/api/spnego-login", negotiate("alice@OTHER.COM")).statusCode());
        // A Basic header is not a Negotiate token and gets 400 rather than 401.
        assertEquals(400, call("GET", "/api/spnego-login", List.of("Authorization", "Basic YWxpY2U6eA==")).statusCode());
    }

    @Test
    void onlyTheEnabledProtocolIsServed() throws Exception {
        // The empty change leaves SPNEGO with default settings, so the SAML endpoint refuses with
        // 400.
        useSSO(SSOSettings.Protocol.SPNEGO, s -> { });
        assertEquals(400, call("POST", "/api/get-saml-redirect-url", List.of(), "redirectTo", "/").statusCode());
        // With SSO disabled, even the configured protocol's endpoint answers 400.
        updateGeneralSettings(gs -> gs.ssoSettings.enabled = false);
        assertEquals(400, call("GET", "/api/spnego-login", negotiate("alice")).statusCode());
    }

    /**
     * Replaces the whole SSO settings object, so rules and parameters from earlier tests do not
     * carry over. The enabled flag and protocol are set before the change, so the change can still
     * alter them.
     */
    private static void useSSO(SSOSettings.Protocol protocol, Consumer<SSOSettings> change) throws Exception {
        updateGeneralSettings(gs -> {
            gs.ssoSettings = new SSOSettings();
            gs.ssoSettings.enabled = true;
            gs.ssoSettings.protocol = protocol;
            change.accept(gs.ssoSettings);
        });
    }

    private static SSOSettings.RemappingRule rule(String from, String to) {
        SSOSettings.RemappingRule rule = new SSOSettings.RemappingRule();
        rule.ruleFrom = from;
        rule.ruleTo = to;
        return rule;
    }

    /**
     * Builds an unsigned SAML Response with the given status code suffix and NameID,
     * Base64-encoded (standard alphabet) as the form field; the values are inserted without XML
     * escaping.
     */
    private static String samlResponse(String status, String nameId) {
        String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">"
                + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:" + status + "\"/></samlp:Status>"
                + "<saml:Assertion><saml:Subject><saml:NameID>" + nameId + "</saml:NameID></saml:Subject></saml:Assertion></samlp:Response>";
        return Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the header as a name, value pair whose token is just the Base64 of the principal
     * text.
     */
    private static List<String> negotiate(String principal) {
        return List.of("Authorization", "Negotiate " + Base64.getEncoder().encodeToString(principal.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Fails with the body as message unless the answer is 200, then reads the "url" field of its
     * JSON body.
     */
    private static String redirectURL(HttpResponse<String> answer) {
        assertEquals(200, answer.statusCode(), answer.body());
        return JsonParser.parseString(answer.body()).getAsJsonObject().get("url").getAsString();
    }

    /**
     * Uses the raw query so that values are decoded only once, in form.
     */
    private static Map<String, String> query(String url) {
        return form(URI.create(url).getRawQuery());
    }

    /**
     * Splits on '&' and each pair at its first '='; only values are URL-decoded, and a repeated
     * name keeps its last value. For example, "code=c1&state=a%2Fb" gives code=c1 and state=a/b.
     */
    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }
}
