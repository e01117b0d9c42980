package com.daltetra.gh.core.storage.roles.assignments;

import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;
import com.daltetra.gh.core.storage.IItemBasedDAO;

public interface IArtifactRoleAssignmentsDAO extends IItemBasedDAO<String, ArtifactRoleAssignments, ArtifactRoleAssignments> {
}
