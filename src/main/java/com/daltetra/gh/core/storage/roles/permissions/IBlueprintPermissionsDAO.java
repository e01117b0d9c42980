package com.daltetra.gh.core.storage.roles.permissions;

import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.storage.IItemBasedDAO;

public interface IBlueprintPermissionsDAO extends IItemBasedDAO<String, BlueprintPermissions, BlueprintPermissions> {
}
