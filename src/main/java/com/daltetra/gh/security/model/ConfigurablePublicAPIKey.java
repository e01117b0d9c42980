package com.daltetra.gh.security.model;

import com.daltetra.dip.security.model.PublicAPIKey;

/**
 * A key whose rights are set on the key itself rather than taken from a user.
 */
public abstract class ConfigurablePublicAPIKey extends PublicAPIKey {
    /** The user that actions made with this key are attributed to, if any */
    public String dssUserForImpersonation;

    /**
     * Each kind of key decides how its admin right is derived.
     */
    public abstract boolean isGlobalAdmin();
}
