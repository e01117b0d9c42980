/*
 * Copies enriched blueprints and blueprint versions into UI models and adds the caller's effective
 * permissions, taken from the given roles-and-permissions context. Fields are assigned as they
 * are, with no lookup, check or storage access. The context and the enriched object are both
 * dereferenced, so a null for either throws NullPointerException.
 */
package com.daltetra.gh.core.services.mappers;

import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.ui.UIBlueprint;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;

import org.springframework.stereotype.Service;

@Service
public class AdminUIModelsMapperService implements IAdminUIModelsMapperService {

    @Override
    public UIBlueprint mapEnrichedBlueprintToUIBlueprint(AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, EnrichedBlueprint enrichedBlueprint) {
        UIBlueprint uiBlueprint = new UIBlueprint();
        uiBlueprint.blueprint = enrichedBlueprint.blueprint;
        uiBlueprint.blueprintRoleAssignments = enrichedBlueprint.blueprintRoleAssignments;
        uiBlueprint.blueprintPermissions = enrichedBlueprint.blueprintPermissions;
        // The effective permissions come from the context, not from the enriched blueprint, so the
        // caller decides whose permissions are shown.
        uiBlueprint.effectivePermissions = assignedRolesAndPermissionsCtx.effectivePermissionsItem;
        return uiBlueprint;
    }

    /**
     * This follows the blueprint mapping: blueprint, version, trace and sign-off configurations
     * are passed through unchanged, and only the permissions come from the context.
     */
    @Override
    public UIBlueprintVersion mapEnrichedBlueprintVersionToUIBlueprintVersion(AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, EnrichedBlueprintVersion enrichedBlueprintVersion) {
        UIBlueprintVersion uiBlueprintVersion = new UIBlueprintVersion();
        uiBlueprintVersion.blueprint = enrichedBlueprintVersion.blueprint;
        uiBlueprintVersion.blueprintVersion = enrichedBlueprintVersion.blueprintVersion;
        uiBlueprintVersion.blueprintVersionTrace = enrichedBlueprintVersion.blueprintVersionTrace;
        uiBlueprintVersion.signoffsConfigurations = enrichedBlueprintVersion.signoffsConfigurations;
        uiBlueprintVersion.effectivePermissions = assignedRolesAndPermissionsCtx.effectivePermissionsItem;
        return uiBlueprintVersion;
    }
}
