/*
 * Turns an artifact search into a Querydsl SQL query. A subclass supplies the source and its
 * column expressions through the abstract getters, and the protected steps here start the query
 * from that source, add one WHERE condition per filter and set the ORDER BY. Each filter is
 * translated by a fresh visitor, which leaves exactly one predicate behind.
 * doArtifactFiltersImplyEmptyResultSet works on the filter list alone and reports whether any
 * filter declares that it can match nothing.
 */
package com.daltetra.gh.core.storage.sql.search;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSort;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
import com.daltetra.gh.core.visitors.IArtifactFilterVisitor;
import com.querydsl.core.types.ExpressionUtils;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Order;
import com.querydsl.core.types.OrderSpecifier;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.StringExpression;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.RelationalPathBase;
import com.querydsl.sql.SQLQuery;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Builds artifact searches over a source shaped like the partial enriched artifacts view: the
 * subclass names the source and its columns, this class adds the filters and the order. Field
 * values are read from the artifact JSON with relationships, so reference fields hold the ids of
 * the artifacts they point to.
 */
public abstract class AbstractArtifactSearchDAO extends AbstractPostgreSQLClient {

    protected abstract RelationalPathBase<?> getRelationalPathBase();

    /**
     * Also the second sort key, so artifacts with equal primary sort values come out in artifact
     * id order.
     */
    protected abstract StringPath getArtifactIdPath();

    /**
     * The blueprint-versions filter compares this with each requested blueprintId, and compares
     * the version path with the matching versionId.
     */
    protected abstract StringExpression getArtifactBlueprintIdPath();

    protected abstract StringExpression getArtifactVersionIdPath();

    /**
     * The default sort, used when no field id is given, reads the top-level name key from this
     * JSON.
     */
    protected abstract Expression<Object> getArtifactJsonWithoutRelationshipsPath();

    /**
     * Field filters and field sorts both read the fields object of this JSON, so a filter and a
     * sort on the same field see the same value.
     */
    protected abstract Expression<Object> getArtifactJsonWithRelationshipsPath();

    protected abstract Expression<Object> getBlueprintVersionJsonPath();

    protected abstract Expression<Object> getSignoffsPath();

    protected abstract StringPath getUserMappingUserLoginPath();

    protected abstract StringPath getGroupMappingGroupNamePath();

    protected abstract StringPath getGlobalApiKeyMappingApiKeyIdPath();

    /**
     * The table or view to read; a timestamp asks for the artifacts as they were then, where the
     * subclass supports it.
     */
    protected abstract Expression<?> getFromExpressionClause(@Nullable Long timestamp);

    /**
     * Every source reads all the artifacts; AllArtifactSearchSource is the only one.
     */
    protected SQLQuery<?> buildQueryWithArtifactSource(ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource, @Nullable Long timestamp) {
        return sqlQueryFactory.query().from(getFromExpressionClause(timestamp));
    }

    /**
     * Every filter of the list must match.
     */
    protected void enrichQueryWithFilters(SQLQuery<?> sqlQuery, @Nullable List<ArtifactFilter> artifactFilters, @Nullable Long timestamp) {
        // A null list adds no condition, and an empty list adds none through the loop. Either way
        // every row of the source matches.
        if (artifactFilters == null) {
            return;
        }
        for (ArtifactFilter artifactFilter : artifactFilters) {
            // Querydsl joins repeated where calls with AND, so each filter narrows the result
            // further.
            sqlQuery.where(toPredicate(artifactFilter));
        }
    }

    protected void enrichQueryWithSort(SQLQuery<?> sqlQuery, @Nullable ArtifactSearchSort artifactSearchSort) {
        // A null sort, or one with descending false, gives ascending order.
        Order order = artifactSearchSort != null && artifactSearchSort.descending ? Order.DESC : Order.ASC;
        // With a field id, the key is the jsonb value under fields -> fieldId, where the id is
        // bound as a parameter and cast to text. The -> operator keeps it jsonb, so PostgreSQL
        // orders it by jsonb rules. Without a field id, ->> yields the name as text. Example:
        // fieldId "status" sorts on json -> 'fields' -> 'status'.
        Expression<String> sortKey = artifactSearchSort != null && artifactSearchSort.fieldId != null
                ? Expressions.stringTemplate("({0} -> 'fields' -> CAST({1} AS text))", getArtifactJsonWithRelationshipsPath(), artifactSearchSort.fieldId)
                : Expressions.stringTemplate("({0} ->> 'name')", getArtifactJsonWithoutRelationshipsPath());
        // NULLS LAST applies in both directions, so artifacts lacking the key come last whether
        // the order is ascending or descending. The artifact id tie-break follows the same
        // direction.
        sqlQuery.orderBy(new OrderSpecifier<>(order, sortKey, OrderSpecifier.NullHandling.NullsLast), new OrderSpecifier<>(order, getArtifactIdPath()));
    }

