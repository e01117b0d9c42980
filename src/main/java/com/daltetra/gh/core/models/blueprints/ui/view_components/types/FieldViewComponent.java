/*
 * View component of JSON type field, naming by fieldId the field it shows.
 */
package com.daltetra.gh.core.models.blueprints.ui.view_components.types;

import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

/**
 * Shows one field of the artifact.
 */
public class FieldViewComponent extends ViewComponent {
    public static final String TYPE = "field";

    /**
     * A field id of the blueprint version; nothing here checks that such a field exists.
     */
    public String fieldId;

    @Override
    public void accept(IBlueprintVersionVisitor visitor) {
        visitor.visit(this);
    }
}
