// Stand-in for the DIP platform's OpenID Connect helper. It checks no signature: the authorization
// code is exchanged over HTTP at the token endpoint that the settings name, and the claims of the
// returned id_token (or of the userinfo endpoint) are read as they are, the JWT signature unchecked.
package com.daltetra.dip.security.sso;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.utils.Pair;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

public class OpenIDHelper {
    /** Path under the server URL where the identity provider sends the browser back with the code. */
    public static final String REDIRECT_PATH = "/login/openid-callback";
    private static final SecureRandom random = new SecureRandom();

    /** States handed out in redirect URLs and not yet used by a callback. */
    private static final Map<String, Boolean> pendingStates = Collections.synchronizedMap(new LinkedHashMap<>());

    private final SSOSettings.OpenIDParams params;
    private final Supplier<String> clientSecretDecryptor;

    public OpenIDHelper(SSOSettings.OpenIDParams params, Supplier<String> clientSecretDecryptor) {
        this.params = params;
        this.clientSecretDecryptor = clientSecretDecryptor;
    }

    public boolean isPKCEEnabled() {
        return params.usePKCE;
    }

    /** The authorization endpoint URL with a fresh state, and the PKCE code verifier (null when PKCE is off). */
    public Pair<SSORedirectURL, String> getRedirectURL(String dssUrl) throws URISyntaxException {
        if (StringUtils.isBlank(params.authorizationEndpoint)) {
            throw new URISyntaxException("", "The OpenID settings name no authorization endpoint");
        }
        URI endpoint = new URI(params.authorizationEndpoint);
        String state = randomToken(24);
        String codeVerifier = params.usePKCE ? randomToken(48) : null;
        Map<String, String> query = new LinkedHashMap<>();
        query.put("response_type", "code");
        query.put("client_id", params.clientId);
        query.put("redirect_uri", redirectURI(dssUrl));
        query.put("scope", StringUtils.defaultIfBlank(params.scope, "openid"));
        query.put("state", state);
        if (codeVerifier != null) {
            query.put("code_challenge", codeChallenge(codeVerifier));
            query.put("code_challenge_method", "S256");
        }
        pendingStates.put(state, Boolean.TRUE);
        String url = endpoint + (endpoint.getRawQuery() == null ? "?" : "&") + form(query);
        return new Pair<>(new SSORedirectURL(url), codeVerifier);
    }

    /**
     * Exchanges the code at the token endpoint (the state must be one handed out and not yet used)
     * and reads the login from the settings' identifier claim of the id_token, else of userinfo;
     * name and email from the standard claims.
     */
    public UserIdentity getUserIdentity(AuthCtx authCtx, String code, String state, String dssUrl, String codeVerifier)
            throws CodedException, IOException, InterruptedException {
        if (state == null || pendingStates.remove(state) == null) {
            throw new CodedException(OpenIDErrorCode.ERR_OPENID_INVALID_STATE, "Unknown or already used OpenID state");
        }
        Map<String, String> exchange = new LinkedHashMap<>();
        exchange.put("grant_type", "authorization_code");
        exchange.put("code", code);
        exchange.put("redirect_uri", redirectURI(dssUrl));
        exchange.put("client_id", params.clientId);
        String clientSecret = StringUtils.isBlank(params.clientSecret) ? null : clientSecretDecryptor.get();
        if (clientSecret != null) {
            exchange.put("client_secret", clientSecret);
        }
        if (codeVerifier != null) {
            exchange.put("code_verifier", codeVerifier);
        }
        HttpClient client = HttpClient.newHttpClient();
        HttpResponse<String> tokenResponse = client.send(HttpRequest.newBuilder(URI.create(params.tokenEndpoint))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(form(exchange))).build(), HttpResponse.BodyHandlers.ofString());
        if (tokenResponse.statusCode() != 200) {
            throw new CodedException(OpenIDErrorCode.ERR_OPENID_TOKEN_EXCHANGE_FAILED,
                    "Token endpoint answered " + tokenResponse.statusCode() + ": " + tokenResponse.body());
        }
        JsonObject tokens = JsonParser.parseString(tokenResponse.body()).getAsJsonObject();
        String claimKey = StringUtils.defaultIfBlank(params.claimKeyIdentifier, "sub");
        JsonObject claims = tokens.has("id_token") ? idTokenClaims(tokens.get("id_token").getAsString()) : new JsonObject();
        if (claim(claims, claimKey) == null && StringUtils.isNotBlank(params.userinfoEndpoint) && tokens.has("access_token")) {
            HttpResponse<String> userinfo = client.send(HttpRequest.newBuilder(URI.create(params.userinfoEndpoint))
                    .header("Authorization", "Bearer " + tokens.get("access_token").getAsString()).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            if (userinfo.statusCode() == 200) {
                claims = JsonParser.parseString(userinfo.body()).getAsJsonObject();
            }
        }
        String login = claim(claims, claimKey);
        if (login == null) {
            throw new CodedException(OpenIDErrorCode.ERR_OPENID_NO_IDENTIFIER_CLAIM, "No claim '" + claimKey + "' identifies the user");
        }
        UserIdentity identity = new UserIdentity(UserSourceType.LOCAL_NO_AUTH, login);
        identity.displayName = claim(claims, "name");
        identity.email = claim(claims, "email");
        return identity;
    }

    private static String redirectURI(String dssUrl) {
        return StringUtils.removeEnd(dssUrl, "/") + REDIRECT_PATH;
    }

    private static JsonObject idTokenClaims(String idToken) {
        String[] parts = idToken.split("\\.");
        if (parts.length < 2) {
            throw new IllegalArgumentException("The id_token is not a JWT");
        }
        return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String claim(JsonObject claims, String key) {
        JsonElement value = claims.get(key);
        return value == null || !value.isJsonPrimitive() || value.getAsString().isBlank() ? null : value.getAsString();
    }

    private static String codeChallenge(String codeVerifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String form(Map<String, String> values) {
        StringJoiner joiner = new StringJoiner("&");
        values.forEach((k, v) -> joiner.add(k + "=" + URLEncoder.encode(StringUtils.defaultString(v), StandardCharsets.UTF_8)));
        return joiner.toString();
    }
}
