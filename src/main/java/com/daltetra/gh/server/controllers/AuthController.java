/*
 * Spring controller that exposes the interactive sign-in endpoints: password login, a no-login
 * mode, SAML and OpenID single sign-on, SPNEGO negotiation, and logout. Each successful path
 * reports the user to loginEventService first and then asks authService to create a session for
 * that user's login. The SAML, OpenID and SPNEGO paths first build a UserIdentity from the
 * provider's answer. They then pass it through linkToDSSUser, which remaps the login and syncs or
 * provisions the matching user. A null result there is answered as an authentication failure.
 * Password failures are padded by sleepConstantTime to a target duration measured from the start
 * of the request.
 */
package com.daltetra.gh.server.controllers;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.DkuLoginEventService;
import com.daltetra.dip.security.auth.ServerAuthenticationFailure;
import com.daltetra.dip.security.auth.UserAuthenticationException;
import com.daltetra.dip.security.auth.UserAuthenticationService;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserNotFoundException;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.sso.OpenIDErrorCode;
import com.daltetra.dip.security.sso.SSORedirectURL;
import com.daltetra.dip.security.sso.SpnegoHelper;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.security.GHAuthCtx;
import com.daltetra.gh.security.auth.GHUserAuthenticationService;
import com.daltetra.gh.security.auth.UIAuthService;
import com.daltetra.gh.security.sso.GHSSOService;
import com.lastpass.saml.AttributeSet;
import com.lastpass.saml.SAMLException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Optional;

