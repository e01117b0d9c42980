/*
 * Stores blueprint version migration paths through the shared item-based SQL storage and adds
 * three list queries over the migration paths table. The hooks map string ids to
 * blueprintVersionMigrationPathId and point at the item and history tables and their JSON columns.
 * Each list method starts from buildBaseSelectQuery, adds a where clause on the from and to
 * blueprint and version id columns, runs it with querydslJdbcTemplate, and maps the rows with the
 * injected row mapper. A Spring DataAccessException raised by a query is logged and then rethrown
 * as a DataStoreIOException that wraps it.
 */
package com.daltetra.gh.core.storage.sql.migration_paths;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.storage.migration_paths.IBlueprintVersionMigrationPathDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionMigrationPaths;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionMigrationPathsHistory;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.RelationalPathBase;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class BlueprintVersionMigrationPathDAO
        extends AbstractItemBasedDAO<String, BlueprintVersionMigrationPath, BlueprintVersionMigrationPath>
        implements IBlueprintVersionMigrationPathDAO {

    /**
     * One static logger serves the three list methods and writes under the
     * "gh.storage.migrationPaths" name.
     */
    private static final DKULogger logger = DKULogger.getLogger("gh.storage.migrationPaths");

    /**
     * The same injected mapper is returned by getRowMapper and is also passed directly to each
     * list query.
     */
    @Autowired
    private BlueprintVersionMigrationPathRowMapper blueprintVersionMigrationPathRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.BLUEPRINT_VERSION_MIGRATION_PATH;
    }

    @Override
    protected RowMapper<BlueprintVersionMigrationPath> getRowMapper() {
        return blueprintVersionMigrationPathRowMapper;
    }

    @Override
    protected RelationalPathBase<?> getItemTablePath() {
        return QBlueprintVersionMigrationPaths.blueprintVersionMigrationPaths;
    }

    @Override
    protected SimplePath<Object> getItemTableJsonColumnPath() {
        return QBlueprintVersionMigrationPaths.blueprintVersionMigrationPaths.blueprintVersionMigrationJson;
    }

    @Override
    protected RelationalPathBase<?> getHistoryTablePath() {
        return QBlueprintVersionMigrationPathsHistory.blueprintVersionMigrationPathsHistory;
    }

    @Override
    protected SimplePath<Object> getHistoryRevisionColumnPath() {
        return QBlueprintVersionMigrationPathsHistory.blueprintVersionMigrationPathsHistory._revisionJson;
    }

    @Override
    protected SimplePath<Object> getHistoryJsonColumnPath() {
        return QBlueprintVersionMigrationPathsHistory.blueprintVersionMigrationPathsHistory.blueprintVersionMigrationJson;
    }

    @Override
    protected Class<String> getIdClass() {
        return String.class;
    }

    @Override
    protected String[] getJsonPathForId() {
        return new String[]{"id"};
    }

    /**
     * Selects one path row by exact equality on blueprintVersionMigrationPathId.
     */
    @Override
    protected Predicate getIdCondition(String id) {
        return QBlueprintVersionMigrationPaths.blueprintVersionMigrationPaths.blueprintVersionMigrationPathId.eq(id);
    }

    /**
     * Returns only paths that start at the given version, so both the from-blueprint column and
     * the from-version column must match. For source (bp1, v2), a path from (bp1, v2) to (bp1, v3)
     * is returned, but one from (bp1, v1) to (bp1, v2) is not.
     */
    @Override
    public List<BlueprintVersionMigrationPath> listByRelatedBlueprintVersionSource(BlueprintVersionId blueprintVersionIdSource) throws IOException {
        try {
            return querydslJdbcTemplate
                    .query(buildBaseSelectQuery()
                            .where(QBlueprintVersionMigrationPaths.blueprintVersionMigrationPaths.blueprintVersionMigrationBlueprintIdFrom.eq(blueprintVersionIdSource.blueprintId)
                                    .and(QBlueprintVersionMigrationPaths.blueprintVersionMigrationPaths.blueprintVersionMigrationVersionIdFrom.eq(blueprintVersionIdSource.versionId))), blueprintVersionMigrationPathRowMapper);
        } catch (DataAccessException e) {
            // The error is logged before wrapping, so it is recorded here even if a caller later
            // swallows the exception.
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Returns paths that touch the version at either end. QueryDSL builds the chain as
     * (fromBlueprint AND fromVersion) OR (toBlueprint AND toVersion). For (bp1, v2), the paths
     * v1→v2 and v2→v3 are both returned, but v1→v3 is not, because neither end matches.
     */
    @Override
    public List<BlueprintVersionMigrationPath> listByRelatedBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException {
        try {
            return querydslJdbcTemplate.query(
                    buildBaseSelectQuery().where(QBlueprintVersionMigrationPaths.blueprintVersionMigrationPaths.blueprintVersionMigrationBlueprintIdFrom.eq(blueprintVersionId.blueprintId)
                            .and(QBlueprintVersionMigrationPaths.blueprintVersionMigrationPaths.blueprintVersionMigrationVersionIdFrom.eq(blueprintVersionId.versionId))
                            .or(QBlueprintVersionMigrationPaths.blueprintVersionMigrationPaths.blueprintVersionMigrationBlueprintIdTo.eq(blueprintVersionId.blueprintId)
                                    .and(QBlueprintVersionMigrationPaths.blueprintVersionMigrationPaths.blueprintVersionMigrationVersionIdTo.eq(blueprintVersionId.versionId)))),
                    blueprintVersionMigrationPathRowMapper);
        } catch (DataAccessException e) {
            // Same log-then-wrap handling as the source-only query, with the same message.
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Matches on the blueprint id alone at either end and ignores versions. For bp1, a path from
     * (bp1, v1) to (bp1, v3) and a path from (bp2, v1) to (bp1, v1) are both returned.
     */
    @Override
    public List<BlueprintVersionMigrationPath> listByRelatedBlueprint(String blueprintId) throws IOException {
        try {
            return querydslJdbcTemplate.query(
                    buildBaseSelectQuery().where(QBlueprintVersionMigrationPaths.blueprintVersionMigrationPaths.blueprintVersionMigrationBlueprintIdFrom.eq(blueprintId)
                            .or(QBlueprintVersionMigrationPaths.blueprintVersionMigrationPaths.blueprintVersionMigrationBlueprintIdTo.eq(blueprintId))),
                    blueprintVersionMigrationPathRowMapper);
        } catch (DataAccessException e) {
            // The catch only covers DataAccessException. Any other runtime error from the query or
            // the mapper passes through without being logged here.
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Reads the public id field. This matches the "id" key that getJsonPathForId names for the
     * same entity.
     */
    @Override
    protected String getId(BlueprintVersionMigrationPath blueprintVersionMigrationPath) {
        return blueprintVersionMigrationPath.id;
    }
}
