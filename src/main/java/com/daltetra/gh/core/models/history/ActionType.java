package com.daltetra.gh.core.models.history;

/**
 * The user-facing action that a group of history revisions belongs to.
 */
public enum ActionType {
    /**
     * One value per user-facing action; every revision of that action shares it.
     */
    LOGIN,
    BLUEPRINT_VERSION_CREATE,
    BLUEPRINT_VERSION_SAVE,
    BLUEPRINT_VERSION_DELETE,
    BLUEPRINT_VERSION_IMPORT,
    BLUEPRINT_VERSION_STATUS_UPDATE,
    CLI_DB_MIGRATION
}
