package com.daltetra.gh.core.storage.search;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSort;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.storage.sql.search.PartialEnrichedArtifact;
import com.querydsl.sql.SQLQuery;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Artifact search on a source, with optional filters, sort and paging after a given artifact id.
 */
public interface IArtifactSearchDAO {

    Stream<PartialEnrichedArtifact> searchStream(ArtifactSearchSourceConfig.ArtifactSearchSource source, @Nullable List<ArtifactFilter> filters, @Nullable ArtifactSearchSort sort, @Nullable String lastArtifactId) throws IOException;

    SQLQuery<?> buildSqlQuery(ArtifactSearchSourceConfig.ArtifactSearchSource source, List<ArtifactFilter> filters, @Nullable ArtifactSearchSort sort, @Nullable String lastArtifactId);

    /**
     * Counting takes no sort or last artifact id, so only the filters narrow the result.
     */
    long searchCount(ArtifactSearchSourceConfig.ArtifactSearchSource source, @Nullable List<ArtifactFilter> filters) throws IOException;

    /**
     * Gives the match count for each blueprint version under the same filters as searchCount.
     */
    Map<BlueprintVersionId, Long> countByBlueprintVersion(ArtifactSearchSourceConfig.ArtifactSearchSource source, @Nullable List<ArtifactFilter> filters) throws IOException;
}
