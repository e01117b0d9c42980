/*
 * Prunes a tree of view components in two separate ways: by the caller's read permissions, or by
 * each component's visibility condition checked against an artifact. Each single-component entry
 * point builds a fresh visitor, lets the component accept it, and returns the visitor's result
 * field, where null means the component was dropped. A container is rebuilt as a new object, and
 * its layout is passed to a layout visitor that calls the list methods again, so the recursion
 * follows the depth of the nesting. Field, action and plugin action components that pass are
 * returned as the same objects, not copies.
 */
package com.daltetra.gh.core.services.roles_and_permissions.helpers;

import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.containers.Layout;
import com.daltetra.gh.core.models.blueprints.ui.view_components.containers.SequentialLayout;
import com.daltetra.gh.core.models.blueprints.ui.view_components.containers.ViewComponentContainer;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.ActionViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.FieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.PluginActionViewComponent;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;
import com.daltetra.gh.core.models.search.ArtifactFilterArtifactVisitor;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class ViewComponentFilter {

    public static List<ViewComponent> filterReadable(List<ViewComponent> viewComponents, EffectivePermissionsItem effectivePermissionsItem) {
        // Null results are dropped and the order of the survivors is kept; an empty input list
        // gives an empty list.
        return viewComponents.stream().map(vc -> filterReadable(vc, effectivePermissionsItem)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Nullable
    public static ViewComponent filterReadable(ViewComponent viewComponent, EffectivePermissionsItem effectivePermissionsItem) {
        // A new visitor per component is needed because the result lives in the visitor's mutable
        // field.
        ViewComponentPermissionFilter viewComponentPermissionFilter = new ViewComponentPermissionFilter(effectivePermissionsItem);
        viewComponent.accept(viewComponentPermissionFilter);
        return viewComponentPermissionFilter.viewComponent;
    }

    public static List<ViewComponent> filterCondition(List<ViewComponent> viewComponents, EnrichedArtifactWithoutPermissions enrichedArtifact, IArtifactsDataService artifactsDataService) {
        // Same stream shape as the permission list method: map each component, drop nulls, keep
        // order.
        return viewComponents.stream().map(vc -> filterCondition(vc, enrichedArtifact, artifactsDataService)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Nullable
    public static ViewComponent filterCondition(ViewComponent viewComponent, EnrichedArtifactWithoutPermissions enrichedArtifact, IArtifactsDataService artifactsDataService) {
        // A fresh visitor matters here: the field and action visits leave viewComponent untouched
        // when a condition fails, so the result relies on the field's initial null.
        ViewComponentConditionFilter viewComponentConditionFilter = new ViewComponentConditionFilter(enrichedArtifact, artifactsDataService);
        viewComponent.accept(viewComponentConditionFilter);
        return viewComponentConditionFilter.viewComponent;
    }

    /**
     * Actions and plugin actions are always kept, fields are kept only when readable, and
     * containers are always kept as copies with a filtered layout.
     */
    private static class ViewComponentPermissionFilter implements IBlueprintVersionVisitor {
        private final EffectivePermissionsItem effectivePermissionsItem;
        public ViewComponent viewComponent;

        public ViewComponentPermissionFilter(EffectivePermissionsItem effectivePermissionsItem) {
            this.effectivePermissionsItem = effectivePermissionsItem;
        }

        @Override
        public void visit(ActionViewComponent actionViewComponent) {
            viewComponent = actionViewComponent;
        }

        @Override
        public void visit(PluginActionViewComponent pluginActionViewComponent) {
            viewComponent = pluginActionViewComponent;
        }

        @Override
        public void visit(FieldViewComponent fieldViewComponent) {
            // All three checks must hold: artifact readable, an entry for the field ID, and that
            // entry readable. For example, a readable artifact whose fieldPermissionsItems has no
            // entry for the field yields null. The null check comes first, so hasReadPermission is
            // never called on a missing entry.
            if(effectivePermissionsItem.artifactPermissionsItem.hasReadPermission() && effectivePermissionsItem.fieldPermissionsItems.get(fieldViewComponent.fieldId) != null && effectivePermissionsItem.fieldPermissionsItems.get(fieldViewComponent.fieldId).hasReadPermission()) {
                viewComponent = fieldViewComponent;
            } else {
                viewComponent = null;
            }
        }

        @Override
        public void visit(ViewComponentContainer viewComponentContainer) {
            // The container is copied field by field so the caller's tree is not modified; the
            // copy is kept even if its filtered layout ends up with no components.
            ViewComponentContainer newVcc = new ViewComponentContainer();
            newVcc.label = viewComponentContainer.label;
            newVcc.description = viewComponentContainer.description;
            newVcc.documentation = viewComponentContainer.documentation;
            newVcc.visibilityCondition = viewComponentContainer.visibilityCondition;
            newVcc.absoluteUiIndex = viewComponentContainer.absoluteUiIndex;
            // A null layout stays null in the copy.
            if(viewComponentContainer.layout != null) {
                LayoutPermissionFilter layoutPermissionFilter = new LayoutPermissionFilter(effectivePermissionsItem);
                viewComponentContainer.layout.accept(layoutPermissionFilter);
                newVcc.layout = layoutPermissionFilter.layout;
            }
            viewComponent = newVcc;
        }
    }

    /**
     * Keeps a component when it has no visibility condition, or when its condition's queryable
     * filter matches enrichedArtifact; a container that fails is dropped together with everything
     * under it.
     */
    private static class ViewComponentConditionFilter implements IBlueprintVersionVisitor {
        private final EnrichedArtifactWithoutPermissions enrichedArtifact;
        private final IArtifactsDataService artifactsDataService;
        private ViewComponent viewComponent;

        public ViewComponentConditionFilter(EnrichedArtifactWithoutPermissions enrichedArtifact, IArtifactsDataService artifactsDataService) {
            this.enrichedArtifact = enrichedArtifact;
            this.artifactsDataService = artifactsDataService;
        }

        @Override
        public void visit(ViewComponentContainer viewComponentContainer) {
            ViewComponentContainer newVcc = new ViewComponentContainer();
            newVcc.label = viewComponentContainer.label;
            newVcc.description = viewComponentContainer.description;
            newVcc.documentation = viewComponentContainer.documentation;
            newVcc.visibilityCondition = viewComponentContainer.visibilityCondition;
            newVcc.absoluteUiIndex = viewComponentContainer.absoluteUiIndex;
            // Without a condition the container is always kept, and its layout is still filtered.
            if(newVcc.visibilityCondition == null) {
                viewComponent = newVcc;
                // Assigning viewComponent before the layout is set works because the same newVcc
                // reference is filled in afterwards.
                setViewComponentContainerLayout(viewComponentContainer, newVcc);
            } else {
                // The visitor evaluates the condition's filter against enrichedArtifact and is
                // read through artifactMatches only after accept returns.
                ArtifactFilterArtifactVisitor visitor = new ArtifactFilterArtifactVisitor(enrichedArtifact, artifactsDataService);
                newVcc.visibilityCondition.getQueryableArtifactFilter().accept(visitor);
                if(visitor.artifactMatches) {
                    viewComponent = newVcc;
                    setViewComponentContainerLayout(viewComponentContainer, newVcc);
                } else viewComponent = null;
            }
        }

        /**
         * Copies nothing when the source layout is null; otherwise sets the copy's layout to one
         * whose component list has been filtered again by condition.
         */
        private void setViewComponentContainerLayout(ViewComponentContainer viewComponentContainer, ViewComponentContainer vcc) {
            if(viewComponentContainer.layout != null) {
                LayoutConditionFilter layoutConditionFilter = new LayoutConditionFilter(enrichedArtifact, artifactsDataService);
                viewComponentContainer.layout.accept(layoutConditionFilter);
                vcc.layout = layoutConditionFilter.layout;
            }
        }

        @Override
        public void visit(FieldViewComponent fieldViewComponent) {
            // No permission check is made here; this visitor looks only at visibility conditions.
            if(fieldViewComponent.visibilityCondition == null) {
                viewComponent = fieldViewComponent;
                return;
            }
            ArtifactFilterArtifactVisitor visitor = new ArtifactFilterArtifactVisitor(enrichedArtifact, artifactsDataService);
            fieldViewComponent.visibilityCondition.getQueryableArtifactFilter().accept(visitor);
            // On a mismatch viewComponent is left at its initial null, so the field is dropped.
            if(visitor.artifactMatches) {
                viewComponent = fieldViewComponent;
            }
        }

        @Override
        public void visit(ActionViewComponent actionViewComponent) {
            if(actionViewComponent.visibilityCondition == null) {
                viewComponent = actionViewComponent;
                return;
            }
            ArtifactFilterArtifactVisitor visitor = new ArtifactFilterArtifactVisitor(enrichedArtifact, artifactsDataService);
            actionViewComponent.visibilityCondition.getQueryableArtifactFilter().accept(visitor);
            // Same rule as for fields: kept on a match, otherwise left null.
            if(visitor.artifactMatches) {
                viewComponent = actionViewComponent;
            }
        }

        @Override
        public void visit(PluginActionViewComponent pluginActionViewComponent) {
            if(pluginActionViewComponent.visibilityCondition == null) {
                viewComponent = pluginActionViewComponent;
                return;
            }
            ArtifactFilterArtifactVisitor visitor = new ArtifactFilterArtifactVisitor(enrichedArtifact, artifactsDataService);
            pluginActionViewComponent.visibilityCondition.getQueryableArtifactFilter().accept(visitor);
            // Same rule again for plugin actions.
            if(visitor.artifactMatches) {
                viewComponent = pluginActionViewComponent;
            }
        }
    }

    /**
     * Only SequentialLayout has a visit method here; the new layout holds the readable components.
     */
    private static class LayoutPermissionFilter implements IBlueprintVersionVisitor {
        private final EffectivePermissionsItem effectivePermissionsItem;
        public Layout layout;

        public LayoutPermissionFilter(EffectivePermissionsItem effectivePermissionsItem) {
            this.effectivePermissionsItem = effectivePermissionsItem;
        }

        @Override
        public void visit(SequentialLayout sequentialLayout) {
            SequentialLayout newLayout = new SequentialLayout();
            // Calls back into filterReadable for the list, so nested containers are filtered to
            // any depth.
            newLayout.viewComponents = ViewComponentFilter.filterReadable(sequentialLayout.viewComponents, effectivePermissionsItem);
            layout = newLayout;
        }
    }

    /**
     * Condition counterpart of LayoutPermissionFilter.
     */
    private static class LayoutConditionFilter implements IBlueprintVersionVisitor {
        private final EnrichedArtifactWithoutPermissions enrichedArtifact;
        private final IArtifactsDataService artifactsDataService;

        public Layout layout;

        public LayoutConditionFilter(EnrichedArtifactWithoutPermissions enrichedArtifact, IArtifactsDataService artifactsDataService) {
            this.enrichedArtifact = enrichedArtifact;
            this.artifactsDataService = artifactsDataService;
        }

        @Override
        public void visit(SequentialLayout sequentialLayout) {
            SequentialLayout newLayout = new SequentialLayout();
            // Calls back into filterCondition with the same artifact and data service, so nested
            // conditions are checked against the same artifact.
            newLayout.viewComponents = ViewComponentFilter.filterCondition(sequentialLayout.viewComponents, enrichedArtifact, artifactsDataService);
            layout = newLayout;
        }
    }
}
