/*
 * Runs artifact searches, total counts and per-blueprint-version counts against a partial enriched
 * artifacts view, or against its cached table when the dku.govern.useCache parameter is true,
 * which is its default. The path getters feed the inherited query builder. Each public method
 * drives that builder in the same order: start from the search source, add filters, then either
 * sort and project rows or replace the projection with a count. Every column path and the FROM
 * clause come from getViewOrCacheView, which rereads the parameter on each call. Database access
 * errors are logged and rethrown as DataStoreIOException, and an empty search source returns an
 * empty result without querying.
 */
package com.daltetra.gh.core.storage.sql.search;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSort;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.storage.search.IArtifactSearchDAO;
import com.daltetra.gh.core.storage.sql.artifacts.PartialEnrichedArtifactRowMapper;
import com.daltetra.gh.core.storage.sql.model.QPartialEnrichedArtifacts;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.PathBuilder;
import com.querydsl.core.types.dsl.StringExpression;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;

@Service
public class ArtifactSearchDAO extends AbstractArtifactSearchDAO implements IArtifactSearchDAO {
    /**
     * Shared by the three public query methods to log each database failure before it is wrapped.
     */
    private static final DKULogger logger = DKULogger.getLogger("gh.storage.artifact-search");

    /**
     * Maps each projected row of the streamed search into a PartialEnrichedArtifact.
     */
    @Autowired
    private PartialEnrichedArtifactRowMapper partialEnrichedArtifactRowMapper;

    /**
     * Base table for the inherited query builder; it follows the same cache setting as every
     * column path below.
     */
    @Override
    protected RelationalPathBase<?> getRelationalPathBase() {
        return getViewOrCacheView();
    }

    @Override
    protected StringPath getArtifactIdPath() {
        return getViewOrCacheView().artifactId;
    }

    @Override
    protected StringExpression getArtifactBlueprintIdPath() {
        return getViewOrCacheView().artifactBlueprintId;
    }

    @Override
    protected StringExpression getArtifactVersionIdPath() {
        return getViewOrCacheView().artifactVersionId;
    }

    @Override
    protected Expression<Object> getArtifactJsonWithoutRelationshipsPath() {
        return getViewOrCacheView().artifactJsonWithoutRelationships;
    }

    @Override
    protected Expression<Object> getArtifactJsonWithRelationshipsPath() {
        return getViewOrCacheView().artifactJsonWithRelationships;
    }

    @Override
    protected Expression<Object> getBlueprintVersionJsonPath() {
        return getViewOrCacheView().blueprintVersionJson;
    }

    @Override
    protected Expression<Object> getSignoffsPath() {
        return getViewOrCacheView().signoffs;
    }

    @Override
    protected StringPath getUserMappingUserLoginPath() {
        return getViewOrCacheView().userMappingUserLogin;
    }

    @Override
    protected StringPath getGroupMappingGroupNamePath() {
        return getViewOrCacheView().groupMappingGroupName;
    }

    @Override
    protected StringPath getGlobalApiKeyMappingApiKeyIdPath() {
        return getViewOrCacheView().globalApiKeyMappingApiKeyId;
    }

    /**
     * The FROM clause is the same view or cache table as the column paths, so the selected and
     * filtered columns belong to the table being read.
     */
    @Override
    protected Expression<?> getFromExpressionClause(@Nullable Long timestamp) {
        return getViewOrCacheView();
    }

