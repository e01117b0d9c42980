/*
 * Enumerates the kinds of stored entity, each paired with a readable name that its constructor
 * fixes; code picks a kind by its constant and reads entityName wherever text is shown.
 */
package com.daltetra.gh.core.models;

/**
 * Kind of stored entity; entityName is the readable name used in messages and history revisions.
 */
public enum EntityType {
    BLUEPRINT("Blueprint"),
    BLUEPRINT_VERSION("Blueprint version"),
    BLUEPRINT_VERSION_TRACE("Blueprint version trace"),
    BLUEPRINT_VERSION_MIGRATION_PATH("Blueprint version migration path"),
    BLUEPRINT_PERMISSIONS("Blueprint permissions"),
    BLUEPRINT_ROLE_ASSIGNMENTS("Blueprint role assignments"),
    ARTIFACT("Artifact"),
    ARTIFACT_ROLE_ASSIGNMENTS("Artifact role assignments"),
    REFERENCE_RELATIONSHIP("Reference relationship"),
    ROLE("Role"),
    ACTION("Action"),
    CUSTOM_PAGE("Custom page"),
    GOVERN_CONFIGURATION("Govern configuration"),
    AUTO_GOVERN_CONFIGURATION("Auto govern configuration"),
    SIGNOFF_CONFIGURATION("Sign-off configuration");

    /**
     * Final and set once by the constructor, so each constant keeps the same name for the whole
     * run.
     */
    public final String entityName;

    EntityType(String entityName) {
        this.entityName = entityName;
    }
}