    protected boolean doArtifactFiltersImplyEmptyResultSet(@Nullable List<ArtifactFilter> artifactFilters) {
        // Short-circuits on the first filter that implies an empty result. Because all filters are
        // ANDed, one such filter is enough; a null list never implies emptiness.
        return artifactFilters != null && artifactFilters.stream().anyMatch(ArtifactFilter::impliesEmptyResultSet);
    }

    private Predicate toPredicate(ArtifactFilter artifactFilter) {
        // A new builder per filter keeps one filter's predicate from carrying over into the next.
        PredicateBuilder builder = new PredicateBuilder();
        artifactFilter.accept(builder);
        return builder.predicate;
    }

    private class PredicateBuilder implements IArtifactFilterVisitor {
        /**
         * Set by whichever visit overload the filter's accept dispatches to, then read once by
         * toPredicate.
         */
        private Predicate predicate;

        @Override
        public void visit(ArtifactFilter.BlueprintVersionsArtifactFilter filter) {
            // One blueprint-id AND version-id pair per requested version; the pairs are then ORed
            // together.
            List<Predicate> ofVersions = new ArrayList<>();
            if (filter.blueprintVersionIds != null) {
                for (BlueprintVersionId id : filter.blueprintVersionIds) {
                    ofVersions.add(getArtifactBlueprintIdPath().eq(id.blueprintId).and(getArtifactVersionIdPath().eq(id.versionId)));
                }
            }
            // A null or empty id list gives a predicate that is always false, so the filter
            // matches nothing instead of being dropped. Example: ids (A,1) and (B,2) give (bp = A
            // and v = 1) or (bp = B and v = 2).
            predicate = ofVersions.isEmpty() ? Expressions.FALSE.isTrue() : ExpressionUtils.anyOf(ofVersions);
        }

        @Override
        public void visit(ArtifactFilter.FieldArtifactFilter filter) {
            // An absent field reads as JSON null, as it does in ArtifactFilterArtifactVisitor.
            Expression<Object> value = Expressions.template(Object.class, "COALESCE({0} -> 'fields' -> CAST({1} AS text), 'null'::jsonb)",
                    getArtifactJsonWithRelationshipsPath(), filter.fieldId);
            // The filter value goes through JSON.json and is cast to jsonb, so every comparison
            // below is between jsonb values, not text.
            switch (filter.operator) {
                case EQUALS:
                    predicate = Expressions.booleanTemplate("{0} = CAST({1} AS jsonb)", value, JSON.json(filter.value));
                    break;
                case NOT_EQUALS:
                    // Since an absent field reads as JSON null, this also matches artifacts that
                    // lack the field whenever the filter value is not null.
                    predicate = Expressions.booleanTemplate("{0} <> CAST({1} AS jsonb)", value, JSON.json(filter.value));
                    break;
                case IS_EMPTY:
                    // Empty means JSON null (which also covers an absent field), the empty string
                    // or the empty array; an empty object is not counted as empty.
                    predicate = Expressions.booleanTemplate("{0} IN ('null'::jsonb, '\"\"'::jsonb, '[]'::jsonb)", value);
                    break;
                case IS_NOT_EMPTY:
                    // The exact complement of IS_EMPTY, because COALESCE keeps the value from ever
                    // being SQL NULL.
                    predicate = Expressions.booleanTemplate("{0} NOT IN ('null'::jsonb, '\"\"'::jsonb, '[]'::jsonb)", value);
                    break;
                default:
                    // An operator with no translation here stops the query build with this
                    // exception.
                    throw new IllegalArgumentException("Unknown field filter operator: " + filter.operator);
            }
        }
    }
}
