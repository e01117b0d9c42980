// Stand-in for the DIP platform's SPNEGO helper. It checks no Kerberos ticket: the Negotiate token
// is read as the base64 of the principal name ("login@REALM") and trusted as such. A real GSS token
// (ASN.1, first byte 0x60) cannot be read without the service's keytab and is refused.
package com.daltetra.dip.security.sso;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;

import net.sourceforge.spnego.SpnegoHttpServletResponse;
import net.sourceforge.spnego.SpnegoPrincipal;

public class SpnegoHelper {
    private static final Pattern PRINCIPAL = Pattern.compile("[\\w.$-]+(/[\\w.-]+)?(@[\\w.-]+)?");

    public static class SPNEGOAuthenticationBadRequest extends Exception {
        public SPNEGOAuthenticationBadRequest(String message) {
            super(message);
        }
    }

    public static class SPNEGONegotiationPending extends Exception {
        public SPNEGONegotiationPending(String message) {
            super(message);
        }
    }

    public static class SPNEGOAuthenticationFailure extends Exception {
        public SPNEGOAuthenticationFailure(String message) {
            super(message);
        }
    }

    /**
     * Without an Authorization header, answers 401 with "WWW-Authenticate: Negotiate" and throws
     * SPNEGONegotiationPending; a header of another scheme or an unreadable token is a bad request.
     */
    public SpnegoPrincipal authenticate(HttpServletRequest req, SpnegoHttpServletResponse resp)
            throws SPNEGOAuthenticationBadRequest, SPNEGONegotiationPending, SPNEGOAuthenticationFailure, IOException {
        String header = req.getHeader("Authorization");
        if (header == null || header.isBlank()) {
            resp.setHeader("WWW-Authenticate", "Negotiate");
            resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED, true);
            throw new SPNEGONegotiationPending("Negotiate challenge sent");
        }
        if (!header.regionMatches(true, 0, "Negotiate ", 0, 10)) {
            throw new SPNEGOAuthenticationBadRequest("Authorization header is not a Negotiate header");
        }
        byte[] token;
        try {
            token = Base64.getDecoder().decode(header.substring(10).trim());
        } catch (IllegalArgumentException e) {
            throw new SPNEGOAuthenticationBadRequest("Negotiate token is not base64");
        }
        if (token.length == 0) {
            throw new SPNEGOAuthenticationBadRequest("Empty Negotiate token");
        }
        if (token[0] == 0x60) {
            throw new SPNEGOAuthenticationFailure("Kerberos tickets cannot be verified by this stand-in");
        }
        String name = new String(token, StandardCharsets.UTF_8);
        if (!PRINCIPAL.matcher(name).matches()) {
            throw new SPNEGOAuthenticationFailure("Negotiate token does not name a principal");
        }
        return new SpnegoPrincipal(name);
    }
}
