/*
 * Gathers what is known about one blueprint version into one object, filled by a static build call
 * from already loaded parts. EnrichedArtifact.build copies the blueprint, version, role
 * assignments and permissions from it, and BlueprintVersionExport reads its version, trace and
 * sign-off configurations.
 */
package com.daltetra.gh.core.models.enriched;

import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A blueprint version with its blueprint, its trace, its sign-off configurations and the
 * blueprint's role assignments and permissions (null when none are stored).
 */
public class EnrichedBlueprintVersion {
    public Blueprint blueprint;
    public BlueprintVersion blueprintVersion;
    public BlueprintVersionTrace blueprintVersionTrace;
    /**
     * Starts as an empty list and is not null after build, so readers can iterate it without a
     * check.
     */
    public List<SignoffConfiguration> signoffsConfigurations = new ArrayList<>();
    @Nullable
    public BlueprintRoleAssignments blueprintRoleAssignments;
    @Nullable
    public BlueprintPermissions blueprintPermissions;

    public static EnrichedBlueprintVersion build(Blueprint blueprint, BlueprintVersion blueprintVersion, BlueprintVersionTrace blueprintVersionTrace,
                                                 @Nullable List<SignoffConfiguration> signoffsConfigurations,
                                                 @Nullable BlueprintRoleAssignments blueprintRoleAssignments, @Nullable BlueprintPermissions blueprintPermissions) {
        EnrichedBlueprintVersion enrichedBlueprintVersion = new EnrichedBlueprintVersion();
        enrichedBlueprintVersion.blueprint = blueprint;
        enrichedBlueprintVersion.blueprintVersion = blueprintVersion;
        enrichedBlueprintVersion.blueprintVersionTrace = blueprintVersionTrace;
        // A null argument keeps the empty list instead of storing null; a non-null list is stored
        // as given, not copied.
        if (signoffsConfigurations != null) {
            enrichedBlueprintVersion.signoffsConfigurations = signoffsConfigurations;
        }
        // Unlike the sign-off list, these two may stay null.
        enrichedBlueprintVersion.blueprintRoleAssignments = blueprintRoleAssignments;
        enrichedBlueprintVersion.blueprintPermissions = blueprintPermissions;
        return enrichedBlueprintVersion;
    }
}
