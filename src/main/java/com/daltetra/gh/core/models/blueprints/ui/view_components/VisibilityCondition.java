package com.daltetra.gh.core.models.blueprints.ui.view_components;

import com.daltetra.gh.core.models.search.ArtifactFilter;

/**
 * Condition on the artifact under which a view component is shown.
 */
public class VisibilityCondition {
    public ArtifactFilter artifactFilter;

    /**
     * Returns the stored filter object itself, so changing it changes the condition.
     */
    public ArtifactFilter getQueryableArtifactFilter() {
        return artifactFilter;
    }
}
