/*
 * Assembles, in one static build call, an artifact from a search row, the role assignments of its
 * ancestors and the blueprint-level data of its blueprint version. The partial row supplies the
 * artifact, sign-offs, details and own assignments; the enriched blueprint version supplies the
 * blueprint, version, role assignments and permissions.
 */
package com.daltetra.gh.core.models.enriched;

import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.storage.sql.search.PartialEnrichedArtifact;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * An artifact with everything that decides who may see it: its own role assignments, those of its
 * hierarchical ancestors (nearest first), and its blueprint's role assignments and permissions.
 */
public class EnrichedArtifact extends EnrichedArtifactWithoutPermissions {
    @Nullable
    public ArtifactRoleAssignments artifactRoleAssignments;
    public List<ArtifactRoleAssignments> ancestorsRoleAssignments = new ArrayList<>();
    @Nullable
    public BlueprintRoleAssignments blueprintRoleAssignments;
    @Nullable
    public BlueprintPermissions blueprintPermissions;

    /**
     * Stores the objects it receives rather than copying them, so the result shares, for example,
     * its signoffs list with the partial row.
     */
    public static EnrichedArtifact build(PartialEnrichedArtifact partial, List<PartialEnrichedArtifact> ancestors, EnrichedBlueprintVersion enrichedBlueprintVersion) {
        EnrichedArtifact enrichedArtifact = new EnrichedArtifact();
        enrichedArtifact.artifact = partial.artifact;
        enrichedArtifact.signoffs = partial.signoffs;
        enrichedArtifact.details = partial.details;
        enrichedArtifact.artifactRoleAssignments = partial.artifactRoleAssignments;
        // Keeps the ancestors in the order given and skips any without role assignments: of three
        // ancestors where only the second has some, the list gets one element.
        for (PartialEnrichedArtifact ancestor : ancestors) {
            if (ancestor.artifactRoleAssignments != null) {
                enrichedArtifact.ancestorsRoleAssignments.add(ancestor.artifactRoleAssignments);
            }
        }
        enrichedArtifact.blueprint = enrichedBlueprintVersion.blueprint;
        enrichedArtifact.blueprintVersion = enrichedBlueprintVersion.blueprintVersion;
        enrichedArtifact.blueprintRoleAssignments = enrichedBlueprintVersion.blueprintRoleAssignments;
        enrichedArtifact.blueprintPermissions = enrichedBlueprintVersion.blueprintPermissions;
        return enrichedArtifact;
    }
}
