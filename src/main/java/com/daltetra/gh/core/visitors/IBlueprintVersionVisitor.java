/*
 * Callback set for walking a blueprint version: the version and its id, each field definition with
 * its field id, the workflow, actions, logical hooks, the UI definition with its containers and
 * layouts, and the field, action and plugin-action view components. Every method has an empty
 * default body, so an implementation that skips a callback does nothing for that part. The order
 * and number of calls depend on whoever walks the version.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.blueprints.Action;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.LogicalHook;
import com.daltetra.gh.core.models.blueprints.WorkflowDefinition;
import com.daltetra.gh.core.models.blueprints.ui.UIDefinition;
import com.daltetra.gh.core.models.blueprints.ui.view_components.containers.SequentialLayout;
import com.daltetra.gh.core.models.blueprints.ui.view_components.containers.ViewComponentContainer;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.ActionViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.FieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.PluginActionViewComponent;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;

/**
 * Visits the parts of a blueprint version; a visitor overrides only the parts it looks at.
 */
public interface IBlueprintVersionVisitor {
    default void visit(BlueprintVersion blueprintVersion) {}

    default void visit(BlueprintVersionId blueprintVersionId) {}

    /**
     * The field id comes as a separate argument alongside the definition.
     */
    default void visit(FieldDefinition fieldDefinition, String fieldId) {}

    default void visit(WorkflowDefinition workflowDefinition) {}

    default void visit(Action action) {}

    default void visit(LogicalHook logicalHook) {}

    default void visit(UIDefinition uiDefinition) {}

    /**
     * Java picks an overload by the argument's static type, so a caller holding a value typed as
     * ViewComponentContainer reaches this method even if a more specific overload exists for that
     * value.
     */
    default void visit(ViewComponentContainer viewComponentContainer) {}

    default void visit(SequentialLayout sequentialLayout) {}

    default void visit(FieldViewComponent fieldViewComponent) {}

    default void visit(ActionViewComponent actionViewComponent) {}

    default void visit(PluginActionViewComponent pluginActionViewComponent) {}
}
