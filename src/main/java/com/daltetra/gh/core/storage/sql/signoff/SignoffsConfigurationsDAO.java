/*
 * Stores sign-off configurations on top of AbstractItemBasedDAO, found by blueprint id, version id
 * and step id. The overrides give the base class the table, JSON column, history table and
 * columns, row mapper and id lookups it needs for its generic work. On top of that, the class
 * locks, deletes and prunes configurations by blueprint version. It also deletes the sign-offs of
 * that version's artifacts whose step is no longer listed. A static helper builds a correlated
 * sub-query that embeds a version's configurations as one JSON array column. Where this class runs
 * SQL itself, a DataAccessException is logged and rethrown as DataStoreIOException.
 */
package com.daltetra.gh.core.storage.sql.signoff;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration.SignoffConfigurationId;
import com.daltetra.gh.core.storage.signoff.ISignoffsConfigurationsDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.model.QArtifacts;
import com.daltetra.gh.core.storage.sql.model.QSignoffs;
import com.daltetra.gh.core.storage.sql.model.QSignoffsConfigurations;
import com.daltetra.gh.core.storage.sql.model.QSignoffsConfigurationsHistory;
import com.daltetra.gh.core.storage.sql.utils.JsonColumnRowMapper;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringExpression;
import com.querydsl.sql.RelationalPathBase;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.dml.SQLDeleteClause;

import java.io.IOException;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * Sign-off configurations, one row per workflow step of a blueprint version, with their history;
 * also removes the sign-offs of steps that a version no longer has.
 */
@Repository
public class SignoffsConfigurationsDAO extends AbstractItemBasedDAO<SignoffConfigurationId, SignoffConfiguration, SignoffConfiguration> implements ISignoffsConfigurationsDAO {
    private static final DKULogger logger = DKULogger.getLogger("gh.storage.signoffs-configurations");
    private static final QSignoffsConfigurations SC = QSignoffsConfigurations.signoffsConfigurations;
    /**
     * Parses the configuration JSON column by name. The mapper holds only that name and the target
     * type, so one static instance serves every call.
     */
    private static final RowMapper<SignoffConfiguration> ROW_MAPPER = new JsonColumnRowMapper<>(SC.signoffConfigurationJson, SignoffConfiguration.class);
    /**
     * Public so that queries embedding the sub-query can read its result column back by this name.
     */
    public static final String SIGNOFFS_CONFIGURATIONS_COLUMN = "signoffs_configurations_json";

    /**
     * The JSON array of the version's sign-off configurations (empty when none), as a column named
     * SIGNOFFS_CONFIGURATIONS_COLUMN.
     */
    public static Expression<Object> buildSignoffsConfigurationsByBlueprintVersionSubQuery(StringExpression blueprintId, StringExpression versionId) {
        // jsonb_agg over zero rows gives SQL NULL, and coalesce turns that into an empty array.
        // The where clause compares with the caller's expressions, so the sub-query is evaluated
        // per outer row.
        return Expressions.as(SQLExpressions
                .select(Expressions.template(Object.class, "coalesce(jsonb_agg({0}), '[]'::jsonb)", SC.signoffConfigurationJson))
                .from(SC)
                .where(SC.signoffConfigurationBlueprintId.eq(blueprintId).and(SC.signoffConfigurationVersionId.eq(versionId))), SIGNOFFS_CONFIGURATIONS_COLUMN);
    }

    @Override
    protected EntityType getEntityType() {
        return EntityType.SIGNOFF_CONFIGURATION;
    }

    @Override
    protected RowMapper<SignoffConfiguration> getRowMapper() {
        return ROW_MAPPER;
    }

    @Override
    protected SignoffConfigurationId getId(SignoffConfiguration item) {
        return item.id;
    }

    @Override
    protected String[] getJsonPathForId() {
        // The id sits under the top-level id key of the stored configuration JSON.
        return new String[]{"id"};
    }

