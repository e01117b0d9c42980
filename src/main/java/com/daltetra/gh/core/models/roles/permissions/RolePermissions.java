package com.daltetra.gh.core.models.roles.permissions;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.HashMap;
import java.util.Map;

/**
 * What one role grants on a blueprint. A field with no entry follows the artifact-level read and
 * write permissions.
 */
@UIModel
public class RolePermissions {
    public ArtifactPermissionsItem artifactPermissionsItem = new ArtifactPermissionsItem();
    /**
     * Keyed by field id; an entry overrides the artifact-level grant for that field, even when its
     * flags are false.
     */
    public Map<String, FieldPermissionsItem> fieldPermissionsItems = new HashMap<>();
}
