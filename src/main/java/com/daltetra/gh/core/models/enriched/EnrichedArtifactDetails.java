package com.daltetra.gh.core.models.enriched;

import javax.annotation.Nullable;

/**
 * What an artifact stands for outside Govern, when it maps one: a user login, a group name or a
 * global API key id. All three are null for an ordinary artifact.
 */
public class EnrichedArtifactDetails {
    @Nullable
    public String userLogin;
    @Nullable
    public String groupName;
    @Nullable
    public String globalApiKeyId;

    /**
     * Arguments are stored as given. All three null builds the details of an ordinary artifact.
     */
    public static EnrichedArtifactDetails build(@Nullable String userLogin, @Nullable String groupName, @Nullable String globalApiKeyId) {
        EnrichedArtifactDetails details = new EnrichedArtifactDetails();
        details.userLogin = userLogin;
        details.groupName = groupName;
        details.globalApiKeyId = globalApiKeyId;
        return details;
    }
}
