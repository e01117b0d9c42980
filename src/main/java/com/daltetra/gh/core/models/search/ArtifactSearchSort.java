package com.daltetra.gh.core.models.search;

import javax.annotation.Nullable;

/**
 * Order of a search: on the value of a field, or on the artifact name when no field is given. Ties
 * are broken on the artifact id, so the order is total.
 */
public class ArtifactSearchSort {
    @Nullable
    public String fieldId;
    /**
     * False sorts ascending, the default when unset.
     */
    public boolean descending;
}
