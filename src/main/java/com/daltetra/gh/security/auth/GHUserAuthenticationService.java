/*
 * Resolves the user to log in as, for a local password, for the no-login mode of the general
 * settings, or for an identity that SSO vouches for. Password and SSO lookups first need an
 * authenticated admin context, checked by checkAdmin. Users are read and saved through UsersDAO.
 * Password login checks, in order, the login, the source type, the password and the enabled flag.
 * SSO login updates an existing user or provisions a new one.
 */
package com.daltetra.gh.security.auth;

import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.auth.ServerAuthenticationFailure;
import com.daltetra.dip.security.auth.UserAuthenticationException;
import com.daltetra.dip.security.auth.UserAuthenticationService;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserNotFoundException;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.sso.SSOSettings;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.security.GHAuthCtx;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Finds the user that credentials or a trusted source designate. The context given is the one the lookup runs
 * as, and must be an admin one.
 */
@Service
public class GHUserAuthenticationService extends UserAuthenticationService {
    @Autowired
    private UsersDAO usersDAO;

    public DkuUser authenticateWithPassword(GHAuthCtx authCtx, String login, String password)
            throws UserAuthenticationException, UnauthorizedException, UserDisabledException, ServerAuthenticationFailure, IOException {
        checkAdmin(authCtx);
        // Only a null password is refused here; an empty one goes on to the hash check.
        if (StringUtils.isEmpty(login) || password == null) {
            throw new UserAuthenticationException("Empty login or password");
        }
        // Tries the exact login first, then a unique case-insensitive match, so "Alice" can log in
        // as a stored "alice".
        UsersDAO.User user = getUserWithCaseSensitivenessRule(login);
        if (user == null) {
            throw new UserNotFoundException("User '" + login + "' does not exist");
        }
        // Only LOCAL users have their password checked; users provisioned by SSO are stored as
        // LOCAL_NO_AUTH and are refused here.
        if (user.sourceType != UserSourceType.LOCAL) {
            throw new UserAuthenticationException("User '" + user.login + "' cannot log in with a password (source " + user.sourceType + ")");
        }
        // The password is checked before the enabled flag, so only a caller who knows the password
        // learns that the account is disabled.
        if (!UsersDAO.checkPassword(user, password)) {
            throw new UserAuthenticationException("Wrong password for user '" + user.login + "'");
        }
        if (!user.enabled) {
            throw new UserDisabledException("User '" + user.login + "' is disabled");
        }
        return user;
    }

    /** The user that the no-login mode of the general settings logs everyone in as */
    public DkuUser authenticateWithNoLoginAuthMethod(boolean noLoginMode, String noLoginImpersonate)
            throws UnauthorizedException, UserNotFoundException, UserDisabledException, IOException {
        if (!noLoginMode) {
            throw new UnauthorizedException("No-login mode is not enabled");
        }
        if (StringUtils.isBlank(noLoginImpersonate)) {
            throw new UserNotFoundException("No-login mode names no user to log in as");
        }
        // Exact-case lookup, without the case fallback that password login uses.
        UsersDAO.User user = usersDAO.getUserOrNullUnsafe(noLoginImpersonate);
        if (user == null) {
            throw new UserNotFoundException("User '" + noLoginImpersonate + "' of the no-login mode does not exist");
        }
        if (!user.enabled) {
            throw new UserDisabledException("User '" + user.login + "' is disabled");
        }
        return user;
    }

    /**
     * For an identity that a trusted source (SSO) vouches for: the existing user, with its display name and email
     * updated from the identity; else a new user when the SSO settings provision users; else null.
     */
    public DkuUser syncOrProvisionFromTrustedSourceAtLoginTime(GHAuthCtx authCtx, UserIdentity identity, DkuUser existing)
            throws ServerAuthenticationFailure, UserNotFoundException, UserDisabledException, UnauthorizedException {
        checkAdmin(authCtx);
        // With no stored user, provisioning decides, and it returns null when auto-provisioning is
        // off.
        if (existing == null) {
            return provision(identity);
        }
        // A disabled user is refused before any field is updated.
        if (!existing.enabled) {
            throw new UserDisabledException("User '" + existing.login + "' is disabled");
        }
        boolean changed = false;
        // Only a non-null identity value that differs replaces the stored one; a null in the
        // identity never clears a stored value.
        if (identity.displayName != null && !identity.displayName.equals(existing.displayName)) {
            existing.displayName = identity.displayName;
            changed = true;
        }
        if (identity.email != null && !identity.email.equals(existing.email)) {
            existing.email = identity.email;
            changed = true;
        }
        // The users file is written only when something changed, so repeated logins with the same
        // identity leave it untouched.
        if (changed) {
            try {
                // existing must be a UsersDAO.User for this cast; saveUser replaces the stored
                // entry that has the same login.
                usersDAO.saveUser((UsersDAO.User) existing);
            } catch (IOException e) {
                // A storage failure fails the login instead of letting it go ahead with unsaved
                // details.
                throw new ServerAuthenticationFailure("Cannot update user '" + existing.login + "'", e);
            }
        }
        return existing;
    }

    private DkuUser provision(UserIdentity identity) throws ServerAuthenticationFailure {
        // No user is created when the SSO settings are missing or auto-provisioning is off.
        SSOSettings settings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().ssoSettings;
        if (settings == null || !settings.autoProvisionUsers) {
            return null;
        }
        UsersDAO.User user = new UsersDAO.User();
        user.login = identity.login;
        // LOCAL_NO_AUTH keeps a provisioned user from logging in with a password, since password
        // login accepts only LOCAL.
        user.sourceType = UserSourceType.LOCAL_NO_AUTH;
        // Falls back to the login when SSO gives no display name.
        user.displayName = identity.displayName != null ? identity.displayName : identity.login;
        user.email = identity.email;
        // The new user gets the groups configured for provisioning, and with them their
        // permissions.
        user.groups.addAll(settings.autoProvisionGroups);
        try {
            // addUser throws IllegalArgumentException for a login already stored with the same
            // case; this exception is not caught here.
            usersDAO.addUser(user);
        } catch (IOException e) {
            throw new ServerAuthenticationFailure("Cannot provision user '" + identity.login + "'", e);
        }
        return user;
    }

    /**
     * The user of exactly this login, else the only user whose login differs from it by case alone, else null.
     */
    public UsersDAO.User getUserWithCaseSensitivenessRule(String login) throws ServerAuthenticationFailure {
        try {
            UsersDAO.User exact = usersDAO.getUserOrNullUnsafe(login);
            if (exact != null) {
                return exact;
            }
            // Example: for "Alice", with stored users "alice" and "bob", the single match is
            // returned; with both "alice" and "ALICE" stored, the two matches give null.
            List<UsersDAO.User> matches = usersDAO.listUsersUnsafe().stream()
                    .filter(u -> u.login.equalsIgnoreCase(login)).collect(Collectors.toList());
            return matches.size() == 1 ? matches.get(0) : null;
        } catch (IOException e) {
            throw new ServerAuthenticationFailure("Cannot read users", e);
        }
    }

    private static void checkAdmin(GHAuthCtx authCtx) throws UnauthorizedException {
        // Refuses a null context, an unauthenticated one, and any context that is not admin.
        if (authCtx == null || authCtx.getAuthSource() == GHAuthCtx.AuthSource.NONE || !authCtx.isAdmin()) {
            throw new UnauthorizedException("Looking up users needs an admin context");
        }
    }
}
