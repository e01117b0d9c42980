package com.daltetra.gh.core.models.blueprints;

/**
 * Life cycle of a blueprint version: every version starts as DRAFT and can then only move to
 * ACTIVE or ARCHIVED.
 */
public enum BlueprintVersionStatus {
    /**
     * Declared order sets the ordinals: DRAFT 0, ACTIVE 1, ARCHIVED 2.
     */
    DRAFT, ACTIVE, ARCHIVED
}
