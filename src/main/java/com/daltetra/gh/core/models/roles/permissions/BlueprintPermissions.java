package com.daltetra.gh.core.models.roles.permissions;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.HashMap;
import java.util.Map;

/**
 * The permissions that each role, by role id, grants on the artifacts of one blueprint.
 */
@UIModel
public class BlueprintPermissions {
    public String blueprintId;
    /**
     * Keyed by role id, like the role assignment maps.
     */
    public Map<String, RolePermissions> permissions = new HashMap<>();
}
