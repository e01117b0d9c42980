package com.daltetra.gh.core.models.ui;

import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

/**
 * A blueprint as shown in the admin UI, with its role assignments and permissions and
 * what the current user may do on it.
 */
@UIModel
public class UIBlueprint {
    public Blueprint blueprint;
    /**
     * May be null in the UI model; check before reading its rules.
     */
    @UINullable
    public BlueprintRoleAssignments blueprintRoleAssignments;
    /**
     * May be null in the UI model; check before reading the permissions.
     */
    @UINullable
    public BlueprintPermissions blueprintPermissions;
    /** What the current user may do on it. */
    public EffectivePermissionsItem effectivePermissions;
}