import net.sourceforge.spnego.SpnegoHttpServletResponse;
import net.sourceforge.spnego.SpnegoPrincipal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class AuthController extends DIPInternalControllerBase {

	private static final DKULogger logger = DKULogger.getLogger("dku.auth");

	/**
	 * Property name and default for the longest login string accepted; longer input is turned away
	 * before any authentication is tried.
	 */
	private static final String DKU_MAX_LOGIN_SIZE = "dku.max.login.size";
	private static final int DEFAULT_MAX_LOGIN_SIZE = 241;

	@Autowired
	private UIAuthService authService;

	@Autowired
	private TransactionService transactionService;

	@Autowired
	private AuditTrailService auditTrailService;

	@Autowired
	private GHSSOService ssoAssistants;

	@Autowired
	private GHUserAuthenticationService userAuthenticationService;

	@Autowired
	private DkuLoginEventService loginEventService;

	@AuditInline
	@RequestMapping(value = "/api/login", method = RequestMethod.POST)
	@GovernAction(ActionType.LOGIN)
	public void login(
			HttpServletRequest req,
			HttpServletResponse resp,
			@RequestParam("login") String inputLogin,
			@RequestParam("password") String password) {

		// Taken before any check, so sleepConstantTime pads the whole request, including the SAAS
		// check and the authentication attempt.
		long loginStart = System.currentTimeMillis();

		try {
			// On a SAAS instance this throws IllegalArgumentException, which lands in the outer
			// catch and yields a 500 plus a login-error event.
			assertNotSaasInstance();

			int maxLoginSize = DKUApp.getProperty(DKU_MAX_LOGIN_SIZE, DEFAULT_MAX_LOGIN_SIZE);
			// A null login passes this guard, and a length equal to the limit is accepted; with
			// the default 241, a 242-character login is rejected here. This early return neither
			// pads the timing nor records a login-error event.
			if (inputLogin != null && inputLogin.length() > maxLoginSize) {
				logger.warnV("Rejecting too long login input (" + inputLogin.length()
						+ " characters > limit " + maxLoginSize + "). Login size can be increased using the dip property 'dku.max.login.size'");
				resp.setStatus(HttpStatus.UNAUTHORIZED.value());
				resp.getWriter().write("Authentication failed.");
				return;
			}

			logger.infoV("Start authentication of login '%s' with Login/Password method", inputLogin);

			try {
				DkuUser dkuUser = userAuthenticationService.authenticateWithPassword(GHAuthCtx.internalAdminAuth(), inputLogin, password);
				logger.infoV("Authentication success for login '%s'", dkuUser.getLogin());

				// The success event is recorded before the session is created; if createSession
				// throws, the outer catch also records a login error and answers 500.
				loginEventService.onPasswordBasedLoginSuccess(req, dkuUser);
				authService.createSession(resp, dkuUser.getLogin());
			} catch (UserAuthenticationException | UnauthorizedException e) {
				logger.infoV("Authentication failed for login '%s': %s", inputLogin, e.getMessage());
				sleepConstantTime(loginStart);
				loginEventService.onLoginError(inputLogin);
				resp.setStatus(HttpStatus.UNAUTHORIZED.value());
				resp.getWriter().write("Authentication failed.");
			} catch (UserAuthenticationService.UserDisabledException e) {
				logger.infoV("Authentication failed for login '%s': %s", inputLogin, e.getMessage());
				sleepConstantTime(loginStart);
				loginEventService.onLoginError(inputLogin);
				resp.setStatus(HttpStatus.UNAUTHORIZED.value());
				resp.getWriter().write("User is disabled");
			}
		} catch (Exception e) {
			logger.errorV(e, "Error while trying to log user '%s'", inputLogin);
			sleepConstantTime(loginStart);
			loginEventService.onLoginError(inputLogin);
			resp.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
		}
	}

	/**
	 * No timing padding and no local catch here: any exception from settings lookup or
	 * authentication propagates to the caller.
	 */
	@AuditNotNeeded
	@RequestMapping(value = "/api/no-login-login", method = RequestMethod.POST)
	@GovernAction(ActionType.LOGIN) 
	public void noLoginLogin(HttpServletRequest req, HttpServletResponse resp) throws Exception {

		logger.infoV("Start No login login");
		
		// The stored general settings decide the mode and the impersonated user used for this
		// login.
		GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
		DkuUser dkuUser = userAuthenticationService.authenticateWithNoLoginAuthMethod(gs.noLoginMode, gs.noLoginImpersonate);
		loginEventService.onNoLoginLoginSuccess(dkuUser);
		authService.createSession(resp, dkuUser.getLogin());

		logger.infoV("Authentication success to user '%s'", dkuUser.getLogin());
	}

	@RequestMapping(value = "/api/get-saml-redirect-url", method = RequestMethod.POST)
	public void getSAMLRedirectURL(HttpServletRequest req, HttpServletResponse resp, @RequestParam String redirectTo) throws SAMLException, IOException {
		// Writes the SAML redirect URL built for redirectTo as JSON.
		writeJSON(resp, ssoAssistants.saml().getRedirectURL(redirectTo));
	}

	@RequestMapping(value = "/api/saml-callback", method = RequestMethod.POST)
	@GovernAction(ActionType.LOGIN) 
	public void samlLogin(HttpServletRequest req,HttpServletResponse resp) {

		logger.infoV("Start SSO SAML callback");

		// Declared outside the try so the catch can still report which login failed, or
		// "<unknown>" if no identity was extracted yet.
		UserIdentity userIdentity = null;
		try {
			// The relay state is consumed before the response is validated; its value is the
			// target for the success redirect.
			String redirectTo = ssoAssistants.saml().consumeRelayState(req.getParameter("RelayState"));
			String authResponse = req.getParameter("SAMLResponse");
			AttributeSet aset = ssoAssistants.saml().validateResponse(authResponse);
			logger.info("SAML response validated, Attribute Set:\n" + JSON.prettyLog(aset));

			userIdentity = ssoAssistants.saml().getUserIdentity(aset);
			logger.info("Extracted user identity from SSO before remapping: " + userIdentity);
			// UserIdentity ready to be used to link to DSS user
			DkuUser dkuUser = linkToDSSUser(userIdentity);
			// A null user means no account could be matched or provisioned; the answer is a bare
			// 401 with no redirect.
			if(dkuUser != null) {
				logger.infoV("Authentication success for login '%s'", dkuUser.getLogin());

				loginEventService.onSSOLoginSuccess(dkuUser);
				authService.createSession(resp, dkuUser.getLogin());
				resp.setStatus(HttpStatus.MOVED_TEMPORARILY.value());
				resp.setHeader("Location", redirectTo);
			} else {
				logger.infoV("Authentication failed for login '%s'", userIdentity.login);

				loginEventService.onLoginError(userIdentity.login);
				resp.setStatus(HttpStatus.UNAUTHORIZED.value());
			}
		} catch (Exception e) {
			logger.error("SAML login failed", e);
			// Every exception in this flow becomes a redirect to the SSO error page, carrying only
			// the desensitized message in the query string.
			resp.setStatus(HttpStatus.MOVED_TEMPORARILY.value());
			resp.setHeader("Location", "/sso-error?error=SAML%20Login%20failed&errorDescription=" + UserAuthenticationService.getDesensitizedMessageForUserAuthenticationException(e));

			loginEventService.onLoginError(userIdentity != null ? userIdentity.login : "<unknown>");
		}
	}

	@RequestMapping(value = "/api/get-openid-redirect-url", method = RequestMethod.GET)
	public void getOpenIDRedirectURL(HttpServletRequest req, HttpServletResponse resp, @RequestParam String dssUrl) throws IOException, URISyntaxException {

		try {
			Assert.notNull(dssUrl, "dssUrl must not be null");
		} catch (IllegalArgumentException e) {
			logger.warn("Missing parameter", e);
			resp.setStatus(HttpStatus.BAD_REQUEST.value());
			return;
		}

		// The first element of the pair is the redirect URL and the second the PKCE code verifier.
		// The verifier goes into a cookie so that openidCallback can read it back.
		Pair<SSORedirectURL, String> redirectURLAndCodeVerifier = ssoAssistants.openid().getRedirectURL(dssUrl);
		authService.createPKCECodeVerifierCookie(resp, redirectURLAndCodeVerifier.second);
		
		writeJSON(resp, redirectURLAndCodeVerifier.first);
	}

	/** 
	 * @param state the random String used in the request
	 * @param dssUrl the URL of the DSS instance
	 */
	@RequestMapping(value = "/api/openid-callback", method = RequestMethod.POST)
	@GovernAction(ActionType.LOGIN) 
	public void openidCallback(
			HttpServletRequest req,
			HttpServletResponse resp,
			@RequestParam String code,
			@RequestParam String state,
			@RequestParam String dssUrl) throws Exception {

		logger.infoV("Start SSO OpenID callback");

		UserIdentity userIdentity;

		// With PKCE enabled, the verifier cookie set by getOpenIDRedirectURL is required. If it is
		// missing, a CodedException propagates before any exchange.
		if (ssoAssistants.openid().isPKCEEnabled()) {
			Optional<String> codeVerifier = authService.getCodeVerifierFromCookie(req);

			if (!codeVerifier.isPresent()) {
				throw new CodedException(OpenIDErrorCode.ERR_OPENID_PKCE_CODE_VERIFIER_MISSING, "Couldn't exchange the authorization code, the PKCE code verifier is missing. Please contact your administrator.");
			}

			// The cookie is deleted before the code exchange, so a verifier is used for one
			// callback only, even if that exchange then fails.
			authService.deletePKCECodeVerifierCookie(resp);

			userIdentity = ssoAssistants.openid().getUserIdentity(GHAuthCtx.internalAdminAuth(), code, state, dssUrl, codeVerifier.get());
		} else {
			// Without PKCE, a null verifier is passed. Exceptions from getUserIdentity in either
			// branch propagate unchanged, since they are outside the try below.
			userIdentity = ssoAssistants.openid().getUserIdentity(GHAuthCtx.internalAdminAuth(), code, state, dssUrl, null);
		}

		logger.info("Extracted user identity from SSO before remapping: " + userIdentity);

		// UserIdentity ready to be used to link to DSS user
		try {
			DkuUser dkuUser = linkToDSSUser(userIdentity);
			if(dkuUser != null) {
				logger.infoV("Authentication success for login '%s'", dkuUser.getLogin());

				loginEventService.onSSOLoginSuccess(dkuUser);
				authService.createSession(resp, dkuUser.getLogin());
				// Success answers 201 rather than a redirect, unlike the SAML and SPNEGO paths.
				resp.setStatus(HttpStatus.CREATED.value());
			} else {
				logger.warnV("Authentication failed for login '%s'", userIdentity.login);

				loginEventService.onLoginError(userIdentity.login);
				resp.setStatus(HttpStatus.UNAUTHORIZED.value());
			}
		} catch (Exception e) {
			logger.warnV(e, "OpenID authentication failed for login '%s'", userIdentity.login);

			loginEventService.onLoginError(userIdentity.login);
			resp.setStatus(HttpStatus.UNAUTHORIZED.value());
			// After a 401 status and a login-error event, a desensitized version of the exception
			// is thrown on to the caller.
			throw UserAuthenticationService.getDesensitizedExceptionForUserAuthenticationException(e);
		}
	}

	@RequestMapping("/api/spnego-login")
	@GovernAction(ActionType.LOGIN) 
	public void spnegoLogin(HttpServletRequest req, HttpServletResponse resp) throws Exception {

		// The wrapper is handed to the SPNEGO helper so the negotiation exchange can be written to
		// the client.
		SpnegoHttpServletResponse spnegoResponse = new SpnegoHttpServletResponse(resp);

		logger.infoV("Start SPNEGO");

		SpnegoPrincipal principal;

		try {
			principal = ssoAssistants.spnego().authenticate(req, spnegoResponse);
		} catch (SpnegoHelper.SPNEGOAuthenticationBadRequest e) {
			logger.info("Bad request: " + e.getMessage());
			resp.setStatus(HttpStatus.BAD_REQUEST.value());
			resp.getWriter().write(e.getMessage());
			return;
		} catch (SpnegoHelper.SPNEGONegotiationPending e) {
			// Negotiation needs another round trip; resp is left as the SPNEGO exchange set it.
			logger.info("SPNEGO auth loop not yet done");
			return;
		} catch (SpnegoHelper.SPNEGOAuthenticationFailure e) {
			logger.error("SPNEGO authentication failed.", e);
			resp.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
			return;
		}

		// The principal name becomes the login with source type LOCAL_NO_AUTH; the realm is only
		// logged.
		UserIdentity userIdentity = new UserIdentity(UserSourceType.LOCAL_NO_AUTH, principal.getName());

		logger.info("Got SPNEGO login with realm=" + principal.getRealm() + " and inputLogin=" + userIdentity.login);

		// UserIdentity ready to be used to link to DSS user
		try {
			DkuUser dkuUser = linkToDSSUser(userIdentity);
			if(dkuUser != null){
				logger.infoV("Authentication success for login '%s'", dkuUser.getLogin());

				loginEventService.onSSOLoginSuccess(dkuUser);
				authService.createSession(resp, dkuUser.getLogin());
				resp.setStatus(HttpStatus.MOVED_TEMPORARILY.value());
				resp.setHeader("Location", "/");
			} else {
				logger.infoV("Authentication failed for login '%s'", userIdentity.login);

				loginEventService.onLoginError(userIdentity.login);
				resp.setStatus(HttpStatus.UNAUTHORIZED.value());
			}
		} catch (Exception e) {
			loginEventService.onLoginError(userIdentity.login);
			logger.error("SPNEGO authentication failed.", e);
			resp.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
		}
	}

	@AuditedCall({"msgType", "logout"})
	@RequestMapping(value = "/api/logout", method = RequestMethod.POST)
	public void logout(HttpServletRequest req, HttpServletResponse resp) throws IOException  {
		// Throws IllegalArgumentException out of the call on a SAAS instance, before the session
		// is touched.
		assertNotSaasInstance();
		AuthCtx user;

		// The current user is resolved inside a read transaction and before the session is
		// destroyed, so the logout event can still name who logged out.
		try (Transaction t = transactionService.beginRead()) {
			user = authService.getUser(req);
		}
		authService.destroyCurrentSession(req, resp);

		if (user != null) {
			loginEventService.onLogout(user);
		}
	}

	/**
	 * Mutates the caller's UserIdentity: after this returns, userIdentity.login holds the remapped
	 * login. That is why the callers' failure logs show the remapped value.
	 */
	protected DkuUser linkToDSSUser(UserIdentity userIdentity) throws ServerAuthenticationFailure, UserNotFoundException, UserAuthenticationService.UserDisabledException, UnauthorizedException {

		// First, we need to remap the identity if necessary
		userIdentity.login = ssoAssistants.userMapper().remapProvidedLogin(userIdentity.login);

		logger.infoV("Finding a matching DSS user for login '%s' or provision it if possible", userIdentity.login);

		// The existing account is looked up by the remapped login under the case-sensitivity rule
		// and handed in with the identity, so the service can sync it or provision a new one.
		return userAuthenticationService.syncOrProvisionFromTrustedSourceAtLoginTime(
				GHAuthCtx.internalAdminAuth(),
				userIdentity,
				userAuthenticationService.getUserWithCaseSensitivenessRule(userIdentity.login)
				);
	}

	private void assertNotSaasInstance() {
		// The SAAS flag is read inside a read transaction that is closed even when the exception
		// is thrown.
		try (Transaction t = transactionService.beginRead()) {
			if (ApplicationConfigurator.isSAASAuth()) {
				throw new IllegalArgumentException("Cannot login/logout on a SAAS instance");
			}
		}
	}

	/**
	 * Pads a failed attempt up to the target time, 2000 ms unless the parameter overrides it. A
	 * failure after 350 ms sleeps 1650 ms, while one after 2500 ms does not sleep. A negative
	 * elapsed time, from a clock moved back, also skips the sleep. An interrupt during the sleep
	 * is rethrown as a RuntimeException.
	 */
	private void sleepConstantTime(long loginStart) {
		long authFailureTargetTime = ApplicationConfigurator.getParams().getLongParam("dku.security.login.authFailureTargetTime", 2000);
		long timeAlreadySpent = System.currentTimeMillis() - loginStart;
		if (timeAlreadySpent >= 0 && timeAlreadySpent < authFailureTargetTime) {
			try {
				Thread.sleep(authFailureTargetTime - timeAlreadySpent);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
