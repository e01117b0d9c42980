package com.daltetra.gh.security.auth;

import com.daltetra.dip.security.auth.NotLoggedInException;
import com.daltetra.dip.security.model.PublicAPIKey;
import com.daltetra.gh.security.GHAuthCtx;
import com.daltetra.gh.server.api.auth.PublicAPIKeysService;
import com.daltetra.gh.server.services.UsersService;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Who calls: the user of the session whose random token the request's cookie carries, else the API key in the
 * Authorization header. Sessions live in this process until logout. The user behind a session is read again
 * at each call, so a removed or disabled user is refused at once.
 */
@Service
public class UIAuthService {
    public static final String SESSION_COOKIE = "govern-session";
    public static final String PKCE_CODE_VERIFIER_COOKIE = "govern-pkce-code-verifier";
    /**
     * 600 seconds is 10 minutes. After that, the browser drops the verifier cookie.
     */
    private static final int PKCE_COOKIE_MAX_AGE_SECONDS = 600;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Session token to login */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    @Autowired
    private UsersService usersService;

    @Autowired
    private PublicAPIKeysService apiKeysService;

    public void createSession(HttpServletResponse resp, String login) {
        // 32 random bytes give a URL-safe token of 43 characters without padding.
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        // Kept in memory only, so a restart of the process ends every session.
        sessions.put(token, login);
        // A max age of -1 makes a browser-session cookie, dropped when the browser closes. The
        // server-side entry stays until logout.
        resp.addCookie(cookie(SESSION_COOKIE, token, -1));
    }

    public void destroyCurrentSession(HttpServletRequest req, HttpServletResponse resp) {
        getCookie(req, SESSION_COOKIE).ifPresent(sessions::remove);
        // A max age of 0 makes the browser delete the cookie. The empty value would never match
        // anyway, since getCookie skips empty values.
        resp.addCookie(cookie(SESSION_COOKIE, "", 0));
    }

    /** The caller, or null when the request carries neither a live session nor a known API key */
    public GHAuthCtx getUser(HttpServletRequest req) throws IOException {
        // An unknown token maps to empty and falls through to the API key check.
        Optional<String> login = getCookie(req, SESSION_COOKIE).map(sessions::get);
        if (login.isPresent()) {
            // A session takes precedence over an API key when both are present.
            return GHAuthCtx.forUserFromUI(usersService, login.get(), null);
        }
        PublicAPIKey key = apiKeysService.getKeyFromRequest(req);
        if (key != null) {
            return GHAuthCtx.forAPIKey(key);
        }
        return null;
    }

    public GHAuthCtx getMandatoryUser(HttpServletRequest req) throws IOException {
        GHAuthCtx user = getUser(req);
        if (user == null) {
            throw new NotLoggedInException("Not logged in");
        }
        return user;
    }

    /** No cookie for a null verifier (PKCE off) */
    public void createPKCECodeVerifierCookie(HttpServletResponse resp, String codeVerifier) {
        if (codeVerifier == null) {
            return;
        }
        resp.addCookie(cookie(PKCE_CODE_VERIFIER_COOKIE, codeVerifier, PKCE_COOKIE_MAX_AGE_SECONDS));
    }

    public Optional<String> getCodeVerifierFromCookie(HttpServletRequest req) {
        return getCookie(req, PKCE_CODE_VERIFIER_COOKIE);
    }

    public void deletePKCECodeVerifierCookie(HttpServletResponse resp) {
        resp.addCookie(cookie(PKCE_CODE_VERIFIER_COOKIE, "", 0));
    }

    private static Cookie cookie(String name, String value, int maxAge) {
        Cookie c = new Cookie(name, value);
        c.setPath("/");
        c.setMaxAge(maxAge);
        return c;
    }

    private static Optional<String> getCookie(HttpServletRequest req, String name) {
        // Servlet getCookies returns null, not an empty array, when the request carries no
        // cookies.
        if (req.getCookies() == null) {
            return Optional.empty();
        }
        // Empty values are skipped so a cleared cookie reads as absent. The first non-empty match
        // wins.
        return Arrays.stream(req.getCookies()).filter(c -> name.equals(c.getName()) && !c.getValue().isEmpty())
                .map(Cookie::getValue).findFirst();
    }
}
