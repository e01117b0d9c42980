/*
 * Stores and reads artifacts in SQL through Querydsl, giving the generic base DAO the artifacts
 * table, its history table, their JSON columns, the id condition and the row mapper it works with.
 * Single and full reads come from the partialEnrichedArtifacts relation rather than the raw
 * artifacts table. It also follows an artifact's hierarchical parent chain with a recursive query,
 * maps artifact ids to blueprint ids, and sets one field on every artifact matched by search
 * filters in a single statement that also records revisions. It then propagates a cache event
 * group built from the updated ids.
 */
package com.daltetra.gh.core.storage.sql.artifacts;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.cache.CacheEvent.ArtifactCacheEvent;
import com.daltetra.gh.core.models.cache.CacheEventGroup;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.storage.artifacts.IArtifactDAO;
import com.daltetra.gh.core.storage.search.IArtifactSearchDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedWithCacheEventsDAO;
import com.daltetra.gh.core.storage.sql.QueryDslJdbcTemplate;
import com.daltetra.gh.core.storage.sql.model.QArtifacts;
import com.daltetra.gh.core.storage.sql.model.QArtifactsHistory;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersions;
import com.daltetra.gh.core.storage.sql.model.QPartialEnrichedArtifacts;
import com.daltetra.gh.core.storage.sql.model.QReferenceRelationships;
import com.daltetra.gh.core.storage.sql.search.PartialEnrichedArtifact;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.querydsl.core.QueryFlag;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.NumberTemplate;
import com.querydsl.core.types.dsl.PathBuilder;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringTemplate;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;
import com.querydsl.sql.SQLBindings;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.SQLQueryFactory;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class ArtifactDAO
    extends AbstractItemBasedWithCacheEventsDAO<String, Artifact, PartialEnrichedArtifact, ArtifactCacheEvent>
    implements IArtifactDAO {

    private static final DKULogger logger = DKULogger.getLogger("gh.storage.artifacts");

    /**
     * The same mapper instance serves getRowMapper, sqlGet, sqlListStream and the ancestry query,
     * so a change to its columns affects all of them.
     */
    @Autowired
    private PartialEnrichedArtifactRowMapper partialEnrichedArtifactRowMapper;

    /**
     * Used only to build the subquery that selects the ids of artifacts matching the filters in
     * batchUpdateArtifactsField.
     */
    @Autowired
    private IArtifactSearchDAO artifactSearchDAO;

    /**
     * Plain Spring JdbcTemplate, needed because the bulk update is hand-assembled SQL text with
     * positional bindings rather than a Querydsl query.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Override
    public EntityType getEntityType() { return EntityType.ARTIFACT; }

    @Override
    protected RowMapper<PartialEnrichedArtifact> getRowMapper() { return partialEnrichedArtifactRowMapper; }

    @Override
    protected String getId(Artifact item) {
        return item.id;
    }

    @Override
    protected RelationalPathBase<?> getItemTablePath() { return QArtifacts.artifacts; }

    @Override
    protected SimplePath<Object> getItemTableJsonColumnPath() { return QArtifacts.artifacts.artifactJson; }

    /**
     * Matches the artifactId column exactly; the base class gets rows for one id through this
     * predicate.
     */
    @Override
    protected Predicate getIdCondition(String id) { return QArtifacts.artifacts.artifactId.eq(id); }

    @Override
    protected RelationalPathBase<?> getHistoryTablePath() { return QArtifactsHistory.artifactsHistory; }

    @Override
    protected SimplePath<Object> getHistoryRevisionColumnPath() { return QArtifactsHistory.artifactsHistory._revisionJson; }

    @Override
    protected SimplePath<Object> getHistoryJsonColumnPath() { return QArtifactsHistory.artifactsHistory.artifactJson; }

    @Override
    protected Class<String> getIdClass() { return String.class; }

    /**
     * Single key "id" inside the artifact JSON, the same property getId reads from the object.
     */
    @Override
    protected String[] getJsonPathForId() { return new String[] {"id"}; }

    
    @Override
    protected PartialEnrichedArtifact sqlGet(String id) {
        // limit(1) caps the result at the first matching enriched row for this id.
        SQLQuery<?> query = buildSelectFromEnrichedArtifactQuery(sqlQueryFactory)
                .where(QPartialEnrichedArtifacts.partialEnrichedArtifacts.artifactId.eq(id))
                .limit(1);
        return querydslJdbcTemplate.queryForObject(query, partialEnrichedArtifactRowMapper);
    }

    @Override
    protected Stream<PartialEnrichedArtifact> sqlListStream() {
        // Streams every enriched row with no filter or ordering.
        return querydslJdbcTemplate.queryForStream(buildSelectFromEnrichedArtifactQuery(sqlQueryFactory), partialEnrichedArtifactRowMapper);
    }

    /**
     * Builds a recursive CTE whose rows carry an artifact id, its hierarchical parent id and the
     * PATH array of ids visited so far. The seed row is the requested artifact with PATH = [id];
     * each recursive step takes the previous row's parent, appends it to PATH and stops when an id
     * is already in PATH. Example: A's parent is B and B's parent is C gives A [A], B [A,B], C
     * [A,B,C]; if C's parent were A, A is already in PATH, so the walk ends. The result is ordered
     * by path length, so the artifact comes first, then its parent, then grandparent.
     */
    @Override
    public List<PartialEnrichedArtifact> getEnrichedArtifactAndAncestry(String artifactId) throws DataStoreIOException {
        PathBuilder<Object> recursiveAlias = new PathBuilder<>(Object.class, "RECURSIVE_ALIAS");
        PathBuilder<String> artifactAlias = new PathBuilder<>(String.class, "ARTIFACT_ID");
        PathBuilder<String> parentArtifactAlias = new PathBuilder<>(String.class, "PARENT_ARTIFACT_ID");
        PathBuilder<Object> pathAlias = new PathBuilder<>(Object.class, "PATH");

        // ->> returns text, so the relationship's field id and type compare as strings.
        StringTemplate referenceFieldId = Expressions.stringTemplate("{0}->'relationshipData'->>'fieldId'", QReferenceRelationships.referenceRelationships.referenceRelationshipJson);
        StringTemplate referenceFieldType = Expressions.stringTemplate("{0}->'relationshipData'->'details'->>'type'", QReferenceRelationships.referenceRelationships.referenceRelationshipJson);
        // The blueprint version names which field holds the hierarchical parent; a relationship
        // counts as the parent link only when its field id equals this value.
        StringTemplate hierarchicalId = Expressions.stringTemplate("{0}->> 'hierarchicalParentFieldId'", QBlueprintVersions.blueprintVersions.blueprintVersionJson);
        // PATH length equals depth plus one, used to order rows from the artifact upward.
        NumberTemplate<Long> lengthTemplate = Expressions.numberTemplate(Long.class, "cardinality({0})", recursiveAlias.get(pathAlias));

        // Shared FROM for both CTE parts: each artifact joined to its exact blueprint version
        // (blueprint id and version id) and left-joined to its outgoing plain reference on the
        // hierarchical field. The left join keeps artifacts without a parent link, giving them a
        // null parent, which ends the recursion.
        SQLQuery<?> baseFromQuery = sqlQueryFactory
                .from(QArtifacts.artifacts)
                .innerJoin(QBlueprintVersions.blueprintVersions)
                .on(QBlueprintVersions.blueprintVersions.blueprintVersionBlueprintId.eq(QArtifacts.artifacts.artifactBlueprintId).and(
                        QBlueprintVersions.blueprintVersions.blueprintVersionVersionId.eq(QArtifacts.artifacts.artifactVersionId)))
                .leftJoin(QReferenceRelationships.referenceRelationships)
                .on(QReferenceRelationships.referenceRelationships.referenceRelationshipArtifactIdFrom.eq(QArtifacts.artifacts.artifactId).and(
                        hierarchicalId.eq(referenceFieldId)
                ).and(referenceFieldType.eq("plain")));

        // base_query
        SQLQuery<Tuple> initQuery =
                baseFromQuery
                        .clone()
                        .select(
                                QArtifacts.artifacts.artifactId.as(artifactAlias),
                                QReferenceRelationships.referenceRelationships.referenceRelationshipArtifactIdTo.as(parentArtifactAlias),
                                Expressions.template(Object.class, "ARRAY[{0}]", QArtifacts.artifacts.artifactId).as(pathAlias)
                        )
                        .where(QArtifacts.artifacts.artifactId.eq(artifactId))
                        .limit(1);

        // clone() is needed because Querydsl queries are mutable builders; without it the seed's
        // select and where would be added to this step too. The join uses the previous row's
        // parent id as the current artifact, and the NOT ANY check on PATH blocks cycles.
        SQLQuery<Tuple> recursiveQuery =
                baseFromQuery
                        .clone()
                        .innerJoin(recursiveAlias)
                        .on(recursiveAlias.get(parentArtifactAlias).eq(QArtifacts.artifacts.artifactId))
                        .select(
                                QArtifacts.artifacts.artifactId.as(artifactAlias),
                                QReferenceRelationships.referenceRelationships.referenceRelationshipArtifactIdTo.as(parentArtifactAlias),
                                Expressions.template(Object.class, "{0} || {1}", recursiveAlias.get(pathAlias), QArtifacts.artifacts.artifactId).as(pathAlias)
                        )
                        .where(QArtifacts.artifacts.artifactId.eq(Expressions.stringTemplate("ANY({0})", recursiveAlias.get(pathAlias))).not())
                        .limit(1);

        // Joins each CTE row back to the enriched relation and selects the mapper's COLUMNS, so
        // rows come back as full PartialEnrichedArtifact objects.
        SQLQuery<Tuple> fullQuery =
                sqlQueryFactory
                    .query()
                    .withRecursive(
                            recursiveAlias,
                            QArtifacts.artifacts.artifactId,
                            parentArtifactAlias,
                            pathAlias
                    ).as(
                            SQLExpressions.unionAll(initQuery, recursiveQuery)
                    )
                    .from(recursiveAlias)
                    .leftJoin(QPartialEnrichedArtifacts.partialEnrichedArtifacts)
                    .on(recursiveAlias.get(QArtifacts.artifacts.artifactId).eq(QPartialEnrichedArtifacts.partialEnrichedArtifacts.artifactId))
                    .orderBy(lengthTemplate.asc())
                    .select(PartialEnrichedArtifactRowMapper.COLUMNS);

        // Database access failures are logged and rethrown as DataStoreIOException so callers see
        // the DAO's checked IO error.
        try {
            return this.querydslJdbcTemplate.query(fullQuery, this.partialEnrichedArtifactRowMapper);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }


    /**
     * Returns artifact id to blueprint id for the given ids; ids with no artifact or no matching
     * blueprint version are simply absent from the map.
     */
    @Override
    public Map<String, String> getBlueprintsFromArtifactIds(Set<String> artifactIds) throws IOException {
        // A null or empty set returns an empty mutable map without touching the database, which
        // also avoids an IN clause with no values.
        if (CollectionUtils.isEmpty(artifactIds)) {
            return new HashMap<>();
        }

        try {
            // The join requires both version id and blueprint id to match, so the blueprint id
            // comes from the artifact's exact blueprint version.
            SQLQuery<?> query =
                    sqlQueryFactory
                    .select(
                        QBlueprintVersions.blueprintVersions.blueprintVersionBlueprintId,
                        QArtifacts.artifacts.artifactId
                    )
                    .from(QArtifacts.artifacts)
                    .innerJoin(QBlueprintVersions.blueprintVersions)
                    .on(QBlueprintVersions.blueprintVersions.blueprintVersionVersionId.eq(QArtifacts.artifacts.artifactVersionId).and(
                        QBlueprintVersions.blueprintVersions.blueprintVersionBlueprintId.eq(QArtifacts.artifacts.artifactBlueprintId)))
                    .where(QArtifacts.artifacts.artifactId.in(artifactIds));

            // Columns are read by name, and the entry key is the artifact id even though the
            // blueprint id is selected first; Collectors.toMap throws IllegalStateException if an
            // artifact id comes back twice.
            return querydslJdbcTemplate
                .query(
                    query,
                    (rs, rowNum) -> new AbstractMap.SimpleEntry<>(
                        rs.getString(ColumnMetadata.getName(QArtifacts.artifacts.artifactId)),
                        rs.getString(ColumnMetadata.getName(QBlueprintVersions.blueprintVersions.blueprintVersionBlueprintId))))
                .stream()
                .collect(
                    Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue));
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }


    /**
     * Runs one statement: WITH artifacts_to_update (ids matching the filters), updated_artifacts
     * (UPDATE setting fields.fieldId to value on those ids, RETURNING *), then the revision query
     * built over updated_artifacts, returning artifact_id. Being one statement, the match, update
     * and revisions run together; the returned ids come from the revision step.
     */
    @Override
    public List<String> batchUpdateArtifactsField(List<ArtifactFilter> artifactFilters, String fieldId, Object value) throws IOException {
        try {
            final String artifactsToUpdateCTEName = "artifacts_to_update";
            final String updatedArtifactsCTEName = "updated_artifacts";
            final String artifactIdSelector = "artifact_id";

            // Searches across all artifacts with the given filters and replaces the selection with
            // the bare artifact_id column that the UPDATE's IN subquery reads.
            SQLBindings artifactsIdsToUpdateQuery = this.artifactSearchDAO
                .buildSqlQuery(ArtifactSearchSourceConfig.AllArtifactSearchSource.build(), artifactFilters, null, null)
                .select(Expressions.stringTemplate(artifactIdSelector))
                .getSQL();

            // RETURNING * exposes the updated rows to the next CTE under updated_artifacts; get(0)
            // takes the single statement Querydsl generates.
            SQLBindings updateArtifactsQuery = this.sqlQueryFactory
                .update(QArtifacts.artifacts)
                .set(QArtifacts.artifacts.artifactJson,
                    QueryBuilderUtils.jsonSetField(value, QArtifacts.artifacts.artifactJson, "fields", fieldId))
                .where(QArtifacts.artifacts.artifactId.in(Expressions.stringTemplate(String.format("(SELECT %s FROM %s)", artifactIdSelector, artifactsToUpdateCTEName))))
                .addFlag(QueryFlag.Position.END, " RETURNING *")
                .getSQL()
                .get(0);


            // The revision query reads from the updated_artifacts CTE and returns artifact_id,
            // which becomes the method's result.
            SQLBindings revisionCreationQuery = batchCreateRevisions(updatedArtifactsCTEName, RevisionType.UPDATE)
                .addFlag(QueryFlag.Position.END, String.format(" RETURNING %s", artifactIdSelector))
                .getSQL()
                .get(0);

            // The SQL fragments are concatenated in the same order as their bindings below; with
            // positional parameters the two orders must match.
            String updateArtifactsAndStoreRevisions =
                String.format(
                    "WITH %s AS (%s),\n" +
                    "%s AS (%s)\n" +
                    "%s",
                    artifactsToUpdateCTEName,
                    artifactsIdsToUpdateQuery.getSQL(),
                    updatedArtifactsCTEName,
                    updateArtifactsQuery.getSQL(),
                    revisionCreationQuery.getSQL());

            // Example: if the filter query has 2 bindings, the update 3 and the revision query 1,
            // they occupy positions 1–2, 3–5 and 6 of the combined statement.
            Object[] combinedBindingsInOrder = Stream.of(
                QueryDslJdbcTemplate.getBindingsObjArray(artifactsIdsToUpdateQuery),
                QueryDslJdbcTemplate.getBindingsObjArray(updateArtifactsQuery),
                QueryDslJdbcTemplate.getBindingsObjArray(revisionCreationQuery))
                .flatMap(Arrays::stream)
                .toArray();

            // Each returned row's single artifact_id becomes one list entry; when no artifact
            // matches, the list is empty.
            List<String> modifiedArtifactIds = this.jdbcTemplate.queryForList(updateArtifactsAndStoreRevisions, String.class, combinedBindingsInOrder);

            CacheEventGroup<ArtifactCacheEvent> group = getCacheGroup(modifiedArtifactIds, RevisionType.UPDATE);
            // Propagation is skipped when getCacheGroup returns no group.
            if (group != null) {
                this.governCacheRecomputationService.propagate(Set.of(group));
            }

            return modifiedArtifactIds;
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }
    
    /////////////////////////////////////////////////////////////////////////////////////////////

    private static SQLQuery<?> buildSelectFromEnrichedArtifactQuery(SQLQueryFactory sqlQueryFactory) {
        return sqlQueryFactory.select(PartialEnrichedArtifactRowMapper.COLUMNS).from(QPartialEnrichedArtifacts.partialEnrichedArtifacts);
    }

    @Nullable
    @Override
    protected ArtifactCacheEvent getCacheEvent(String artifactId, RevisionType revisionType) {
        return ArtifactCacheEvent.build(revisionType, artifactId);
    }

    /**
     * Creates an empty group typed to artifact events, which getCacheGroup presumably fills with
     * events from getCacheEvent.
     */
    @Override
    protected CacheEventGroup<ArtifactCacheEvent> getNewCacheGroup() {
        return new CacheEventGroup<>(ArtifactCacheEvent.class);
    }
}
