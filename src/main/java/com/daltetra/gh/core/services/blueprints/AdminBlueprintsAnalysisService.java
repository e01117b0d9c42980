/*
 * Analyses a blueprint version for a govern architect and returns info messages. Both entry points
 * check the architect role and a non-null id, then call analyse with the version and its stored
 * copy, if one exists. analyse validates first. It then checks reference fields against existing
 * blueprints and, only when a stored copy exists, reports artifacts, removed fields, lost sign-off
 * steps and migration paths.
 */
package com.daltetra.gh.core.services.blueprints;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.Severity;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.fields.definitions.types.reference.StoredReferenceFieldDefinition;
import com.daltetra.gh.core.services.migration_paths.IBlueprintVersionMigrationPathsDataService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.validation.IBlueprintVersionValidationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.security.IPermissionsService;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Tells an architect what is wrong with a blueprint version and what saving it would do to the
 * stored version: artifacts that use it, field values and sign-offs that would be dropped,
 * references to blueprints that do not exist.
 */
@Service
public class AdminBlueprintsAnalysisService implements IAdminBlueprintsAnalysisService {
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private IBlueprintsDataService blueprintsDataService;
    @Autowired
    private IBlueprintVersionValidationService blueprintVersionValidationService;
    @Autowired
    private IBlueprintVersionMigrationPathsDataService blueprintVersionMigrationPathsDataService;

    @Override
    @GHReadonlyTransaction
    public InfoMessage.InfoMessages analysis(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException {
        // Runs before any lookup, so a caller without the architect role fails before any data is
        // read.
        permissionsService.checkIsGovernArchitect(authCtx);
        ValidatorUtils.validateThat(blueprintVersionId != null, "blueprintVersionId is required");
        // The stored version is passed as both the analysed version and its stored copy, so the
        // removed-field and removed-step checks find nothing; the artifact count and migration
        // paths can still be reported.
        EnrichedBlueprintVersion stored = blueprintsDataService.getBlueprintVersion(blueprintVersionId);
        return analyse(stored.blueprintVersion, stored);
    }

    @Override
    @GHReadonlyTransaction
    public InfoMessage.InfoMessages analysis(AuthCtx authCtx, BlueprintVersion blueprintVersion) throws IOException, DKUSecurityException {
        permissionsService.checkIsGovernArchitect(authCtx);
        ValidatorUtils.validateThat(blueprintVersion != null && blueprintVersion.id != null, "blueprintVersion.id is required");
        // A version that is not stored yet gives null, which ends the analysis after validation
        // and the reference check.
        return analyse(blueprintVersion, blueprintsDataService.getBlueprintVersionOrNull(blueprintVersion.id));
    }

    /**
     * On a validation failure, a single ERROR message is returned at once, so no other check runs
     * on an invalid version.
     */
    private InfoMessage.InfoMessages analyse(BlueprintVersion blueprintVersion, @Nullable EnrichedBlueprintVersion stored) throws IOException {
        InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        try {
            blueprintVersionValidationService.validateBlueprintVersion(blueprintVersion);
        } catch (ValidationException e) {
            messages.addMessage(Severity.ERROR, "INVALID_BLUEPRINT_VERSION", e.getMessage());
            return messages;
        }

        // The ids of all existing blueprints are collected once, before the loop, and each
        // reference field is compared with that set.
        Set<String> blueprintIds = blueprintsDataService.listBlueprints().stream().map(enrichedBlueprint -> enrichedBlueprint.blueprint.id).collect(Collectors.toSet());
        blueprintVersion.fieldDefinitions.forEach((fieldId, fieldDefinition) -> {
            if (fieldDefinition instanceof StoredReferenceFieldDefinition && ((StoredReferenceFieldDefinition) fieldDefinition).allowedBlueprints != null) {
                // Copying into a new TreeSet keeps removeAll from changing the field definition
                // and sorts the names in the message. For example, allowed {a, b, c} with existing
                // {a, c} leaves {b}, so one warning names b.
                Set<String> unknown = new TreeSet<>(((StoredReferenceFieldDefinition) fieldDefinition).allowedBlueprints);
                unknown.removeAll(blueprintIds);
                if (!unknown.isEmpty()) {
                    messages.addMessage(Severity.WARNING, "UNKNOWN_REFERENCED_BLUEPRINTS", "Field " + fieldId + " references blueprints that do not exist: " + String.join(", ", unknown));
                }
            }
        });

        if (stored == null) {
            return messages;
        }
        // The removed-field warning sits under this count, so it is not shown when no artifact
        // uses the version.
        long artifactsCount = blueprintsDataService.countBlueprintVersionExistingArtifacts(blueprintVersion.id);
        if (artifactsCount > 0) {
            messages.addMessage(Severity.WARNING, "EXISTING_ARTIFACTS", artifactsCount + " artifact(s) use this blueprint version: changes apply to them too");
            // Stored keys minus proposed keys. For example, stored {a, b, c} and proposed {a, c,
            // d} give {b}; the added d is not reported.
            Set<String> removedFields = new TreeSet<>(stored.blueprintVersion.fieldDefinitions.keySet());
            removedFields.removeAll(blueprintVersion.fieldDefinitions.keySet());
            if (!removedFields.isEmpty()) {
                messages.addMessage(Severity.WARNING, "REMOVED_FIELDS", "The values of removed fields will be deleted from the artifacts: " + String.join(", ", removedFields));
            }
        }
        // stepIds returns a new set each time, so removeAll changes only this local copy.
        Set<String> removedSteps = stepIds(stored.blueprintVersion);
        removedSteps.removeAll(stepIds(blueprintVersion));
        // Only removed steps that had a sign-off configuration are listed; a removed step without
        // one produces no message.
        List<String> lostSignoffSteps = stored.signoffsConfigurations.stream()
                .map(signoffConfiguration -> signoffConfiguration.id.stepId)
                .filter(removedSteps::contains)
                .sorted()
                .collect(Collectors.toList());
        if (!lostSignoffSteps.isEmpty()) {
            messages.addMessage(Severity.WARNING, "REMOVED_SIGNOFF_STEPS", "The sign-off configurations and sign-offs of removed steps will be deleted: " + String.join(", ", lostSignoffSteps));
        }
        // This is reported at INFO level, unlike the checks above.
        int migrationPathsCount = blueprintVersionMigrationPathsDataService.listBlueprintVersionMigrationPathsByRelatedBlueprintVersion(blueprintVersion.id).size();
        if (migrationPathsCount > 0) {
            messages.addMessage(Severity.INFO, "MIGRATION_PATHS", migrationPathsCount + " migration path(s) start or end at this blueprint version");
        }
        return messages;
    }

    /**
     * Collects the workflow's step ids into a sorted set, so duplicate ids collapse into one.
     */
    private static Set<String> stepIds(BlueprintVersion blueprintVersion) {
        return blueprintVersion.workflowDefinition.stepDefinitions.stream().map(stepDefinition -> stepDefinition.id).collect(Collectors.toCollection(TreeSet::new));
    }
}
