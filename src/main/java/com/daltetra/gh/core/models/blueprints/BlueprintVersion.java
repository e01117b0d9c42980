/*
 * One version of a blueprint's definition: fields, workflow, actions, hooks, UI layout,
 * instructions, icon overrides and revision stamps. accept walks every component with the same
 * visitor before visiting the version itself. The two build factories create versions: the partial
 * one sets id, name and icon settings, and the full one adds the remaining parts on top of it.
 * Icon overrides are applied as a unit through IconSettings, with null meaning INHERIT and no icon
 * or colours.
 */
package com.daltetra.gh.core.models.blueprints;

import com.daltetra.dip.logging.LoggableAPIResource;
import com.daltetra.gh.core.models.blueprints.ui.UIDefinition;
import com.daltetra.gh.core.models.commons.HasInfoRevisions;
import com.daltetra.gh.core.models.commons.InfoRevision;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

@UIModel
public class BlueprintVersion implements LoggableAPIResource, HasInfoRevisions {

    public BlueprintVersionId id;
    @UINullable
    public String name;
    /**
     * Collections and sub-objects start non-null so that accept and the full build can use them
     * without null checks.
     */
    public Map<String, FieldDefinition> fieldDefinitions = new HashMap<>();
    public WorkflowDefinition workflowDefinition = new WorkflowDefinition();
    public List<LogicalHook> logicalHookList = new ArrayList<>();
    public Map<String, Action> actions = new HashMap<>();
    @UINullable
    public String hierarchicalParentFieldId;
    public UIDefinition uiDefinition = new UIDefinition();
    @UINullable
    public String instructions;
    /**
     * The default INHERIT with null icon and colours is exactly the state updateIconSettings(null)
     * produces.
     */
    @UINullable
    public IconMode iconMode = IconMode.INHERIT;
    @Nullable
    public String icon; // icon symbol name
    @Nullable
    public String color; // RGB
    @Nullable
    public String backgroundColor; // RGB
    @Nullable
    public InfoRevision creationRevision;
    @Nullable
    public InfoRevision lastModificationRevision;

    @Override
    public void setCreationRevision(@Nullable InfoRevision infoRevision) {
        this.creationRevision = infoRevision;
    }

    @Override
    public void setLastModificationRevision(@Nullable InfoRevision infoRevision) {
        this.lastModificationRevision = infoRevision;
    }

    public void accept(IBlueprintVersionVisitor blueprintVersionVisitor) {
        // id must be set, otherwise this call throws NullPointerException.
        id.accept(blueprintVersionVisitor);
        // Each field definition also receives its map key; HashMap iteration gives no defined
        // order across fields.
        fieldDefinitions.forEach((fieldId, fieldDefinition) -> fieldDefinition.accept(blueprintVersionVisitor, fieldId));
        workflowDefinition.accept(blueprintVersionVisitor);
        actions.values().forEach(action -> action.accept(blueprintVersionVisitor));
        logicalHookList.forEach(hook -> hook.accept(blueprintVersionVisitor));
        uiDefinition.accept(blueprintVersionVisitor);
        // The version itself is visited last, after all its parts.
        blueprintVersionVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        BlueprintVersion that = (BlueprintVersion) o;
        // Revision stamps take part, so two versions with identical content but different creation
        // or modification revisions are unequal.
        return Objects.equals(id, that.id)
                && Objects.equals(name, that.name)
                && Objects.equals(fieldDefinitions, that.fieldDefinitions)
                && Objects.equals(workflowDefinition, that.workflowDefinition)
                && Objects.equals(logicalHookList, that.logicalHookList)
                && Objects.equals(actions, that.actions)
                && Objects.equals(hierarchicalParentFieldId, that.hierarchicalParentFieldId)
                && Objects.equals(uiDefinition, that.uiDefinition)
                && Objects.equals(instructions, that.instructions)
                && Objects.equals(iconMode, that.iconMode)
                && Objects.equals(icon, that.icon)
                && Objects.equals(color, that.color)
                && Objects.equals(backgroundColor, that.backgroundColor)
                && Objects.equals(creationRevision, that.creationRevision)
                && Objects.equals(lastModificationRevision, that.lastModificationRevision);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, fieldDefinitions, workflowDefinition, logicalHookList, actions,
                hierarchicalParentFieldId, uiDefinition, instructions, iconMode, icon, color, backgroundColor,
                creationRevision, lastModificationRevision);
    }

    public Map<String, Object> getLoggableIdentifiers() {
        // The value is the BlueprintVersionId object itself, not a string.
        return Collections.singletonMap("id", id);
    }

    public void updateIconSettings(@Nullable IconSettings iconSettings) {
        // Non-null settings copy all four values as given, including any null icon or colour
        // inside them; null resets all four to the inherit state.
        if (iconSettings != null) {
            this.iconMode = iconSettings.iconMode;
            this.icon = iconSettings.icon;
            this.color = iconSettings.color;
            this.backgroundColor = iconSettings.backgroundColor;
        }
        else {
            this.iconMode = IconMode.INHERIT;
            this.icon = null;
            this.color = null;
            this.backgroundColor = null;
        }
    }

    /**
     * Partial build of a blueprint version
     */
    public static BlueprintVersion build(
            BlueprintVersionId blueprintVersionId,
            String name,
            @Nullable IconSettings iconSettings
    ) {
        // Every other field keeps its default: empty maps and list, and fresh WorkflowDefinition
        // and UIDefinition objects.
        BlueprintVersion blueprintVersion = new BlueprintVersion();
        blueprintVersion.id = blueprintVersionId;
        blueprintVersion.name = name;
        blueprintVersion.updateIconSettings(iconSettings);
        return blueprintVersion;
    }

    /**
     * Full build of a blueprint version
     */
    public static BlueprintVersion build(
            BlueprintVersionId id,
            @Nullable String name,
            Map<String, FieldDefinition> fieldDefinitions,
            WorkflowDefinition workflowDefinition,
            @Nullable List<LogicalHook> logicalHookList,
            @Nullable Map<String, Action> actions,
            @Nullable String hierarchicalParentFieldId,
            UIDefinition uiDefinition,
            @Nullable String instructions,
            @Nullable IconSettings iconSettings
    ) {
        BlueprintVersion blueprintVersion = build(id, name, iconSettings);
        // fieldDefinitions, workflowDefinition and uiDefinition are assigned by reference, so the
        // version shares the caller's objects.
        blueprintVersion.fieldDefinitions = fieldDefinitions;
        blueprintVersion.workflowDefinition = workflowDefinition;
        // Hooks and actions are copied into the version's own fresh containers, with null treated
        // as empty; a null hook list yields an empty list.
        blueprintVersion.logicalHookList.addAll(logicalHookList != null ? logicalHookList : Collections.emptyList());
        blueprintVersion.actions.putAll(actions != null ? actions : Collections.emptyMap());
        blueprintVersion.hierarchicalParentFieldId = hierarchicalParentFieldId;
        blueprintVersion.uiDefinition = uiDefinition;
        blueprintVersion.instructions = instructions;
        return blueprintVersion;
    }

    /**
     * INHERIT appears only at version level; Blueprint.IconMode offers just ICON and IMAGE.
     */
    public enum IconMode {
        ICON, IMAGE, INHERIT
    }

    @UIModel
    public static class IconSettings {
        public final IconMode iconMode;
        public final String icon;
        public final String color;
        public final String backgroundColor;

        public IconSettings(IconMode iconMode, String icon, String color, String backgroundColor) {
            this.iconMode = iconMode;
            this.icon = icon;
            this.color = color;
            this.backgroundColor = backgroundColor;
        }
    }
}