    @Override
    public Stream<PartialEnrichedArtifact> searchStream(ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource, @Nullable List<ArtifactFilter> artifactFilters,
                                                        @Nullable ArtifactSearchSort artifactSearchSort, @Nullable String lastArtifactId) throws IOException {

        // A source with nothing in it, or filters that cannot match anything, give an empty
        // stream, and no query is built or sent.
        if (artifactSearchSource.isSearchSourceEmpty() || doArtifactFiltersImplyEmptyResultSet(artifactFilters)) {
            return Stream.empty();
        }

        try {
            SQLQuery<?> sqlQuery = buildSqlQuery(artifactSearchSource, artifactFilters, artifactSearchSort, lastArtifactId);
            return querydslJdbcTemplate.queryForStream(sqlQuery, partialEnrichedArtifactRowMapper);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public SQLQuery<?> buildSqlQuery(ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource, List<ArtifactFilter> artifactFilters, @Nullable ArtifactSearchSort artifactSearchSort, @Nullable String lastArtifactId) {
        // Steps run in a fixed order: source and filters narrow the rows, the sort orders them,
        // and the projection picks the columns that the row mapper and the paging block below
        // read.
        SQLQuery<?> sqlQuery = buildQueryWithArtifactSource(artifactSearchSource, null);
        enrichQueryWithFilters(sqlQuery, artifactFilters, null);
        enrichQueryWithSort(sqlQuery, artifactSearchSort);
        enrichQueryWithPartialEnrichedArtifactProjection(sqlQuery);
        // A null, empty or whitespace-only lastArtifactId leaves the query unpaged, so every
        // matching row is returned.
        if (StringUtils.isNotBlank(lastArtifactId)) {
            // Number the sorted rows and keep only those after the row of lastArtifactId
            SQLQuery<?> baseQuery = sqlQuery;
            // Example: if the base query returns A, B, C and D numbered 1 to 4 and lastArtifactId
            // is B, the subquery yields 2 and only C and D are kept.
            PathBuilder<Tuple> baseQueryPath = new PathBuilder<>(Tuple.class, "base");
            PathBuilder<Tuple> rowNumberPath = new PathBuilder<>(Tuple.class, "rowNumber");
            // The alias is used both to name the number and to read it back in the comparison, so
            // both uses rely on this one string.
            String rowNumberColumn = "row_number";
            // The base query becomes the base CTE, and rowNumber adds a row_number column over it.
            // The outer select keeps the rows whose number is greater than the one found for
            // lastArtifactId. If no row has that artifact id, the subquery yields NULL, the
            // comparison is never true, and the result is empty. The lookup reads a column named
            // artifact_id, so the projection must expose a column by that name.
            sqlQuery = sqlQueryFactory
                    .query()
                    .with(baseQueryPath, baseQuery)
                    .with(rowNumberPath, SQLExpressions.select(
                            QueryBuilderUtils.allStar(baseQueryPath),
                            Expressions.numberTemplate(Long.class, "row_number() over()").as(rowNumberColumn)
                    ).from(baseQueryPath))
                    .select(QueryBuilderUtils.allStar(rowNumberPath)).from(rowNumberPath)
                    .where(rowNumberPath
                            .getComparable(rowNumberColumn, Long.class)
                            .gt(SQLExpressions.select(rowNumberPath.getComparable(rowNumberColumn, Long.class))
                                    .from(rowNumberPath)
                                    .where(rowNumberPath.getString("artifact_id").eq(lastArtifactId))
                                    .limit(1L)));
        }
        // The query is returned unexecuted; searchStream runs it through the row mapper.
        return sqlQuery;
    }

    @Override
    public long searchCount(ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource, @Nullable List<ArtifactFilter> artifactFilters) throws IOException {
        // Same short-circuit as searchStream, answering 0 without a query.
        if (artifactSearchSource.isSearchSourceEmpty() || doArtifactFiltersImplyEmptyResultSet(artifactFilters)) {
            return 0;
        }

        try {
            SQLQuery<?> sqlQuery = buildQueryWithArtifactSource(artifactSearchSource, null);
            enrichQueryWithFilters(sqlQuery, artifactFilters, null);
            // Sort and projection are skipped, and select replaces any projection with a single
            // count column.
            sqlQuery.select(SQLExpressions.count());
            return querydslJdbcTemplate.queryForObject(sqlQuery, Long.class);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public Map<BlueprintVersionId, Long> countByBlueprintVersion(ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource,
                                                                 @Nullable List<ArtifactFilter> artifactFilters) throws IOException {
        // Only an empty source short-circuits here; filters are always sent to the database, even
        // when they imply no rows.
        if (artifactSearchSource.isSearchSourceEmpty()) {
            return Collections.emptyMap();
        }

    try {
            SQLQuery<?> sqlQuery = buildQueryWithArtifactSource(artifactSearchSource, null);
            enrichQueryWithFilters(sqlQuery, artifactFilters, null);
            final String countAlias = "artifact_count";
            // Grouping by blueprint id and version id yields one row per pair, so each put below
            // adds a new key. Example: three matching artifacts of blueprint b at version v1 and
            // one at v2 give {(b,v1)=3, (b,v2)=1}.
            sqlQuery.select(getArtifactBlueprintIdPath(), getArtifactVersionIdPath(), SQLExpressions.count().as(countAlias))
                    .groupBy(getArtifactBlueprintIdPath(), getArtifactVersionIdPath());
            Map<BlueprintVersionId, Long> result = new HashMap<>();
            querydslJdbcTemplate.query(sqlQuery, (rs, rowNum) -> {
                // Column names come from the static Q model. The cached instance is built from the
                // same Q class, so its columns carry the same names.
                BlueprintVersionId id = BlueprintVersionId.build(
                        rs.getString(ColumnMetadata.getName(QPartialEnrichedArtifacts.partialEnrichedArtifacts.artifactBlueprintId)),
                        rs.getString(ColumnMetadata.getName(QPartialEnrichedArtifacts.partialEnrichedArtifacts.artifactVersionId)));

                result.put(id, rs.getLong(countAlias));
                // The mapper fills result as a side effect, and the list of nulls it produces is
                // not used.
                return null;
            });
            return result;
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * The projection has to follow the same cache setting as getViewOrCacheView, because the
     * selected columns must belong to the table that the query reads from.
     */
    private void enrichQueryWithPartialEnrichedArtifactProjection(SQLQuery<?> sqlQuery) {
        sqlQuery.select(DKUApp.getParams().getBoolParam("dku.govern.useCache", true)
                ? PartialEnrichedArtifactRowMapper.CACHED_COLUMNS : PartialEnrichedArtifactRowMapper.COLUMNS);
    }

    /**
     * Reads the parameter on each call. When caching is on, it builds a new path over
     * partial_enriched_artifacts_cached in the public schema; otherwise it returns the shared
     * default path.
     */
    private QPartialEnrichedArtifacts getViewOrCacheView() {
        return DKUApp.getParams().getBoolParam("dku.govern.useCache", true)
                ? new QPartialEnrichedArtifacts("partial_enriched_artifacts_cached", "public", "partial_enriched_artifacts_cached")
                : QPartialEnrichedArtifacts.partialEnrichedArtifacts;
    }
}
