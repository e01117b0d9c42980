package com.daltetra.gh.core.models.governance;

/**
 * Auto-govern settings of one artifact, stored under the artifact's id.
 */
public class ArtifactAutoGovernanceConfiguration {
    /**
     * Key under which these settings are stored; one configuration per artifact.
     */
    public String artifactId;
}
