/*
 * Lets a model receive nullable revision records for its creation and for its latest modification.
 */
package com.daltetra.gh.core.models.commons;

import javax.annotation.Nullable;

public interface HasInfoRevisions {
    String CREATION_REVISION_JSON_KEY = "creationRevision";

    void setCreationRevision(@Nullable InfoRevision creationRevision);

    void setLastModificationRevision(@Nullable InfoRevision lastModificationRevision);
}
