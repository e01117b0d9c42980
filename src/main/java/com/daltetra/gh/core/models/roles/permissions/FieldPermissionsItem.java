package com.daltetra.gh.core.models.roles.permissions;

import com.daltetra.j2ts.annotations.UIModel;

/**
 * What a role allows on one field of the artifacts of a blueprint.
 */
@UIModel
public class FieldPermissionsItem {
    public boolean read;
    public boolean write;

    public boolean hasReadPermission() {
        // Only the read flag is checked; write does not imply read here.
        return read;
    }
}
