/*
 * Provides generic PostgreSQL storage for one entity type whose items are kept as a single JSON
 * column, with a history table recording each change. Subclasses supply the tables, the JSON
 * columns, the id predicate and the row mapper, and this class builds the Querydsl statements from
 * them. Each public write first obtains a HistoryRevision from the history service. It stamps that
 * revision into items that carry info revisions, then runs the item statement and inserts a
 * history row that copies the item's JSON through a sub-select. Spring DataAccessException
 * failures are logged and rethrown as DataStoreIOException.
 */
package com.daltetra.gh.core.storage.sql;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.commons.HasInfoRevisions;
import com.daltetra.gh.core.models.commons.InfoRevision;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.services.history.IHistoryDataService;
import com.daltetra.gh.core.storage.IItemBasedDAO;
import com.daltetra.gh.core.storage.cache.IGovernCacheRecomputationService;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.querydsl.core.QueryFlag;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;
import com.querydsl.sql.SQLBindings;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLInsertClause;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SingleColumnRowMapper;

/**
 * ID is the key type, TYPE is what callers write, and ENRICHEDTYPE is what the row mapper produces
 * on reads and lists.
 */
public abstract class AbstractItemBasedDAO<ID, TYPE, ENRICHEDTYPE> extends AbstractPostgreSQLClient
        implements IItemBasedDAO<ID, TYPE, ENRICHEDTYPE> {
    private static final DKULogger logger = DKULogger.getLogger("gh.storage.item-based-postgresql-client");

    /**
     * Supplies the HistoryRevision objects used by create, save, delete and batch deletes; they
     * are obtained before the item statement runs.
     */
    @Autowired
    private IHistoryDataService historyDataService;

    /**
     * Not used in this class itself; it is protected so subclasses can push cache events after
     * writes.
     */
    @Autowired
    protected IGovernCacheRecomputationService governCacheRecomputationService;

    //=========================================================================
    // ABSTRACT ATTRIBUTES & UTILS
    //=========================================================================
    protected abstract ID getId(TYPE item);

    /**
     * Path inside the history JSON column that batchDelete uses to read each deleted item's id
     * back in its RETURNING clause.
     */
    protected abstract String[] getJsonPathForId();

    /**
     * Target class for mapId when it turns the JSON text returned by batchDelete into ID values.
     */
    protected abstract Class<ID> getIdClass();

    /**
     * Used only to build the messages of NotFoundException and DataStoreIOException.
     */
    protected final String getItemName() {
        return getEntityType().entityName;
    }

    protected abstract EntityType getEntityType();

    //=========================================================================
    // ABSTRACT POSTGRESQL HELPERS (DEFINE THE DATA MODEL FOR A GIVEN ENTITY)
    //=========================================================================
    protected abstract RowMapper<ENRICHEDTYPE> getRowMapper();

    /**
     * The item table must have the JSON column from getItemTableJsonColumnPath, and getIdCondition
     * must match rows of that table; the history table needs a revision JSON column and an item
     * JSON column.
     */
    protected abstract RelationalPathBase<?> getItemTablePath();

    protected abstract SimplePath<Object> getItemTableJsonColumnPath();

    protected abstract Predicate getIdCondition(ID id);

    protected abstract RelationalPathBase<?> getHistoryTablePath();

    protected abstract SimplePath<Object> getHistoryRevisionColumnPath();

    protected abstract SimplePath<Object> getHistoryJsonColumnPath();

    //=========================================================================
    // POSTGRESQL EXISTS QUERY
    //=========================================================================
    protected boolean sqlExists(final ID id) {
        // Selects a constant for each matching row and maps it as a String just to count rows; any
        // non-empty result, including several matches, means the id exists.
        SQLQuery<Integer> query = sqlQueryFactory
                .select(Expressions.constant(1))
                .from(getItemTablePath())
                .where(getIdCondition(id));
        return !querydslJdbcTemplate.query(query, new SingleColumnRowMapper<>(String.class)).isEmpty();
    }

    @Override
    public boolean exists(ID id) throws IOException {
        // A null id short-circuits to false without a query, so delete(null) ends in
        // NotFoundException rather than a database error.
        if (id == null) {
            return false;
        }
        try {
            return sqlExists(id);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    //=========================================================================
    // POSTGRESQL LOCK QUERY
    //=========================================================================
    protected void sqlLock(final ID id) {
        // SELECT ... FOR UPDATE takes row locks that last until the surrounding transaction ends;
        // an id with no row locks nothing and raises no error.
        SQLQuery<Integer> query = sqlQueryFactory
                .select(Expressions.constant(1))
                .from(getItemTablePath())
                .where(getIdCondition(id))
                .forUpdate();
        // The rows returned are discarded; only the lock taken as a side effect matters.
        querydslJdbcTemplate.queryForList(query);
    }

    @Override
    public void lock(ID id) throws IOException {
        try {
            sqlLock(id);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    //=========================================================================
    // POSTGRESQL CREATE QUERY
    //=========================================================================
    protected int sqlCreate(final TYPE item) {
        // Only the JSON column is written, so any other columns of the item table are left to the
        // database.
        SQLInsertClause createQuery = sqlQueryFactory
                .insert(getItemTablePath())
                .columns(getItemTableJsonColumnPath())
                .values(QueryBuilderUtils.toJsonbAsExpression(item));
        return querydslJdbcTemplate.update(createQuery);
    }

    @Override
    public void create(TYPE item) throws IOException {
        try {
            // The revision is made before the insert so prepareItemForCreate can embed it in the
            // item's JSON.
            HistoryRevision revision = historyDataService.createRevision(RevisionType.ADD, getEntityType());
            item = prepareItemForCreate(item, revision);
            // Any insert count other than exactly one row is turned into DataStoreIOException,
            // naming the item by its id.
            if (sqlCreate(item) != 1) {
                throw new DataStoreIOException("Cannot create " + getItemName() + ": " + this.getId(item));
            }
            // Must follow the insert: the history row reads the item JSON by sub-select, which
            // would find no row if it ran first.
            persistRevision(this.getId(item), revision);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    //=========================================================================
    // POSTGRESQL SAVE QUERY
    //=========================================================================
    protected int sqlSave(final TYPE item) {
        // The update rewrites the whole JSON column of every row matching the item's id.
        SQLUpdateClause query = sqlQueryFactory.update(getItemTablePath());
        // For items with info revisions, the current stored column, the creation-revision key and
        // the new JSON are passed to copyJsonFieldIfExists, so the stored creation revision can be
        // carried over. prepareItemForSave sets only the last modification revision.
        if (item instanceof HasInfoRevisions) {
            Object mergedJsonExpr = QueryBuilderUtils.copyJsonFieldIfExists(
                    getItemTableJsonColumnPath(),
                    Expressions.constant(HasInfoRevisions.CREATION_REVISION_JSON_KEY),
                    QueryBuilderUtils.toJsonbAsExpression(item));
            query.set(getItemTableJsonColumnPath(), mergedJsonExpr);
        } else {
            // Other items replace the column with their plain JSON.
            query.set(getItemTableJsonColumnPath(), QueryBuilderUtils.toJsonb(item));
        }
        // The id comes from the item itself, so an item whose id has no row updates zero rows.
        query.where(getIdCondition(this.getId(item)));
        return querydslJdbcTemplate.update(query);
    }

    @Override
    public void save(TYPE item) throws IOException {
        try {
            HistoryRevision revision = historyDataService.createRevision(RevisionType.UPDATE, getEntityType());
            item = prepareItemForSave(item, revision);
            // Zero updated rows, for example a save of an unknown id, or more than one row both
            // become DataStoreIOException.
            if (sqlSave(item) != 1) {
                throw new DataStoreIOException("Cannot save " + getItemName() + ": " + this.getId(item));
            }
            // Runs after the update, so the history sub-select copies the JSON just written.
            persistRevision(this.getId(item), revision);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    //=========================================================================
    // POSTGRESQL DELETE QUERY
    //=========================================================================
    protected int sqlDelete(final ID id) {
        // Deletes every row that matches the id condition and returns the count.
        SQLDeleteClause query = sqlQueryFactory
                .delete(getItemTablePath())
                .where(getIdCondition(id));
        return querydslJdbcTemplate.update(query);
    }

    @Override
    public void delete(ID id) throws IOException {
        try {
            // The existence check turns a missing id into NotFoundException before a revision is
            // made.
            if (!exists(id)) {
                throw new NotFoundException(getItemName() + " does not exist: " + id);
            }
            HistoryRevision revision = historyDataService.createRevision(RevisionType.DELETE, getEntityType());
            // The revision is stored before the delete because its sub-select must still find the
            // item row. Reversed, the history row would get a NULL item JSON.
            persistRevision(id, revision);

            // A count other than one, for example when another deletion removed the row after the
            // existence check, raises DataStoreIOException.
            if (sqlDelete(id) != 1) {
                throw new DataStoreIOException("Cannot delete " + getItemName() + ": " + id);
            }
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    //=========================================================================
    // POSTGRESQL "GET" QUERY
    //=========================================================================

    protected SQLQuery<?> buildBaseSelectQuery() {
        // Only the JSON column is selected, so getRowMapper must build ENRICHEDTYPE from that one
        // column; sqlGet and sqlListStream both start from this query.
        return sqlQueryFactory.select(getItemTableJsonColumnPath()).from(getItemTablePath());
    }

    protected ENRICHEDTYPE sqlGet(final ID id) {
        SQLQuery<?> query = buildBaseSelectQuery().where(getIdCondition(id));
        // Spring's queryForObject throws IncorrectResultSizeDataAccessException unless exactly one
        // row is found.
        return querydslJdbcTemplate.queryForObject(query, getRowMapper());
    }

    @Override
    public ENRICHEDTYPE getOrNull(ID id) throws IOException {
        try {
            return sqlGet(id);
        } catch (IncorrectResultSizeDataAccessException e) {
            return null;
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public ENRICHEDTYPE getMandatory(ID id) throws IOException {
        // Builds on getOrNull, so a duplicate id also surfaces here as NotFoundException.
        ENRICHEDTYPE obj = getOrNull(id);
        if (obj == null) {
            throw new NotFoundException(getItemName() + " does not exist: " + id);
        }
        return obj;
    }

    //=========================================================================
    // POSTGRESQL LIST ENTITIES QUERY
    //=========================================================================

    protected Stream<ENRICHEDTYPE> sqlListStream() {
        // The stream reads rows lazily and holds JDBC resources until it is closed, so callers
        // must close it.
        return querydslJdbcTemplate.queryForStream(buildBaseSelectQuery(), getRowMapper());
    }

    @Override
    public Stream<ENRICHEDTYPE> listStream() throws IOException {
        try {
            return sqlListStream();
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public List<ENRICHEDTYPE> list() throws IOException {
        // Try-with-resources closes the stream, and with it the underlying result set, once the
        // rows are collected.
        try (Stream<ENRICHEDTYPE> stream = listStream()) {
            return stream.collect(Collectors.toList());
        }
    }

    //=========================================================================
    // POSTGRESQL CREATE REVISION QUERY
    //=========================================================================
    protected int sqlCreateRevision(final ID id, HistoryRevision revision) {
        // The item data is read by a sub-select at insert time: if a save and the associated revision creation
        // happen concurrently, then the retrieved data might not reflect the update operation.
        SQLQuery<Object> selectData = sqlQueryFactory
                .select(getItemTableJsonColumnPath())
                .from(getItemTablePath())
                .where(getIdCondition(id));

        // If no item row matches, the scalar sub-select yields NULL and the history row is still
        // inserted with one row counted.
        SQLInsertClause insertRevision = sqlQueryFactory
                .insert(getHistoryTablePath())
                .set(getHistoryRevisionColumnPath(), QueryBuilderUtils.toJsonb(revision))
                .set(getHistoryJsonColumnPath(), (Object) selectData);

        return querydslJdbcTemplate.update(insertRevision);
    }

    /**
     * CTEName names a common table of already-deleted rows; one revision template without an id is
     * shared by all of them, and each row gets its own id in SQL.
     */
    protected SQLInsertClause batchCreateRevisions(String CTEName, RevisionType revisionType) throws IOException {
        HistoryRevision noIdRevision = historyDataService.createRevisionWithoutId(revisionType, getEntityType());
        return sqlBatchCreateRevisions(
                CTEName,
                getItemTableJsonColumnPath(),
                getHistoryTablePath(),
                getHistoryJsonColumnPath(),
                getHistoryRevisionColumnPath(),
                noIdRevision);
    }

    /**
     * Builds INSERT INTO history SELECT over two nested selects. The inner one adds a sequence
     * value per row, the middle one writes that value into the revision JSON under the key id, and
     * both carry the item JSON column unchanged.
     */
    private SQLInsertClause sqlBatchCreateRevisions(
            String CTEName,
            SimplePath<Object> itemTableColumnPath,
            RelationalPathBase<?> historyTablePath,
            SimplePath<Object> itemHistoryColumnPath,
            SimplePath<Object> revisionHistoryColumnPath,
            HistoryRevision initialRevision) {
        // nextval is evaluated once per selected row, so three deleted items draw three distinct
        // revision ids.
        String revisionSequenceName = "history_revisions_seq";

        String revisionIdColumnName = "revisionId";
        String revisionIdKeyName = "id";
        String initialRevisionColumnName = "initialRevision";
        // The common table is filled by DELETE ... RETURNING *, so its columns keep the item
        // table's names. The item JSON is therefore selected by the same column name.
        String itemColumnName = ColumnMetadata.getName(itemTableColumnPath);

        // initialRevision has no ID yet, so each row gets one from nextval(revisionSequenceName)
        SQLQuery<?> itemsToUpdateNoIdRevision = sqlQueryFactory
                .select(
                        Expressions.as(QueryBuilderUtils.toJsonbAsExpression(initialRevision), initialRevisionColumnName),
                        SQLExpressions.nextval(revisionSequenceName).as(revisionIdColumnName),
                        Expressions.stringTemplate(itemColumnName)
                ).from(Expressions.stringTemplate(CTEName));

        // add the ID into the prebuild revision
        SQLQuery<?> itemsToUpdateWithIdRevision = sqlQueryFactory
                .select(
                        QueryBuilderUtils.jsonAddBuiltField(
                                Expressions.stringTemplate(revisionIdColumnName),
                                Expressions.stringTemplate(initialRevisionColumnName),
                                revisionIdKeyName),
                        Expressions.stringTemplate(itemColumnName)
                ).from(itemsToUpdateNoIdRevision.as("itemsToUpdateNoIdRevision")); // need to alias the previous query to SELECT from it

        // finally insert all the revisions in the table History
        return sqlQueryFactory
                .insert(historyTablePath)
                .columns(revisionHistoryColumnPath, itemHistoryColumnPath)
                .select(itemsToUpdateWithIdRevision);
    }

    /**
     * Runs the caller's delete clause and the history inserts as one SQL statement, returning the
     * ids of the deleted items.
     */
    protected List<ID> batchDelete(SQLDeleteClause sqlDeleteClause) throws IOException {
        try {
            // The statement takes the form WITH items_to_revision AS (DELETE ... RETURNING *)
            // INSERT INTO history ... SELECT ... FROM items_to_revision RETURNING <id from history
            // JSON> AS id. Only the first statement of each getSQL() list is used.
            String itemsToRevision = "items_to_revision";

            // Prepare DELETE query for the items and append a "RETURNING" clause, so that the deleted rows are returned
            SQLBindings itemsDeleted = sqlDeleteClause.addFlag(QueryFlag.Position.END, " RETURNING *").getSQL().get(0);

            // Prepare query for revision creation from deleted rows
            SQLBindings revisionCreationQuery = batchCreateRevisions(itemsToRevision, RevisionType.DELETE)
                    // Append RETURNING clause with the ID, so that only IDs are returned
                    .addFlag(QueryFlag.Position.END,
                            Expressions.stringTemplate(
                                    " RETURNING {0} AS id",
                                    QueryBuilderUtils.jsonObject(getHistoryJsonColumnPath(), getJsonPathForId())
                            )
                    ).getSQL().get(0);

            // revisionCreationQuery uses previous query into a common table ("WITH {itemsToRevision} AS {itemsDeleted}")
            String deleteItemsAndStoreRevisions = String.format("WITH %s AS (%s)\n%s",
                    itemsToRevision, itemsDeleted.getSQL(), revisionCreationQuery.getSQL());

            // bindings are ordered according to the order in the query only (and not per subquery)
            Object[] combinedBindingsInOrder = Stream.of(
                            QueryDslJdbcTemplate.getBindingsObjArray(itemsDeleted),
                            QueryDslJdbcTemplate.getBindingsObjArray(revisionCreationQuery))
                    .flatMap(Arrays::stream)
                    .toArray();

            // Each returned row's id column is parsed by mapId; a delete that matches nothing
            // yields an empty list. Unlike delete, no count is checked.
            return querydslJdbcTemplate.query(deleteItemsAndStoreRevisions,
                    (rs, i) -> mapId(rs.getString("id")),
                    combinedBindingsInOrder);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    //=========================================================================
    // Utils for the history revisions
    //=========================================================================
    protected TYPE prepareItemForCreate(TYPE item, HistoryRevision historyRevision) {
        // The same InfoRevision instance is set as both creation and last modification revision;
        // the item is changed in place and returned.
        if (item instanceof HasInfoRevisions itemWithRev) {
            InfoRevision infoRevision = InfoRevision.buildFromHistoryRevision(historyRevision);
            itemWithRev.setCreationRevision(infoRevision);
            itemWithRev.setLastModificationRevision(infoRevision);
        }
        return item;
    }

    protected TYPE prepareItemForSave(TYPE item, HistoryRevision historyRevision) {
        // Only the last modification revision changes; the creation revision stays as sqlSave
        // arranges in the stored JSON.
        if (item instanceof HasInfoRevisions itemWithRev) {
            itemWithRev.setLastModificationRevision(InfoRevision.buildFromHistoryRevision(historyRevision));
        }
        return item;
    }

    protected void persistRevision(ID id, HistoryRevision historyRevision) throws IOException {
        // Requires exactly one history row; since the sub-select cannot reduce the count, this
        // fails mainly on database-side rejections.
        if (sqlCreateRevision(id, historyRevision) != 1) {
            throw new DataStoreIOException("Cannot create revision for " + getItemName() + ": " + id);
        }
    }

    //=========================================================================
    // Utils
    //=========================================================================
    private ID mapId(String serializedId) {
        // The RETURNING expression yields JSON text rather than a raw value, so it is parsed into
        // getIdClass() instead of being cast.
        return JSON.parse(serializedId, getIdClass());
    }
}
