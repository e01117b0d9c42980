/*
 * Analyses a blueprint version, given either the id of a stored version or a proposed version
 * object, and returns messages about its problems and about the effects of saving it.
 */
package com.daltetra.gh.core.services.blueprints;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;

import java.io.IOException;

public interface IAdminBlueprintsAnalysisService {
    InfoMessage.InfoMessages analysis(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException;

    /**
     * The proposed version does not need to be stored yet.
     */
    InfoMessage.InfoMessages analysis(AuthCtx authCtx, BlueprintVersion blueprintVersion) throws IOException, DKUSecurityException;
}
