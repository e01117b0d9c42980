/*
 * Declares per-artifact storage of role assignments: a plain read, a read that may return null,
 * create, save and delete by artifact id. All of them fail with IOException on I/O errors.
 */
package com.daltetra.gh.core.services.roles_and_permissions.assignments;

import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;

import java.io.IOException;

import javax.annotation.Nullable;

public interface IArtifactRoleAssignmentsDataService {
    ArtifactRoleAssignments getArtifactRoleAssignments(String artifactId) throws IOException;

    @Nullable
    ArtifactRoleAssignments getArtifactRoleAssignmentsOrNull(String artifactId) throws IOException;

    ArtifactRoleAssignments createArtifactRoleAssignments(ArtifactRoleAssignments artifactRoleAssignments) throws IOException;

    ArtifactRoleAssignments saveArtifactRoleAssignments(ArtifactRoleAssignments artifactRoleAssignments) throws IOException;

    void deleteArtifactRoleAssignments(String artifactId) throws IOException;
}
