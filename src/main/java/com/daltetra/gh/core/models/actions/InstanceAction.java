package com.daltetra.gh.core.models.actions;

/**
 * An action defined for the whole instance, stored as JSON under its id.
 */
public class InstanceAction {
    /**
     * This is the storage key: a different id stores a separate action, not a renamed one.
     */
    public String id;
}
