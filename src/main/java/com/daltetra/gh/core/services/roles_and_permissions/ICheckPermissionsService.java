package com.daltetra.gh.core.services.roles_and_permissions;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitException;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;

/**
 * Each check returns normally when the action is allowed and throws otherwise; none returns a
 * result.
 */
public interface ICheckPermissionsService {
    /**
     * Licence check: the blueprint designer must be part of the licence to change blueprints.
     */
    void checkGovernBlueprintDesignerAllowed() throws LicenseLimitException;

    /**
     * Licence check before creating blueprints or versions; the action names what was refused.
     */
    void checkGovernBlueprintDesignerAllowedInCreation(String action) throws LicenseLimitException;

    /**
     * Read checks: an admin may read everything; anyone else needs a role that grants artifact
     * read on the item, as the effective permissions computed for the caller on it say.
     */
    void checkBlueprintReadPermission(AuthCtx authCtx, EffectivePermissionsItem effectivePermissionsItem, String blueprintId) throws DKUSecurityException;

    /**
     * Same rule as the blueprint read check; only the item named in the refusal message differs.
     */
    void checkBlueprintVersionReadPermission(AuthCtx authCtx, EffectivePermissionsItem effectivePermissionsItem, BlueprintVersionId blueprintVersionId) throws DKUSecurityException;

    void checkArtifactReadPermission(AuthCtx authCtx, EffectivePermissionsItem effectivePermissionsItem, String artifactId) throws DKUSecurityException;
}
