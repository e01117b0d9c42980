/*
 * Declares how a caller's roles and derived permissions are computed at three levels: a blueprint,
 * a blueprint version and an existing artifact. Each level starts from its enriched model, and
 * each result comes back as an AssignedRolesAndPermissionsCtx.
 */
package com.daltetra.gh.core.services.roles_and_permissions;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;

import java.io.IOException;

/**
 * The roles that the caller's login and groups hold on an item, and the permissions they grant.
 */
public interface IRolesAndPermissionsService {

    AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtxAtBlueprintLevel(AuthCtx authCtx, EnrichedBlueprint enrichedBlueprint) throws IOException;

    AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(AuthCtx authCtx, EnrichedBlueprintVersion enrichedBlueprintVersion) throws IOException;

    AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(AuthCtx authCtx, EnrichedArtifact enrichedArtifact) throws IOException;
}
