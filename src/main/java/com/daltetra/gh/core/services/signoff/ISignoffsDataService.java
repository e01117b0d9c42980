/*
 * Declares storage of sign-off configurations: a bulk store as new entries or as updates, cleanup
 * of configurations and of sign-offs whose step is not among a version's existing step ids, and
 * removal of all configurations of a version.
 */
package com.daltetra.gh.core.services.signoff;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;

import java.io.IOException;
import java.util.List;

public interface ISignoffsDataService {
    void storeSignoffsConfigurations(List<SignoffConfiguration> signoffsConfigurations, boolean creation) throws IOException;

    void deleteSignoffConfigurationsForNonExistingSteps(BlueprintVersionId blueprintVersionId, List<String> existingStepIds) throws IOException;

    void deleteSignoffsForNonExistingSteps(BlueprintVersionId blueprintVersionId, List<String> existingStepIds) throws IOException;

    void deleteSignoffConfigurationsByBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException;
}
