/*
 * Declares removal of the role assignments kept for one blueprint.
 */
package com.daltetra.gh.core.services.roles_and_permissions.assignments;

import java.io.IOException;

public interface IBlueprintRoleAssignmentsDataService {
    void deleteBlueprintRoleAssignments(String blueprintId) throws IOException;
}
