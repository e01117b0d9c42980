package com.daltetra.gh.core.models.roles.permissions;

import com.daltetra.j2ts.annotations.UIModel;

/**
 * What a role allows on the artifacts of a blueprint as a whole.
 */
@UIModel
public class ArtifactPermissionsItem {
    public boolean read;
    public boolean write;

    public boolean hasReadPermission() {
        return read;
    }

    /**
     * Adds what the other item allows to this one.
     */
    public void merge(ArtifactPermissionsItem other) {
        // Grants are only ever added: a true on either side stays true, so merging cannot revoke.
        read |= other.read;
        write |= other.write;
    }
}
