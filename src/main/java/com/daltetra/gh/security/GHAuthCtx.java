/*
 * Describes who is making a request: a UI user, a personal API key, a global API key, or no one,
 * together with group memberships and effective group-level permissions. Static factories build
 * contexts from logins, user records, API keys and internal admin keys, and each one sets the
 * AuthSource that later switches use to answer identity, impersonation and admin questions.
 * refresh rebuilds a context from current stored data inside a read transaction, keeps the via
 * chain and parentUser, and refreshes each immediate parent in turn. A static block registers a
 * JSON adapter that rebuilds a context field by field and chooses the API key class from the auth
 * source.
 */
package com.daltetra.gh.security;

import com.daltetra.common.server.APIKeyBase;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.NotLoggedInException;
import com.daltetra.dip.security.model.PublicAPIKey;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.gh.security.model.ConfigurablePublicAPIKey;
import com.daltetra.gh.security.model.GlobalScopePublicAPIKeyWithGroups;
import com.daltetra.gh.security.model.LegacyGlobalScopePublicAPIKey;
import com.daltetra.gh.security.model.PersonalPublicAPIKey;
import com.daltetra.gh.server.api.auth.PublicAPIKeysService;
import com.daltetra.gh.server.services.UsersService;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GHAuthCtx extends AuthCtx {
    /**
     * Format string with one %s, filled with the login of the rejected user.
     */
    public static final String PERMISSION_DENIED_USER_DISABLED_MESSAGE = "Permission denied: user '%s' is disabled";

    /**
     * Effective permissions resolved when the context is built; the copy constructor deep-copies
     * them, and getPermissions and isAdmin read them.
     */
    private UsersDAO.GroupPermissions userGroupLevelPermissions;

    /**
     * Result holder: ok() leaves reason null, nok(reason) sets ok to false and records why.
     */
    public static class CanUseAndReason {
        public boolean ok;
        public String reason;
        public static CanUseAndReason ok() {
            CanUseAndReason ret = new CanUseAndReason();
            ret.ok = true;
            return ret;
        }
        public static CanUseAndReason nok(String reason) {
            CanUseAndReason ret = new CanUseAndReason();
            ret.ok = false;
            ret.reason = reason;
            return ret;
        }
    }

    /**
     * Private, so the static factories and the JSON adapter are the only code that picks the auth
     * source.
     */
    private GHAuthCtx(AuthSource authSource) {
        super(authSource);
    }

    public GHAuthCtx() {}

    public GHAuthCtx(GHAuthCtx authCtx) {
        super(authCtx);
        // Deep-copies the permissions so changes on the copy do not reach the original; null stays
        // null.
        userGroupLevelPermissions = authCtx.userGroupLevelPermissions != null ? authCtx.userGroupLevelPermissions.deepCopy() : null;
    }

    @Override
    public GHAuthCtx deepCopy() {
        return new GHAuthCtx(this);
    }

    /**
     * The assert runs only when assertions are enabled; otherwise the cast is the only check.
     */
    public PublicAPIKey getAsPublicAPIKey() {
        assert authSource == AuthCtx.AuthSource.PERSONAL_API_KEY || isConfigurableAPIKey();
        return (PublicAPIKey) apiKey;
    }

    /**
     * Stores the copy from JSON.deepCopy and nulls its key field, so this context does not hold
     * the secret key value.
     */
    private void setAndSanitizeKey(PublicAPIKey apiKey) {
        this.apiKey = JSON.deepCopy(apiKey);
        this.apiKey.key = null; // Unset the private key field
    }

    /**
     * Re-reads the user or API key behind this context, and refreshes the immediate parent too
     */
    public GHAuthCtx refresh() throws IOException, DKUSecurityException {
        // Reuses the current read transaction or opens one; try-with-resources closes it on every
        // exit, including the early return and the exceptions below.
        try (Transaction t = SpringUtils.getBean(TransactionService.class).retrieveOrBeginRead()) {
            GHAuthCtx newAuthCtx = null;
            switch (getAuthSource()) {
                case USER_FROM_UI:
                    // Rebuilds from the stored user through forUserFromUI, so a user who has since
                    // been deleted or disabled ends up with NotLoggedInException.
                    newAuthCtx = GHAuthCtx.forUserFromUI(SpringUtils.getBean(UsersService.class), this.getAssociatedDSSUserMand(), userAccessToken);
                    break;
                case CONFIGURABLE_API_KEY_PROJECT:
                    throw new Error("unreachable");
                case GLOBAL_API_KEY_WITH_GROUPS:
                case CONFIGURABLE_API_KEY_GLOBAL:
                case PERSONAL_API_KEY:
                    // A missing key here, or a key no longer found by id, both end the session
                    // with NotLoggedInException instead of leaving stale permissions in place.
                    if (apiKey == null) {
                        throw new NotLoggedInException("Invalid API key");
                    }
                    PublicAPIKeysService apiKeysService = SpringUtils.getBean(PublicAPIKeysService.class);
                    PublicAPIKey refreshedApiKey = apiKeysService.getKeyById(apiKey.id);
                    if (refreshedApiKey == null) {
                        throw new NotLoggedInException("Invalid API key");
                    }
                    newAuthCtx = GHAuthCtx.forAPIKey(refreshedApiKey);
                    break;
                default:
                    // NONE and any other source are returned as they are, without copying via or
                    // refreshing parents.
                    return this;
            }

            // via gets a new list so the two contexts do not share it; immediateParent is
            // refreshed recursively, so a chain of two parents means two more lookups.
            newAuthCtx.via = new ArrayList<>(this.via);
            newAuthCtx.parentUser = this.parentUser;
            newAuthCtx.immediateParent = this.immediateParent != null ? this.immediateParent.refresh() : null;
            return newAuthCtx;
        }
    }

    public ConfigurablePublicAPIKey getAsConfigurableAPIKey() {
        assert isConfigurableAPIKey();
        return (ConfigurablePublicAPIKey) apiKey;
    }

    /**
     * Counts GLOBAL_API_KEY_WITH_GROUPS as configurable, so getAsConfigurableAPIKey and
     * getDSSUserForImpersonation treat it like the other global keys.
     */
    public boolean isConfigurableAPIKey() {
        return authSource == AuthSource.CONFIGURABLE_API_KEY_GLOBAL ||
               authSource == AuthSource.CONFIGURABLE_API_KEY_PROJECT ||
               authSource == AuthSource.GLOBAL_API_KEY_WITH_GROUPS;
    }

    /**
     * Returns a login only for UI users and personal keys; key-only sources and NONE give null.
     */
    public String getAssociatedDSSUser() {
        switch (authSource) {
            case USER_FROM_UI:
                assert realUserLogin != null;
                return realUserLogin;
            case GLOBAL_API_KEY_WITH_GROUPS:
            case CONFIGURABLE_API_KEY_GLOBAL:
            case CONFIGURABLE_API_KEY_PROJECT:
            case NONE:
                return null;
            case PERSONAL_API_KEY:
                assert apiKey != null;
                assert apiKey instanceof PersonalPublicAPIKey;
                PersonalPublicAPIKey ppkey = (PersonalPublicAPIKey) apiKey;
                assert ppkey.user != null;
                return ppkey.user;
            default:
                throw new Error("unreachable");
        }
    }

    /**
     * Same as getAssociatedDSSUser, but a null user becomes a checked DKUSecurityException that
     * names the auth source.
     */
    public String getAssociatedDSSUserMand() throws DKUSecurityException {
        String user = getAssociatedDSSUser();
        if (user == null)
            throw new DKUSecurityException("No associated user in this authentication context (source="+authSource+")");
        return user;
    }

    // Use this method with care. It is designed for areas where we know for sure that an associated user exists.
    // Calling it in the wrong place would throw an Error.
    public String getAssociatedDSSUserMandNoExc() {
        String user = getAssociatedDSSUser();
        if (user == null)
            throw new Error("No associated user in this authentication context (source="+authSource+")");
        return user;
    }

    /**
     * Unlike getAssociatedDSSUser, configurable keys answer with the key's
     * dssUserForImpersonation, and NONE throws instead of returning null.
     */
    public String getDSSUserForImpersonation() {
        switch (authSource) {
            case USER_FROM_UI:
                assert realUserLogin != null;
                return realUserLogin;
            case GLOBAL_API_KEY_WITH_GROUPS:
            case CONFIGURABLE_API_KEY_GLOBAL:
            case CONFIGURABLE_API_KEY_PROJECT:
                return getAsConfigurableAPIKey().dssUserForImpersonation;
            case PERSONAL_API_KEY:
                PersonalPublicAPIKey ppkey = (PersonalPublicAPIKey) apiKey;
                assert ppkey.user != null;
                return ppkey.user;
            case NONE:
                throw new Error("should not try to impersonate for NONE auth context");
            default:
                throw new Error("unreachable");
        }
    }

    public static GHAuthCtx fakeForTests(String login) {
        return new GHAuthCtx(AuthCtx.AuthSource.NONE);
    }

    public static GHAuthCtx newNone() {
        return new GHAuthCtx(AuthCtx.AuthSource.NONE);
    }

    public static GHAuthCtx migrationProcess() {
        return newNone();
    }

    /**
     * Looks up the user by login; an unknown or disabled user gives NotLoggedInException with the
     * login in the message. The groups are copied into a new set, so later changes to user.groups
     * do not reach this context.
     */
    public static GHAuthCtx forUserFromUI(UsersService service, String login, String accessToken) throws IOException {
        UsersDAO.User user = service.getInternalUserOrNullUnsafe(login);
        if (user == null || !user.enabled) {
            throw new NotLoggedInException(String.format(PERMISSION_DENIED_USER_DISABLED_MESSAGE, login));
        }
        GHAuthCtx authCtx = new GHAuthCtx(AuthCtx.AuthSource.USER_FROM_UI);
        authCtx.realUserLogin = login;
        authCtx.realUserEmail = user.email;
        authCtx.userAccessToken = accessToken;
        authCtx.userGroups = Sets.newHashSet(user.groups);
        authCtx.userGroupLevelPermissions = service.getUserEffectiveGroupPermissions(user);
        authCtx.userProfile = user.userProfile;
        return authCtx;
    }

    /**
     * Like forUserFromUI, but it starts from a User record that is already loaded, sets no access
     * token and takes its permissions from UserBasicService.
     */
    public static GHAuthCtx forUserLogin(UsersDAO.User user) throws IOException {
        if (!user.enabled) {
            throw new NotLoggedInException(String.format(PERMISSION_DENIED_USER_DISABLED_MESSAGE, user.login));
        }
        GHAuthCtx authCtx = new GHAuthCtx(AuthCtx.AuthSource.USER_FROM_UI);
        authCtx.realUserLogin = user.login;
        authCtx.realUserEmail = user.email;
        authCtx.userGroups = Sets.newHashSet(user.groups);
        authCtx.userGroupLevelPermissions = SpringUtils.getBean(UserBasicService.class).getUserEffectiveGroupPermissions(user);
        authCtx.userProfile = user.userProfile;
        return authCtx;
    }

    /**
     * Skips the enabled check, and builds permissions from the user's groups alone through
     * getEffectiveGroupPermissions.
     */
    public static GHAuthCtx forUserLoginWithoutPermissionsForTests(UsersDAO.User user) throws IOException {
        GHAuthCtx authCtx = new GHAuthCtx(AuthCtx.AuthSource.USER_FROM_UI);
        authCtx.realUserLogin = user.login;
        authCtx.realUserEmail = user.email;
        authCtx.userGroupLevelPermissions = SpringUtils.getBean(UserBasicService.class).getEffectiveGroupPermissions(user.groups);
        authCtx.userGroups = Sets.newHashSet(user.groups);
        authCtx.userProfile = user.userProfile;
        return authCtx;
    }

    /**
     * Gives a UI-user context with empty groups and empty default permissions, and no email or
     * profile.
     */
    public static GHAuthCtx forTestsWithoutInfo(String login) {
        GHAuthCtx authCtx = new GHAuthCtx(AuthCtx.AuthSource.USER_FROM_UI);
        authCtx.realUserLogin = login;
        authCtx.userGroupLevelPermissions = new UsersDAO.GroupPermissions();
        authCtx.userGroups = new HashSet<>();
        return authCtx;
    }

    /**
     * Only the login and admin permissions are set; groups, email and profile stay unset.
     */
    public static GHAuthCtx fakeAdminForTests(String login) {
        GHAuthCtx authCtx = new GHAuthCtx(AuthCtx.AuthSource.USER_FROM_UI);
        authCtx.realUserLogin = login;
        authCtx.userGroupLevelPermissions = new UsersDAO.GroupPermissions().withAdmin(true);
        return authCtx;
    }

    /**
     * Id and label given to the internal admin API keys built below.
     */
    public static final String INTERNAL_COLLECTION_AUTH_NAME = "dku-internal-collection";

    /**
     * Admin is set both on the context permissions and on the key's global permissions, so isAdmin
     * and anything that reads the key agree. createdOn is the time of each call.
     */
    public static GHAuthCtx internalCollectionAuth() {
        GHAuthCtx authCtx = new GHAuthCtx(AuthCtx.AuthSource.CONFIGURABLE_API_KEY_GLOBAL);
        authCtx.userGroupLevelPermissions = new UsersDAO.GroupPermissions().withAdmin(true);
        LegacyGlobalScopePublicAPIKey apiKey = new LegacyGlobalScopePublicAPIKey();
        apiKey.setGlobalPermissions(new UsersDAO.GroupPermissions().withAdmin(true));
        apiKey.id = GHAuthCtx.INTERNAL_COLLECTION_AUTH_NAME;
        apiKey.label = GHAuthCtx.INTERNAL_COLLECTION_AUTH_NAME;
        apiKey.description = "Internal use";
        apiKey.createdOn = System.currentTimeMillis();
        apiKey.createdBy = "Internal";
        authCtx.apiKey = apiKey;
        return authCtx;
    }

    /**
     * Produces the same context as internalCollectionAuth above, including the internal
     * collection id and label.
     */
    public static GHAuthCtx internalAdminAuth() {
        GHAuthCtx authCtx = new GHAuthCtx(AuthCtx.AuthSource.CONFIGURABLE_API_KEY_GLOBAL);
        authCtx.userGroupLevelPermissions = new UsersDAO.GroupPermissions().withAdmin(true);
        LegacyGlobalScopePublicAPIKey apiKey = new LegacyGlobalScopePublicAPIKey();
        apiKey.setGlobalPermissions(new UsersDAO.GroupPermissions().withAdmin(true));
        apiKey.id = GHAuthCtx.INTERNAL_COLLECTION_AUTH_NAME;
        apiKey.label = GHAuthCtx.INTERNAL_COLLECTION_AUTH_NAME;
        apiKey.description = "Internal use";
        apiKey.createdOn = System.currentTimeMillis();
        apiKey.createdBy = "Internal";
        authCtx.apiKey = apiKey;
        return authCtx;
    }

    /**
     * The key comes from PublicAPIKeysService rather than being built here; the context
     * permissions are still set to admin directly.
     */
    public static GHAuthCtx internalAdminAuthWithInMemoryAPIKey() {
        GHAuthCtx authCtx = new GHAuthCtx(AuthCtx.AuthSource.CONFIGURABLE_API_KEY_GLOBAL);
        authCtx.userGroupLevelPermissions = new UsersDAO.GroupPermissions().withAdmin(true);
        authCtx.apiKey = SpringUtils.getBean(PublicAPIKeysService.class).getInMemoryAPIKey("Internal", GHAuthCtx.INTERNAL_COLLECTION_AUTH_NAME, "");
        return authCtx;
    }

    /**
     * Picks the context type from the concrete key class, and each branch stores the key through
     * setAndSanitizeKey. A personal key loads its user and rejects a disabled one; a legacy global
     * key deep-copies its global permissions and has no groups; a key with groups derives its
     * permissions from those groups. Any other key class throws Error.
     */
    public static GHAuthCtx forAPIKey(PublicAPIKey apiKey) throws IOException {
        if (apiKey instanceof PersonalPublicAPIKey) {
            PersonalPublicAPIKey ppkey = (PersonalPublicAPIKey) apiKey;
            GHAuthCtx authCtx = new GHAuthCtx(AuthCtx.AuthSource.PERSONAL_API_KEY);
            authCtx.setAndSanitizeKey(apiKey);
            assert ppkey.user != null;

            UsersDAO.User user = SpringUtils.getBean(UsersDAO.class).getMandatoryUnsafe(ppkey.user);
            if (!user.enabled) {
                throw new NotLoggedInException(String.format(PERMISSION_DENIED_USER_DISABLED_MESSAGE, user.login));
            }

            authCtx.realUserLogin = user.login;
            authCtx.realUserEmail = user.email;
            authCtx.userGroups = Sets.newHashSet(user.groups);
            authCtx.userGroupLevelPermissions = SpringUtils.getBean(UserBasicService.class).getUserEffectiveGroupPermissions(user);
            authCtx.userProfile = user.userProfile;
            return authCtx;
        } else if (apiKey instanceof LegacyGlobalScopePublicAPIKey) {
            LegacyGlobalScopePublicAPIKey globalApiKey = (LegacyGlobalScopePublicAPIKey) apiKey;
            GHAuthCtx authCtx = new GHAuthCtx(AuthCtx.AuthSource.CONFIGURABLE_API_KEY_GLOBAL);
            authCtx.setAndSanitizeKey(apiKey);
            authCtx.userGroupLevelPermissions = globalApiKey.getGlobalPermissions().deepCopy();
            return authCtx;
        } else if (apiKey instanceof GlobalScopePublicAPIKeyWithGroups) {
            GlobalScopePublicAPIKeyWithGroups globalApiKey = (GlobalScopePublicAPIKeyWithGroups) apiKey;
            GHAuthCtx authCtx = new GHAuthCtx(AuthCtx.AuthSource.GLOBAL_API_KEY_WITH_GROUPS);
            authCtx.setAndSanitizeKey(apiKey);
            authCtx.userGroupLevelPermissions = SpringUtils.getBean(UserBasicService.class).getEffectiveGroupPermissions(globalApiKey.getGroups());
            authCtx.userGroups = new HashSet<>(globalApiKey.getGroups());
            return authCtx;
        } else {
            throw new Error("unreachable");
        }
    }

    /**
     * Key sources answer "api:" plus the key id, so a key with id "k1" gives "api:k1"; NONE gives
     * NO_AUTH_IDENTIFIER.
     */
    public String getIdentifier() {
        switch (authSource) {
            case PERSONAL_API_KEY:
            case USER_FROM_UI:
                return getAssociatedDSSUser();
            case CONFIGURABLE_API_KEY_GLOBAL:
            case GLOBAL_API_KEY_WITH_GROUPS:
            case CONFIGURABLE_API_KEY_PROJECT:
                return "api:" + apiKey.id;
            case NONE:
                return NO_AUTH_IDENTIFIER;
            default:
                throw new Error("unreachable");
        }
    }

    public static final String NO_AUTH_IDENTIFIER = "no:auth";

    /**
     * Falls back to getIdentifier when there is no user, so a global key with id "k1" gives
     * "api:k1" and NONE gives "no:auth".
     */
    public String getAssociatedDSSUserOrIdentifier() {
        String associated = getAssociatedDSSUser();
        return associated != null ? associated : getIdentifier();
    }

    /**
     * Throws a checked exception when the context is not groups-aware, instead of returning an
     * empty set.
     */
    public Set<String> getGroups() throws DKUSecurityException {
        if (!this.isGroupsAware()) {
            throw new DKUSecurityException("User needs to be able to belong to some groups");
        }
        assert userGroups != null;
        return userGroups;
    }

    public UsersDAO.GroupPermissions getPermissions() {
        assert authSource != AuthSource.NONE;
        assert userGroupLevelPermissions != null;
        return userGroupLevelPermissions;
    }

    /**
     * The asserts list the sources that carry groups; they are checked only when assertions are
     * enabled.
     */
    public boolean isInGroup(String group) {
        assert authSource == AuthSource.USER_FROM_UI || authSource == AuthSource.PERSONAL_API_KEY || authSource == AuthSource.GLOBAL_API_KEY_WITH_GROUPS;
        assert userGroups != null;
        return userGroups.contains(group);
    }

    /**
     * Project-scoped keys ask the key's isGlobalAdmin instead of the context permissions; NONE
     * gets a SecurityException rather than false.
     */
    public boolean isAdmin() {
        switch (authSource) {
            case USER_FROM_UI:
            case PERSONAL_API_KEY:
            case CONFIGURABLE_API_KEY_GLOBAL:
            case GLOBAL_API_KEY_WITH_GROUPS:
                return getPermissions().isAdmin();
            case CONFIGURABLE_API_KEY_PROJECT:
                return this.getAsConfigurableAPIKey().isGlobalAdmin();
            case NONE:
                throw new SecurityException("A NONE context cannot be admin");
            default:
                throw new Error("unreachable");
        }
    }

    public boolean isUnsafeCodeAllowed() {
        throw new Error("unreachable");
    }

    public boolean isSafeCodeAllowed() {
        throw new Error("unreachable");
    }

    public void failIfNoUnsafeCode(String reason) throws UnauthorizedException {
        throw new Error("unreachable");
    }

    public void failIfNoSafeCode(String reason) throws UnauthorizedException {
        throw new Error("unreachable");
    }

    /**
     * Runs once when the class is loaded, so the adapter is in place before any context is read
     * from JSON through JSON.
     */
    static
    {
        JSON.registerAdapter(GHAuthCtx.class, new JSON.Adapter<GHAuthCtx>() {
            @Override
            public GHAuthCtx deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
                JsonObject jsonObj = jsonElement.getAsJsonObject();
                // The auth source is read first because the constructor needs it and the switch
                // below uses it to pick the apiKey class.
                AuthSource authSrc = jsonDeserializationContext.deserialize(jsonObj.get("authSource"), AuthSource.class);
                GHAuthCtx base = new GHAuthCtx(authSrc);
                base.realUserLogin = jsonDeserializationContext.deserialize(jsonObj.get("realUserLogin"), String.class);
                base.realUserEmail = jsonDeserializationContext.deserialize(jsonObj.get("realUserEmail"), String.class);
                // A TypeToken keeps the generic Set<String> type so Gson can build the set.
                base.userGroups = jsonDeserializationContext.deserialize(jsonObj.get("userGroups"), new TypeToken<Set<String>>(){}.getType());
                base.userGroupLevelPermissions = jsonDeserializationContext.deserialize(jsonObj.get("userGroupLevelPermissions"), UsersDAO.GroupPermissions.class);
                base.userProfile = jsonDeserializationContext.deserialize(jsonObj.get("userProfile"), String.class);
                base.via = jsonDeserializationContext.deserialize(jsonObj.get("via"), JSON.StringList.class);
                base.parentUser = jsonDeserializationContext.deserialize(jsonObj.get("parentUser"), String.class);
                // Personal keys are read as PersonalPublicAPIKey and both global sources as
                // AbstractGlobalScopePublicAPIKey; the other sources leave apiKey unset.
                switch (base.authSource) {
                    case CONFIGURABLE_API_KEY_PROJECT:
                        throw new Error("unreachable");
                    case PERSONAL_API_KEY:
                        base.apiKey = jsonDeserializationContext.deserialize(jsonObj.get("apiKey"), PersonalPublicAPIKey.class);
                        break;
                    case GLOBAL_API_KEY_WITH_GROUPS:
                    case CONFIGURABLE_API_KEY_GLOBAL:
                        base.apiKey = jsonDeserializationContext.deserialize(jsonObj.get("apiKey"), AbstractGlobalScopePublicAPIKey.class);
                        break;
                    default:
                        break;
                }
                return base;
            }

            @Override
            public JsonElement serialize(GHAuthCtx src, Type type, JsonSerializationContext ctx) {
                // Uses a new Gson with no adapters registered, so it writes the fields by
                // reflection rather than calling this adapter again.
                return new Gson().toJsonTree(src);
            }
        });
    }
}
