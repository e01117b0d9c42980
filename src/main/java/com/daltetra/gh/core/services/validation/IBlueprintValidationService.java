package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.blueprints.Blueprint;

import java.io.IOException;

public interface IBlueprintValidationService {
    void validateBlueprint(Blueprint blueprint) throws IOException;
}
