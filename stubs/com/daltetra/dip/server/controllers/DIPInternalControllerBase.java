// Stand-in for the DIP platform's DIPInternalControllerBase: the base of the internal API controllers, writing JSON
// answers and turning the exceptions that calls throw into JSON error answers: 400 for invalid input, 401 when
// not logged in or a sign-on step is refused, 403 when refused, 404 when not found, 500 otherwise.
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.auth.NotLoggedInException;
import com.daltetra.dip.security.auth.UserAuthenticationException;
import com.daltetra.dip.security.auth.UserAuthenticationService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.TypeMismatchException;
import org.springframework.web.ErrorResponse;
import org.springframework.web.bind.annotation.ExceptionHandler;

public abstract class DIPInternalControllerBase {
    private static final DKULogger logger = DKULogger.getLogger("dku.controllers");

    protected void writeJSON(HttpServletResponse resp, Object o) throws IOException {
        resp.setContentType("application/json;charset=utf-8");
        resp.getWriter().write(JSON.json(o));
    }

    public static int statusFor(Throwable e) {
        if (e instanceof NotLoggedInException || e instanceof UserAuthenticationException || e instanceof UserAuthenticationService.UserDisabledException
                || e instanceof CodedException) {
            return 401;
        }
        if (e instanceof DKUSecurityException || e instanceof SecurityException || e instanceof LimitsStatusComputer.LicenseLimitException) {
            return 403;
        }
        if (e instanceof NotFoundException) {
            return 404;
        }
        if (e instanceof IllegalArgumentException || e instanceof TypeMismatchException) {
            return 400;
        }
        if (e instanceof ErrorResponse errorResponse) {
            return errorResponse.getStatusCode().value();
        }
        return 500;
    }

    @ExceptionHandler(Exception.class)
    public void handleException(Exception e, HttpServletResponse resp) throws IOException {
        int status = statusFor(e);
        if (status >= 500) {
            logger.error("Call failed", e);
        } else {
            logger.info("Call refused (" + status + "): " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        if (resp.isCommitted()) {
            return;
        }
        resp.resetBuffer();
        resp.setStatus(status);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("errorType", e.getClass().getSimpleName());
        body.put("message", e.getMessage());
        writeJSON(resp, body);
    }
}
