package com.daltetra.gh.core.storage.roles.assignments;

import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.storage.IItemBasedDAO;

public interface IBlueprintRoleAssignmentsDAO extends IItemBasedDAO<String, BlueprintRoleAssignments, BlueprintRoleAssignments> {
}
