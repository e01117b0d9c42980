package com.daltetra.gh.core.storage.sql.search;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactDetails;
import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;
import com.daltetra.gh.core.models.signoff.Signoff;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * One row of the partial enriched artifacts view: the artifact with its relationships, its
 * sign-offs, what it maps outside Govern and its own role assignments (null when none are stored).
 * The blueprint side is added by the artifacts data service.
 */
public class PartialEnrichedArtifact {
    public Artifact artifact;
    /**
     * Never null after build, because a null list leaves this empty list in place.
     */
    public List<Signoff> signoffs = new ArrayList<>();
    public EnrichedArtifactDetails details;
    @Nullable
    public ArtifactRoleAssignments artifactRoleAssignments;

    /**
     * The given signoffs list is kept by reference, so later changes to it show through this
     * object.
     */
    public static PartialEnrichedArtifact build(Artifact artifact, @Nullable List<Signoff> signoffs, EnrichedArtifactDetails details,
                                                @Nullable ArtifactRoleAssignments artifactRoleAssignments) {
        PartialEnrichedArtifact partial = new PartialEnrichedArtifact();
        partial.artifact = artifact;
        if (signoffs != null) {
            partial.signoffs = signoffs;
        }
        partial.details = details;
        // Null stays null, which marks that no role assignments are stored for the artifact.
        partial.artifactRoleAssignments = artifactRoleAssignments;
        return partial;
    }
}
