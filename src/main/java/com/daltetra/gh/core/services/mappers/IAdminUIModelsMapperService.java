/*
 * Maps enriched blueprint models, together with a caller's roles-and-permissions context, into UI
 * models. Both methods declare IOException, though AdminUIModelsMapperService performs no I/O.
 */
package com.daltetra.gh.core.services.mappers;

import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.ui.UIBlueprint;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;

import java.io.IOException;

public interface IAdminUIModelsMapperService {
    UIBlueprint mapEnrichedBlueprintToUIBlueprint(AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, EnrichedBlueprint enrichedBlueprint) throws IOException;

    UIBlueprintVersion mapEnrichedBlueprintVersionToUIBlueprintVersion(AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, EnrichedBlueprintVersion enrichedBlueprintVersion) throws IOException;
}
