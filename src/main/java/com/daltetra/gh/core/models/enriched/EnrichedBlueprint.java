/*
 * Bundles a blueprint with its role assignments and permissions; build sets all three fields in
 * one call.
 */
package com.daltetra.gh.core.models.enriched;

import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;

import javax.annotation.Nullable;

/**
 * A blueprint with its role assignments and permissions, which are null when none are stored.
 */
public class EnrichedBlueprint {
    public Blueprint blueprint;
    @Nullable
    public BlueprintRoleAssignments blueprintRoleAssignments;
    @Nullable
    public BlueprintPermissions blueprintPermissions;

    /**
     * Stores the three arguments as given: nulls stay null, so callers must check both optional
     * parts before reading them, and the blueprint itself is not checked.
     */
    public static EnrichedBlueprint build(Blueprint blueprint, @Nullable BlueprintRoleAssignments blueprintRoleAssignments, @Nullable BlueprintPermissions blueprintPermissions) {
        EnrichedBlueprint enrichedBlueprint = new EnrichedBlueprint();
        enrichedBlueprint.blueprint = blueprint;
        enrichedBlueprint.blueprintRoleAssignments = blueprintRoleAssignments;
        enrichedBlueprint.blueprintPermissions = blueprintPermissions;
        return enrichedBlueprint;
    }
}
