package com.daltetra.gh.core.models.roles.permissions;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The union of what a set of roles grants: on the artifact as a whole, and on each field of the
 * blueprint version in question.
 */
@UIModel
public class EffectivePermissionsItem {
    public ArtifactPermissionsItem artifactPermissionsItem = new ArtifactPermissionsItem();
    public Map<String, FieldPermissionsItem> fieldPermissionsItems = new HashMap<>();

    /**
     * Merges the grants of the given roles over the given fields. A field that a role does not
     * list takes that role's artifact-level read and write.
     */
    public static EffectivePermissionsItem build(Collection<RolePermissions> rolesPermissions, Collection<String> fieldIds) {
        EffectivePermissionsItem effective = new EffectivePermissionsItem();
        // Every requested field gets an entry first, so a field no role grants reads as false
        // rather than missing.
        for (String fieldId : fieldIds) {
            effective.fieldPermissionsItems.put(fieldId, new FieldPermissionsItem());
        }
        for (RolePermissions rolePermissions : rolesPermissions) {
            // A role with no artifact-level item counts as granting nothing.
            ArtifactPermissionsItem artifactItem = rolePermissions.artifactPermissionsItem != null ? rolePermissions.artifactPermissionsItem : new ArtifactPermissionsItem();
            effective.artifactPermissionsItem.merge(artifactItem);
            for (String fieldId : fieldIds) {
                // A role with no field map, or no entry for this field, falls back to its own
                // artifact-level grant.
                FieldPermissionsItem roleField = rolePermissions.fieldPermissionsItems != null ? rolePermissions.fieldPermissionsItems.get(fieldId) : null;
                FieldPermissionsItem field = effective.fieldPermissionsItems.get(fieldId);
                // Or-ed across roles. Example: role A has artifact read but a field entry with
                // read false, role B has no entry and artifact read, so the field ends readable.
                // With no roles every flag stays false.
                field.read |= roleField != null ? roleField.read : artifactItem.read;
                field.write |= roleField != null ? roleField.write : artifactItem.write;
            }
        }
        return effective;
    }
}
