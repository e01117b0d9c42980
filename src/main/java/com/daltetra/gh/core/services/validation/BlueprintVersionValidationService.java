package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.WorkflowDefinition;
import com.daltetra.gh.core.utils.ValidatorUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class BlueprintVersionValidationService implements IBlueprintVersionValidationService {

    @Override
    public void validateBlueprintVersion(BlueprintVersion blueprintVersion) throws IOException {
        ValidatorUtils.validateThat(blueprintVersion != null, "blueprintVersion is required");
        ValidatorUtils.validateThat(blueprintVersion.id != null && StringUtils.isNotBlank(blueprintVersion.id.blueprintId) && StringUtils.isNotBlank(blueprintVersion.id.versionId),
                "blueprintVersion.id is required");
        String where = " in blueprint version " + blueprintVersion.id;

        ValidatorUtils.validateThat(blueprintVersion.fieldDefinitions != null, "blueprintVersion.fieldDefinitions is required" + where);
        blueprintVersion.fieldDefinitions.forEach((fieldId, fieldDefinition) -> {
            ValidatorUtils.validateThat(StringUtils.isNotBlank(fieldId), "A field id is blank" + where);
            ValidatorUtils.validateThat(fieldDefinition != null, "Field " + fieldId + " has no definition" + where);
        });
        if (blueprintVersion.hierarchicalParentFieldId != null) {
            ValidatorUtils.validateThat(blueprintVersion.fieldDefinitions.containsKey(blueprintVersion.hierarchicalParentFieldId),
                    "The hierarchical parent field " + blueprintVersion.hierarchicalParentFieldId + " is not a field" + where);
        }

        WorkflowDefinition workflowDefinition = blueprintVersion.workflowDefinition;
        ValidatorUtils.validateThat(workflowDefinition != null && workflowDefinition.stepDefinitions != null, "blueprintVersion.workflowDefinition is required" + where);
        Set<String> stepIds = new HashSet<>();
        workflowDefinition.stepDefinitions.forEach(stepDefinition -> {
            ValidatorUtils.validateThat(stepDefinition != null && StringUtils.isNotBlank(stepDefinition.id), "A workflow step has no id" + where);
            ValidatorUtils.validateThat(stepIds.add(stepDefinition.id), "The workflow step id " + stepDefinition.id + " is used twice" + where);
        });

        ValidatorUtils.validateThat(blueprintVersion.uiDefinition != null, "blueprintVersion.uiDefinition is required" + where);
        ValidatorUtils.validateColor(blueprintVersion.color, "blueprintVersion.color");
        ValidatorUtils.validateColor(blueprintVersion.backgroundColor, "blueprintVersion.backgroundColor");
    }
}
