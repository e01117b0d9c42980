// Stand-in for the DIP platform's AuthCtx: the base of the authentication context of a call (who calls,
// through which source, with which groups and key). The product's context (GHAuthCtx) extends it.
package com.daltetra.dip.security;

import com.daltetra.common.server.APIKeyBase;
import com.daltetra.dip.exceptions.DKUSecurityException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AuthCtx {
    public enum AuthSource {
        NONE,
        USER_FROM_UI,
        PERSONAL_API_KEY,
        CONFIGURABLE_API_KEY_GLOBAL,
        CONFIGURABLE_API_KEY_PROJECT,
        GLOBAL_API_KEY_WITH_GROUPS
    }

    protected AuthSource authSource;
    protected String realUserLogin;
    protected String realUserEmail;
    protected String userAccessToken;
    protected Set<String> userGroups;
    protected String userProfile;
    protected APIKeyBase apiKey;
    /** Logins of the users this call was delegated through, outermost first */
    protected List<String> via = new ArrayList<>();
    protected String parentUser;
    protected AuthCtx immediateParent;

    protected AuthCtx() {
    }

    protected AuthCtx(AuthSource authSource) {
        this.authSource = authSource;
    }

    protected AuthCtx(AuthCtx other) {
        this.authSource = other.authSource;
        this.realUserLogin = other.realUserLogin;
        this.realUserEmail = other.realUserEmail;
        this.userAccessToken = other.userAccessToken;
        this.userGroups = other.userGroups != null ? new HashSet<>(other.userGroups) : null;
        this.userProfile = other.userProfile;
        this.apiKey = other.apiKey;
        this.via = other.via != null ? new ArrayList<>(other.via) : null;
        this.parentUser = other.parentUser;
        this.immediateParent = other.immediateParent != null ? other.immediateParent.deepCopy() : null;
    }

    public AuthSource getAuthSource() {
        return authSource;
    }

    /** Sources whose context carries a set of groups */
    public boolean isGroupsAware() {
        return authSource == AuthSource.USER_FROM_UI
                || authSource == AuthSource.PERSONAL_API_KEY
                || authSource == AuthSource.GLOBAL_API_KEY_WITH_GROUPS;
    }

    public abstract AuthCtx deepCopy();

    public abstract AuthCtx refresh() throws IOException, DKUSecurityException;

    /** A name for logs and audit: the login for users, "api:ID" for keys */
    public abstract String getIdentifier();

    /** The login of the user behind this context, or null when there is none */
    public abstract String getAssociatedDSSUser();

    public abstract boolean isAdmin();
}
