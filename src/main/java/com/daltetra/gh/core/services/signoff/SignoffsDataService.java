/*
 * Stores and deletes sign-off configurations through one DAO, each method in a write transaction
 * that rolls back on any exception. Storing checks each configuration's existence against the
 * creation flag before writing it. The deletes, by version or by missing steps, are passed
 * straight to the DAO.
 */
package com.daltetra.gh.core.services.signoff;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.signoff.ISignoffsConfigurationsDAO;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SignoffsDataService implements ISignoffsDataService {
    @Autowired
    private ISignoffsConfigurationsDAO signoffsConfigurationsDAO;

    /**
     * In creation every configuration must be new; otherwise every one must already exist.
     */
    @Override
    @GHWriteTransaction
    public void storeSignoffsConfigurations(List<SignoffConfiguration> signoffsConfigurations, boolean creation) throws IOException {
        for (SignoffConfiguration signoffConfiguration : signoffsConfigurations) {
            // One comparison covers both failures: creation with an existing id, and update with a
            // missing id. Items are handled in order inside the transaction, so a failure on the
            // third rolls back the writes of the first two.
            if (creation == signoffsConfigurationsDAO.exists(signoffConfiguration.id)) {
                throw new ValidationException("Sign-off configuration " + signoffConfiguration.id + (creation ? " already exists" : " doesn't exist"));
            }
            if (creation) {
                signoffsConfigurationsDAO.create(signoffConfiguration);
            } else {
                signoffsConfigurationsDAO.save(signoffConfiguration);
            }
        }
    }

    @Override
    @GHWriteTransaction
    public void deleteSignoffConfigurationsForNonExistingSteps(BlueprintVersionId blueprintVersionId, List<String> existingStepIds) throws IOException {
        signoffsConfigurationsDAO.deleteForNonExistingSteps(blueprintVersionId, existingStepIds);
    }

    @Override
    @GHWriteTransaction
    public void deleteSignoffsForNonExistingSteps(BlueprintVersionId blueprintVersionId, List<String> existingStepIds) throws IOException {
        signoffsConfigurationsDAO.deleteSignoffsForNonExistingSteps(blueprintVersionId, existingStepIds);
    }

    @Override
    @GHWriteTransaction
    public void deleteSignoffConfigurationsByBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException {
        signoffsConfigurationsDAO.deleteByBlueprintVersion(blueprintVersionId);
    }
}
