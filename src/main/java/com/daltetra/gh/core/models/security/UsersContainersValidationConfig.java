package com.daltetra.gh.core.models.security;

/**
 * How users containers that name unknown users, groups or roles are handled when imported.
 */
public class UsersContainersValidationConfig {

    /**
     * Chosen per import; only ALL can make an import fail on unknown names.
     */
    public enum ValidationBehavior {
        /** Every user, group and role must exist, else the import fails. */
        ALL,
        /** Unknown users, groups and roles are removed. */
        REMOVE_INVALID,
        /** Nothing is checked. */
        NONE
    }
}
