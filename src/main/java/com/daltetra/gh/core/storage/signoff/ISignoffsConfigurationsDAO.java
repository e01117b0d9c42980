package com.daltetra.gh.core.storage.signoff;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.storage.IItemBasedDAO;

import java.io.IOException;
import java.util.List;

public interface ISignoffsConfigurationsDAO extends IItemBasedDAO<SignoffConfiguration.SignoffConfigurationId, SignoffConfiguration, SignoffConfiguration> {
    /**
     * Locks the sign-off configurations of every step of the version.
     */
    void lockByBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException;

    /**
     * Deletes the version's configurations and returns their ids.
     */
    List<SignoffConfiguration.SignoffConfigurationId> deleteByBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException;

    /**
     * Deletes the version's configurations of steps that are not listed and returns their ids.
     */
    List<SignoffConfiguration.SignoffConfigurationId> deleteForNonExistingSteps(BlueprintVersionId blueprintVersionId, List<String> existingStepIds) throws IOException;

    /**
     * Deletes the sign-offs, on the version's artifacts, of steps that are not listed; returns how many.
     */
    int deleteSignoffsForNonExistingSteps(BlueprintVersionId blueprintVersionId, List<String> existingStepIds) throws IOException;
}