    @Override
    protected Class<SignoffConfigurationId> getIdClass() {
        return SignoffConfigurationId.class;
    }

    @Override
    protected RelationalPathBase<?> getItemTablePath() {
        return SC;
    }

    @Override
    protected SimplePath<Object> getItemTableJsonColumnPath() {
        return SC.signoffConfigurationJson;
    }

    @Override
    protected Predicate getIdCondition(SignoffConfigurationId id) {
        // A configuration is found by its blueprint version together with its step id.
        return byVersion(id.blueprintVersionId).and(SC.signoffConfigurationStepId.eq(id.stepId));
    }

    @Override
    protected RelationalPathBase<?> getHistoryTablePath() {
        return QSignoffsConfigurationsHistory.signoffsConfigurationsHistory;
    }

    @Override
    protected SimplePath<Object> getHistoryRevisionColumnPath() {
        return QSignoffsConfigurationsHistory.signoffsConfigurationsHistory._revisionJson;
    }

    @Override
    protected SimplePath<Object> getHistoryJsonColumnPath() {
        return QSignoffsConfigurationsHistory.signoffsConfigurationsHistory.signoffConfigurationJson;
    }

    @Override
    public void lockByBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException {
        try {
            // SELECT 1 ... FOR UPDATE takes row locks on every configuration of the version until
            // the surrounding transaction ends; the selected values are discarded. A version with
            // no configurations locks nothing.
            querydslJdbcTemplate.queryForList(sqlQueryFactory.select(Expressions.constant(1)).from(SC)
                    .where(byVersion(blueprintVersionId)).forUpdate());
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public List<SignoffConfigurationId> deleteByBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException {
        // Matches every step of the version, whatever its step id.
        return batchDelete(sqlQueryFactory.delete(SC).where(byVersion(blueprintVersionId)));
    }

    @Override
    public List<SignoffConfigurationId> deleteForNonExistingSteps(BlueprintVersionId blueprintVersionId, List<String> existingStepIds) throws IOException {
        SQLDeleteClause delete = sqlQueryFactory.delete(SC).where(byVersion(blueprintVersionId));
        // With an empty list no NOT IN is added, so every configuration of the version is deleted.
        // Example: stored steps a and b with existing ["a"] delete only b.
        if (!existingStepIds.isEmpty()) {
            delete.where(SC.signoffConfigurationStepId.notIn(existingStepIds));
        }
        return batchDelete(delete);
    }

    @Override
    public int deleteSignoffsForNonExistingSteps(BlueprintVersionId blueprintVersionId, List<String> existingStepIds) throws IOException {
        QSignoffs signoffs = QSignoffs.signoffs;
        QArtifacts artifacts = QArtifacts.artifacts;
        // Sign-offs are selected through a sub-query that picks the ids of all artifacts of this
        // blueprint version from the artifacts table.
        SQLDeleteClause delete = sqlQueryFactory.delete(signoffs).where(signoffs.signoffArtifactId.in(
                SQLExpressions.select(artifacts.artifactId).from(artifacts)
                        .where(artifacts.artifactBlueprintId.eq(blueprintVersionId.blueprintId)
                                .and(artifacts.artifactVersionId.eq(blueprintVersionId.versionId)))));
        // Same empty-list rule as deleteForNonExistingSteps: with no step ids, every sign-off of
        // those artifacts is deleted.
        if (!existingStepIds.isEmpty()) {
            delete.where(signoffs.signoffStepId.notIn(existingStepIds));
        }
        try {
            // Returns the number of deleted sign-off rows as reported by the update.
            return querydslJdbcTemplate.update(delete);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Shared by the id lookup, the lock and the deletes, so all of them pick a version's rows the
     * same way.
     */
    private static BooleanExpression byVersion(BlueprintVersionId blueprintVersionId) {
        return SC.signoffConfigurationBlueprintId.eq(blueprintVersionId.blueprintId)
                .and(SC.signoffConfigurationVersionId.eq(blueprintVersionId.versionId));
    }
}
