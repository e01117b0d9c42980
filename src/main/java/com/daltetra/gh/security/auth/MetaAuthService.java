package com.daltetra.gh.security.auth;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.gh.security.GHAuthCtx;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The caller of a request from any source (session cookie or API key), without the XSRF check of UI calls.
 */
@Service
public class MetaAuthService {
    @Autowired
    private UIAuthService uiAuthService;

    /**
     * Returns null, not an exception, for a request with neither a live session nor a known key.
     * The caller decides whether that is allowed.
     */
    public AuthCtxUsage getWithContextFromAnyOrNullNoXSRF(HttpServletRequest request) throws IOException, DKUSecurityException {
        GHAuthCtx authCtx = uiAuthService.getUser(request);
        return authCtx == null ? null : new AuthCtxUsage(authCtx);
    }
}
