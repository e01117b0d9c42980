// Stand-in for the DIP platform's DkuLoginEventService: records logins, failed logins and logouts as audit events.
package com.daltetra.dip.security.auth;

import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DkuLoginEventService {
    @Autowired
    private AuditTrailService auditTrailService;

    public void onPasswordBasedLoginSuccess(HttpServletRequest request, DkuUser user) {
        auditTrailService.generic("login").with("method", "password").with("login", user.getLogin())
                .with("clientIP", request.getRemoteAddr()).emit();
    }

    public void onNoLoginLoginSuccess(DkuUser user) {
        auditTrailService.generic("login").with("method", "no-login").with("login", user.getLogin()).emit();
    }

    public void onSSOLoginSuccess(DkuUser user) {
        auditTrailService.generic("login").with("method", "sso").with("login", user.getLogin()).emit();
    }

    public void onLoginError(String login) {
        auditTrailService.generic("login-failed").with("login", login).emit();
    }

    public void onLogout(AuthCtx authCtx) {
        auditTrailService.generic("logout").with("login", authCtx.getIdentifier()).emit();
    }
}
