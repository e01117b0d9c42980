/*
 * Gates blueprint work on two things. The first is the licence: LimitsStatusComputer is asked
 * whether the blueprint designer feature is allowed for a named action. The second is read access:
 * every item check goes through one helper that lets admins through and otherwise requires read
 * permission in the caller's effective permissions. The three item checks differ only in the label
 * they put in the denial message.
 */
package com.daltetra.gh.core.services.roles_and_permissions;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitException;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CheckPermissionsService implements ICheckPermissionsService {
    /**
     * Feature name given to the licence computer by both licence checks, so they allow or refuse
     * together.
     */
    private static final String BLUEPRINT_DESIGNER_FEATURE = "the Govern blueprint designer";

    @Autowired
    private LimitsStatusComputer limitsStatusComputer;

    @Override
    public void checkGovernBlueprintDesignerAllowed() throws LicenseLimitException {
        // The action is fixed here, unlike the creation check, which takes it from its caller.
        limitsStatusComputer.checkFeatureAllowed(BLUEPRINT_DESIGNER_FEATURE, "modify blueprints");
    }

    @Override
    public void checkGovernBlueprintDesignerAllowedInCreation(String action) throws LicenseLimitException {
        limitsStatusComputer.checkFeatureAllowed(BLUEPRINT_DESIGNER_FEATURE, action);
    }

    @Override
    public void checkBlueprintReadPermission(AuthCtx authCtx, EffectivePermissionsItem effectivePermissionsItem, String blueprintId) throws DKUSecurityException {
        checkRead(authCtx, effectivePermissionsItem, "blueprint " + blueprintId);
    }

    @Override
    public void checkBlueprintVersionReadPermission(AuthCtx authCtx, EffectivePermissionsItem effectivePermissionsItem, BlueprintVersionId blueprintVersionId) throws DKUSecurityException {
        checkRead(authCtx, effectivePermissionsItem, "blueprint version " + blueprintVersionId);
    }

    @Override
    public void checkArtifactReadPermission(AuthCtx authCtx, EffectivePermissionsItem effectivePermissionsItem, String artifactId) throws DKUSecurityException {
        checkRead(authCtx, effectivePermissionsItem, "artifact " + artifactId);
    }

    /**
     * Admins pass even with null permissions. For anyone else, a null item, a null artifact part
     * or a missing read right all lead to the same denial, which names the caller and the item,
     * e.g. "artifact a1".
     */
    private static void checkRead(AuthCtx authCtx, EffectivePermissionsItem effectivePermissionsItem, String item) throws DKUSecurityException {
        if (authCtx.isAdmin()) {
            return;
        }
        if (effectivePermissionsItem == null || effectivePermissionsItem.artifactPermissionsItem == null || !effectivePermissionsItem.artifactPermissionsItem.hasReadPermission()) {
            throw new DKUSecurityException("Permission denied: " + authCtx.getIdentifier() + " may not read " + item);
        }
    }
}
