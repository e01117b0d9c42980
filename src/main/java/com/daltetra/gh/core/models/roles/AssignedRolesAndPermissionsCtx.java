package com.daltetra.gh.core.models.roles;

import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;

import java.util.Set;
import java.util.TreeSet;

/**
 * What a user holds on one item (blueprint, blueprint version or artifact): the ids of the roles
 * given to the user there, and the permissions that those roles grant.
 */
public class AssignedRolesAndPermissionsCtx {
    public Set<String> assignedRoleIds = new TreeSet<>();
    public EffectivePermissionsItem effectivePermissionsItem = new EffectivePermissionsItem();

    public static AssignedRolesAndPermissionsCtx build(Set<String> assignedRoleIds, EffectivePermissionsItem effectivePermissionsItem) {
        AssignedRolesAndPermissionsCtx ctx = new AssignedRolesAndPermissionsCtx();
        // Ids are copied into the TreeSet, so they read back sorted and later changes to the
        // caller's set do not show here.
        ctx.assignedRoleIds.addAll(assignedRoleIds);
        // Kept by reference, not copied; later changes to the item show here.
        ctx.effectivePermissionsItem = effectivePermissionsItem;
        return ctx;
    }
}
