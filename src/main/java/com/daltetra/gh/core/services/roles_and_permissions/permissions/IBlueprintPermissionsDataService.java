/*
 * Declares removal of the permissions stored for one blueprint.
 */
package com.daltetra.gh.core.services.roles_and_permissions.permissions;

import java.io.IOException;

public interface IBlueprintPermissionsDataService {
    void deleteBlueprintPermissions(String blueprintId) throws IOException;
}
