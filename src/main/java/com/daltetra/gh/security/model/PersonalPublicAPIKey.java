package com.daltetra.gh.security.model;

import com.daltetra.dip.security.model.PublicAPIKey;

/**
 * A key that acts as the user who owns it.
 */
public class PersonalPublicAPIKey extends PublicAPIKey {
    /**
     * The user this key acts as; such keys are kept in the personalKeys list of the keys file.
     */
    public String user;
}
