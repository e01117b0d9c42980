package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.utils.ValidatorUtils;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class BlueprintValidationService implements IBlueprintValidationService {

    @Override
    public void validateBlueprint(Blueprint blueprint) throws IOException {
        ValidatorUtils.validateThat(blueprint != null, "blueprint is required");
        ValidatorUtils.validateThat(StringUtils.isNotBlank(blueprint.id), "blueprint.id is required");
        ValidatorUtils.validateThat(StringUtils.isNotBlank(blueprint.name), "blueprint.name is required for blueprint " + blueprint.id);
        ValidatorUtils.validateColor(blueprint.color, "blueprint.color");
        ValidatorUtils.validateColor(blueprint.backgroundColor, "blueprint.backgroundColor");
    }
}
