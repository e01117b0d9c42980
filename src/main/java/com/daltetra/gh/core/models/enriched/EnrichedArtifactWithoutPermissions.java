package com.daltetra.gh.core.models.enriched;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.signoff.Signoff;

import java.util.ArrayList;
import java.util.List;

/**
 * An artifact with its blueprint, its blueprint version, its sign-offs and what it maps outside
 * Govern, without the role assignments and permissions that decide who may see it.
 */
public class EnrichedArtifactWithoutPermissions {
    public Artifact artifact;
    public Blueprint blueprint;
    public BlueprintVersion blueprintVersion;
    /**
     * Starts empty rather than null.
     */
    public List<Signoff> signoffs = new ArrayList<>();
    /**
     * Has no default, so it is null until set, unlike signoffs.
     */
    public EnrichedArtifactDetails details;
}
