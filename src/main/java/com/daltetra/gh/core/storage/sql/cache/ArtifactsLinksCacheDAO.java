/*
 * Keeps the cache_artifacts_links table in step with artifact references. Each REF row is a field
 * of a source artifact pointing at a target artifact, and each BACKREF row is its mirror, held by
 * the target and derived through cache_blueprint_versions_backreferences_definitions. Most public
 * methods pack their list input into parallel PostgreSQL arrays, run one statement built from the
 * SQL constants, and map the rows named by RETURNING through CachedArtifactLinkRowMapper, so
 * callers get back exactly the rows added or removed. Several constants share CTE fragments that
 * begin at "to_handle AS" and rely on an earlier CTE defined by the query that includes them. An
 * empty or null list returns an empty list without touching the database.
 */
package com.daltetra.gh.core.storage.sql.cache;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.cache.CachedArtifactLink;
import com.daltetra.gh.core.models.cache.CachedBackreferenceDefinition;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
import com.daltetra.gh.core.storage.sql.model.QCacheArtifactsLinks;
import com.querydsl.sql.ColumnMetadata;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.stereotype.Repository;

/**
 * Each method runs a single statement through the inherited querydslJdbcTemplate, so a REF and the
 * BACKREFs derived from it are written or removed together.
 */
@Repository
public class ArtifactsLinksCacheDAO extends AbstractPostgreSQLClient {
    /**
     * Used only in the catch blocks, to log a data-access failure before it is rethrown.
     */
    private static final DKULogger logger = DKULogger.getLogger(ArtifactsLinksCacheDAO.class);

    /**
     * Fragment, not a full statement: it starts at "to_handle AS" with no WITH and ends without a
     * comma, so the including query must first define provided_links (artifactIdSource,
     * fieldIdSource, artifactIdTarget, listIndex) and then follow it with the main statement. The
     * first branch makes each provided link a REF. The second adds one BACKREF per matching
     * definition, swapping source and target, taking the backref field, leaving list_index NULL
     * and carrying the REF's field and index as origin. The casts give both UNION ALL branches
     * matching types. A link whose source or target is missing from artifacts still yields its REF
     * but no BACKREF.
     */
    private static final String REFS_AND_BACKREFS_BY_REFS_TO_HANDLE_CTE =
        "to_handle AS (\n" +
            "    -- the given references\n" +
            "    SELECT artifactIdSource::TEXT, fieldIdSource::TEXT, artifactIdTarget::TEXT, listIndex, 'REF' as refType, NULL::TEXT as originFieldId, NULL::INTEGER as originListIndex\n" +
            "    FROM provided_links\n" +
            "\n" +
            "    UNION ALL\n" +
            "\n" +
            "    -- the backreferences computed from the given references\n" +
            "    SELECT l.artifactIdTarget, d.backref_field_id, l.artifactIdSource, NULL::INTEGER, 'BACKREF' as refType, l.fieldIdSource, l.listIndex\n" +
            "    FROM provided_links l\n" +
            "    JOIN artifacts s ON l.artifactIdSource = s.artifact_id\n" +
            "    JOIN artifacts t ON l.artifactIdTarget = t.artifact_id\n" +
            "    JOIN cache_blueprint_versions_backreferences_definitions d ON (\n" +
            "        d.backref_blueprint_version_blueprint_id = t.artifact_blueprint_id\n" +
            "        AND d.backref_blueprint_version_version_id = t.artifact_version_id\n" +
            "        AND d.ref_blueprint_id = s.artifact_blueprint_id\n" +
            "        AND d.ref_field_id = l.fieldIdSource\n" +
            "    )\n" +
            ")\n";
    /**
     * Writes every to_handle row and returns it as stored, REFs and derived BACKREFs alike. It
     * does not skip links already in the table.
     */
    private static final String REFS_AND_BACKREFS_BY_REFS_INSERT =
        "INSERT INTO cache_artifacts_links(\n" +
        "    source_artifact_id,\n" +
        "    source_field_id,\n" +
        "    target_artifact_id,\n" +
        "    list_index,\n" +
        "    ref_type,\n" +
        "    backref_origin_field_id,\n" +
        "    backref_origin_list_index\n" +
        ")\n" +
        "SELECT artifactIdSource, fieldIdSource, artifactIdTarget, listIndex, refType, originFieldId, originListIndex\n" +
        "FROM to_handle\n" +
        "RETURNING cache_artifacts_links.*\n";

    /**
     * The four placeholders are bound in order to source ids, field ids, target ids and list
     * indexes. Multi-argument UNNEST zips them by position, so element i of each array forms link
     * i.
     */
    private static final String REFS_AND_BACKREFS_BY_REFS_TO_HANDLE_INSERT_QUERY = "" +
        "WITH provided_links AS (\n" +
        "    SELECT *\n" +
        "    FROM UNNEST(?, ?, ?, ?) as t(artifactIdSource, fieldIdSource, artifactIdTarget, listIndex)\n" +
        "),\n" +
        REFS_AND_BACKREFS_BY_REFS_TO_HANDLE_CTE +
        REFS_AND_BACKREFS_BY_REFS_INSERT;
    /**
     * Deletes by slot rather than by full link: provided_links picks every stored REF with the
     * given source artifact, field and list index, whatever its target, and IS NOT DISTINCT FROM
     * lets a NULL index match a stored NULL. The shared CTE then re-derives those REFs' BACKREFs.
     * The whole-row IS NOT DISTINCT FROM in the DELETE matches even the NULL list_index of a
     * BACKREF and the NULL origin columns of a REF. That match is positional, so to_handle must
     * list the table's columns in the table's order.
     */
    private static final String REFS_AND_BACKREFS_BY_REF_KEYS_DELETE_QUERY =
        "WITH provided_ref_keys AS (\n" +
        "    SELECT *\n" +
        "    FROM UNNEST(?, ?, ?) as t(artifactIdSource, fieldIdSource, listIndex)\n" +
        "),\n" +
        "provided_links AS (\n" +
        "    SELECT\n" +
        "        l.source_artifact_id AS artifactIdSource,\n" +
        "        l.source_field_id AS fieldIdSource,\n" +
        "        l.target_artifact_id AS artifactIdTarget,\n" +
        "        l.list_index AS listIndex\n" +
        "    FROM cache_artifacts_links l\n" +
        "    JOIN provided_ref_keys k ON (\n" +
        "        l.source_artifact_id = k.artifactIdSource\n" +
        "        AND l.source_field_id = k.fieldIdSource\n" +
        "        AND l.list_index IS NOT DISTINCT FROM k.listIndex\n" +
        "    )\n" +
        "    WHERE l.ref_type = 'REF'\n" +
        "),\n" +
        REFS_AND_BACKREFS_BY_REFS_TO_HANDLE_CTE +
        "DELETE FROM cache_artifacts_links\n" +
        "USING to_handle\n" +
        "WHERE cache_artifacts_links IS NOT DISTINCT FROM to_handle\n" +
        "RETURNING cache_artifacts_links.*\n";
    // Builds backreferences from the existing references matching the definitions and inserts them;
    // a definition with a backref_artifact_id builds only the backreferences of that artifact
    private static final String ADD_BACKREFS_BY_DEFINITIONS_INSERT = "" +
        "to_handle AS (\n" +
        "    SELECT\n" +
        "        l.target_artifact_id AS source_artifact_id,\n" +
        "        d.backref_field_id AS source_field_id,\n" +
        "        l.source_artifact_id AS target_artifact_id,\n" +
        "        NULL::INTEGER AS list_index,\n" +
        "        'BACKREF' as ref_type,\n" +
        "        l.source_field_id AS backref_origin_field_id,\n" +
        "        l.list_index AS backref_origin_list_index\n" +
        "    FROM cache_artifacts_links l\n" +
        "    JOIN artifacts s ON s.artifact_id = l.source_artifact_id\n" +
        "    JOIN artifacts t ON t.artifact_id = l.target_artifact_id\n" +
        "    JOIN provided_backref_definitions d ON (\n" +
        "        d.ref_blueprint_id = s.artifact_blueprint_id\n" +
        "        AND d.ref_field_id = l.source_field_id\n" +
        "        AND d.backref_blueprint_version_blueprint_id = t.artifact_blueprint_id\n" +
        "        AND d.backref_blueprint_version_version_id = t.artifact_version_id\n" +
        "        AND (d.backref_artifact_id IS NULL OR d.backref_artifact_id = t.artifact_id)\n" +
        "    )\n" +
        "    WHERE l.ref_type = 'REF'\n" +
        ")\n" +
        "INSERT INTO cache_artifacts_links(\n" +
        "    source_artifact_id,\n" +
        "    source_field_id,\n" +
        "    target_artifact_id,\n" +
        "    list_index,\n" +
        "    ref_type,\n" +
        "    backref_origin_field_id,\n" +
        "    backref_origin_list_index\n" +
        ")\n" +
        "SELECT source_artifact_id, source_field_id, target_artifact_id, list_index, ref_type, backref_origin_field_id, backref_origin_list_index\n" +
        "FROM to_handle\n" +
        "RETURNING cache_artifacts_links.*\n";
    /**
     * Five arrays are zipped by position into one definition per row, for every artifact of the
     * backref blueprint version. The order must match the column list.
     */
    private static final String ADD_BACKREFS_BY_DEFINITIONS_QUERY = "" +
        "WITH provided_backref_definitions AS (\n" +
        "    SELECT *, NULL::TEXT AS backref_artifact_id\n" +
        "    FROM UNNEST(?, ?, ?, ?, ?) as t(backref_blueprint_version_blueprint_id, backref_blueprint_version_version_id, backref_field_id, ref_blueprint_id, ref_field_id)\n" +
        "),\n" +
        ADD_BACKREFS_BY_DEFINITIONS_INSERT;
    /**
     * Reverses the roles used when adding: a BACKREF's source is the artifact of the backref
     * blueprint version and its target is the referencing artifact. The join therefore checks s
     * against the backref side and t against the ref side, and matches the ref field through
     * backref_origin_field_id. Only BACKREF rows go, so their REFs stay and the same definitions
     * can rebuild them.
     */
    private static final String DELETE_BACKREFS_BY_DEFINITIONS_QUERY = "" +
        "WITH provided_backref_definitions AS (\n" +
        "    SELECT *\n" +
        "    FROM UNNEST(?, ?, ?, ?, ?) as t(backref_blueprint_version_blueprint_id, backref_blueprint_version_version_id, backref_field_id, ref_blueprint_id, ref_field_id)\n" +
        "),\n" +
        "to_handle AS (\n" +
        "    SELECT l.source_artifact_id, l.source_field_id, l.target_artifact_id, l.list_index, l.ref_type, l.backref_origin_field_id, l.backref_origin_list_index\n" +
        "    FROM cache_artifacts_links l\n" +
        "    JOIN artifacts s ON s.artifact_id = l.source_artifact_id\n" +
        "    JOIN artifacts t ON t.artifact_id = l.target_artifact_id\n" +
        "    JOIN provided_backref_definitions d ON (\n" +
        "        d.backref_blueprint_version_blueprint_id = s.artifact_blueprint_id\n" +
        "        AND d.backref_blueprint_version_version_id = s.artifact_version_id\n" +
        "        AND d.backref_field_id = l.source_field_id\n" +
        "        AND d.ref_blueprint_id = t.artifact_blueprint_id\n" +
        "        AND d.ref_field_id = l.backref_origin_field_id\n" +
        "    )\n" +
        "    WHERE l.ref_type = 'BACKREF'\n" +
        ")\n" +
        "DELETE FROM cache_artifacts_links\n" +
        "USING to_handle\n" +
        "WHERE cache_artifacts_links IS NOT DISTINCT FROM to_handle\n" +
        "RETURNING cache_artifacts_links.*\n";
    /**
     * Drops BACKREF rows on either side of the given artifacts: those held by them and those
     * pointing at them. REF rows naming these artifacts are left untouched. A repeated id deletes
     * nothing extra.
     */
    private static final String DELETE_ALL_BACKREFS_FOR_DELETED_ARTIFACT_QUERY = "" +
        "WITH provided_deleted_artifacts AS (\n" +
        "    SELECT artifactId::TEXT\n" +
        "    FROM UNNEST(?) as t(artifactId)\n" +
        ")\n" +
        "DELETE FROM cache_artifacts_links\n" +
        "WHERE cache_artifacts_links.ref_type = 'BACKREF'\n" +
        "    AND (\n" +
        "        cache_artifacts_links.source_artifact_id IN (SELECT artifactId FROM provided_deleted_artifacts)\n" +
        "            OR\n" +
        "        cache_artifacts_links.target_artifact_id IN (SELECT artifactId FROM provided_deleted_artifacts)\n" +
        "    )\n" +
        "RETURNING cache_artifacts_links.*\n";
    /**
     * Narrower than the deleted-artifact query: only BACKREFs held by the given artifacts are
     * deleted, and BACKREFs that other artifacts hold toward them survive.
     */
    private static final String DELETE_BACKREFS_BY_ARTIFACT_QUERY = "" +
        "WITH provided_artifacts AS (\n" +
        "    SELECT artifactId::TEXT\n" +
        "    FROM UNNEST(?) as t(artifactId)\n" +
        ")\n" +
        "DELETE FROM cache_artifacts_links\n" +
        "WHERE cache_artifacts_links.ref_type = 'BACKREF'\n" +
        "    AND cache_artifacts_links.source_artifact_id IN (SELECT artifactId FROM provided_artifacts)\n" +
        "RETURNING cache_artifacts_links.*\n";
    /**
     * The definitions used are those of the blueprint versions of the given artifacts, one row per
     * artifact. The shared insert then builds each artifact's backrefs from every existing REF to
     * it matching them.
     */
    private static final String ADD_BACKREFS_BY_ARTIFACT_DEFINITIONS_QUERY = "" +
            "WITH provided_artifacts AS (\n" +
            "    SELECT artifactId::TEXT\n" +
            "    FROM UNNEST(?) as t(artifactId)\n" +
            "),\n" +
            "provided_backref_definitions AS (\n" +
            "    SELECT c.*, artifacts.artifact_id AS backref_artifact_id\n" +
            "    FROM cache_blueprint_versions_backreferences_definitions c\n" +
            "    JOIN artifacts ON (\n" +
            "        artifacts.artifact_blueprint_id = c.backref_blueprint_version_blueprint_id\n" +
            "        AND\n" +
            "        artifacts.artifact_version_id = c.backref_blueprint_version_version_id\n" +
            "    )\n" +
            "    WHERE artifacts.artifact_id IN (SELECT artifactId FROM provided_artifacts)\n" +
            "),\n" +
            ADD_BACKREFS_BY_DEFINITIONS_INSERT;
    /**
     * Takes its links from reference_relationships instead of bound arrays. Only relationships
     * whose relationshipData.type is 'field' are used, with fieldId and details.index read from
     * the JSON. A missing index gives a NULL list index, while a non-numeric one makes the INTEGER
     * cast fail the whole statement. It has no placeholders.
     */
    private static final String ALL_REFRESH_QUERY = "" +
        "WITH provided_links AS (\n" +
        "    SELECT\n" +
        "        reference_relationship_artifact_id_from AS artifactIdSource,\n" +
        "        reference_relationship_json -> 'relationshipData' ->> 'fieldId' AS fieldIdSource,\n" +
        "        reference_relationship_artifact_id_to AS artifactIdTarget,\n" +
        "        (reference_relationship_json -> 'relationshipData' -> 'details' ->> 'index')::INTEGER AS listIndex\n" +
        "    FROM reference_relationships\n" +
        "    WHERE reference_relationship_json -> 'relationshipData' ->> 'type' = 'field'\n" +
        "),\n" +
        REFS_AND_BACKREFS_BY_REFS_TO_HANDLE_CTE +
        REFS_AND_BACKREFS_BY_REFS_INSERT;

    /**
     * Inserts BACKREFs for every stored REF matching any definition, across all artifacts of each
     * definition's backref blueprint version, and returns the inserted rows. The five arrays must
     * follow the UNNEST column order: backref blueprint id, backref version id, backref field id,
     * ref blueprint id, ref field id. BACKREFs already stored are not skipped.
     */
    @GHMandatoryTransaction
    public List<CachedArtifactLink> addBackrefsByDefinitions(List<CachedBackreferenceDefinition> definitions) throws IOException {
        // CollectionUtils.isEmpty covers null too, and a new mutable list is returned in either
        // case.
        if (CollectionUtils.isEmpty(definitions)) {
            return new ArrayList<>();
        }

        List<String> bpBackrefList = new ArrayList<>();
        List<String> bpvBackrefList = new ArrayList<>();
        List<String> fieldIdBackrefList = new ArrayList<>();

        List<String> blueprintIdRefList = new ArrayList<>();
        List<String> fieldIdRefList = new ArrayList<>();

        // Every definition needs a non-null bpvBackref, or the lambda throws NullPointerException
        // before any query runs.
        definitions.forEach(
            d -> {
                bpBackrefList.add(d.bpvBackref.blueprintId);
                bpvBackrefList.add(d.bpvBackref.versionId);
                fieldIdBackrefList.add(d.fieldIdBackref);
                blueprintIdRefList.add(d.blueprintIdRef);
                fieldIdRefList.add(d.fieldIdRef);

            }
        );

        try {
            return querydslJdbcTemplate.query(
                ADD_BACKREFS_BY_DEFINITIONS_QUERY,
                new CachedArtifactLinkRowMapper(),
                new Object[] {
                    new SqlParameterValue(Types.ARRAY, bpBackrefList.toArray(ArrayUtils.EMPTY_STRING_ARRAY)),
                    new SqlParameterValue(Types.ARRAY, bpvBackrefList.toArray(ArrayUtils.EMPTY_STRING_ARRAY)),
                    new SqlParameterValue(Types.ARRAY, fieldIdBackrefList.toArray(ArrayUtils.EMPTY_STRING_ARRAY)),
                    new SqlParameterValue(Types.ARRAY, blueprintIdRefList.toArray(ArrayUtils.EMPTY_STRING_ARRAY)),
                    new SqlParameterValue(Types.ARRAY, fieldIdRefList.toArray(ArrayUtils.EMPTY_STRING_ARRAY))
                }
            );
        } catch (DataAccessException e) {
            // Every DataAccessException, whatever its cause, is logged and rethrown as
            // DataStoreIOException with e attached.
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Removes the stored BACKREFs matching the definitions, leaves REFs intact and returns the
     * deleted rows. The arrays are packed in the same order as in addBackrefsByDefinitions.
     */
    @GHMandatoryTransaction
    public List<CachedArtifactLink> deleteBackrefsByDefinitions(List<CachedBackreferenceDefinition> definitions) throws IOException {
        if (CollectionUtils.isEmpty(definitions)) {
            return new ArrayList<>();
        }

        List<String> bpBackrefList = new ArrayList<>();
        List<String> bpvBackrefList = new ArrayList<>();
        List<String> fieldIdBackrefList = new ArrayList<>();

        List<String> blueprintIdRefList = new ArrayList<>();
        List<String> fieldIdRefList = new ArrayList<>();

        definitions.forEach(
            d -> {
                bpBackrefList.add(d.bpvBackref.blueprintId);
                bpvBackrefList.add(d.bpvBackref.versionId);
                fieldIdBackrefList.add(d.fieldIdBackref);
                blueprintIdRefList.add(d.blueprintIdRef);
                fieldIdRefList.add(d.fieldIdRef);
            }
        );

        try {
            return querydslJdbcTemplate.query(
                DELETE_BACKREFS_BY_DEFINITIONS_QUERY,
                new CachedArtifactLinkRowMapper(),
                new Object[] {
                    new SqlParameterValue(Types.ARRAY, bpBackrefList.toArray(ArrayUtils.EMPTY_STRING_ARRAY)),
                    new SqlParameterValue(Types.ARRAY, bpvBackrefList.toArray(ArrayUtils.EMPTY_STRING_ARRAY)),
                    new SqlParameterValue(Types.ARRAY, fieldIdBackrefList.toArray(ArrayUtils.EMPTY_STRING_ARRAY)),
                    new SqlParameterValue(Types.ARRAY, blueprintIdRefList.toArray(ArrayUtils.EMPTY_STRING_ARRAY)),
                    new SqlParameterValue(Types.ARRAY, fieldIdRefList.toArray(ArrayUtils.EMPTY_STRING_ARRAY))
                }
            );
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Inserts each given link as a REF, together with the BACKREFs derived from it, and returns
     * all inserted rows. Example: link (A, owner, B, 0), with A of blueprint P, B of blueprint Q
     * version 2 and definition (Q, 2, ownedBy, P, owner), returns REF (A, owner, B, 0) and BACKREF
     * (B, ownedBy, A, null, origin owner, 0). With no matching definition, only the REF comes
     * back.
     */
    @GHMandatoryTransaction
    public List<CachedArtifactLink> addRefsAndBackrefsByRefs(List<CachedArtifactLink> refs) throws IOException {
        if (CollectionUtils.isEmpty(refs)) {
            return new ArrayList<>();
        }

        List<String> artifactIdSourceList = new ArrayList<>();
        List<String> fieldIdSourceList = new ArrayList<>();
        List<String> artifactIdTargetList = new ArrayList<>();
        List<Integer> indexList = new ArrayList<>();

        refs.forEach(
            c -> {
                artifactIdSourceList.add(c.artifactIdSource);
                fieldIdSourceList.add(c.fieldIdSource);
                artifactIdTargetList.add(c.artifactIdTarget);
                indexList.add(c.index);
            }
        );

        try {
            return querydslJdbcTemplate.query(
                REFS_AND_BACKREFS_BY_REFS_TO_HANDLE_INSERT_QUERY,
                new CachedArtifactLinkRowMapper(),
                new Object[] {
                    new SqlParameterValue(Types.ARRAY, artifactIdSourceList.toArray(ArrayUtils.EMPTY_STRING_ARRAY)),
                    new SqlParameterValue(Types.ARRAY, fieldIdSourceList.toArray(ArrayUtils.EMPTY_STRING_ARRAY)),
                    new SqlParameterValue(Types.ARRAY, artifactIdTargetList.toArray(ArrayUtils.EMPTY_STRING_ARRAY)),
                    new SqlParameterValue(Types.ARRAY, indexList.toArray(ArrayUtils.EMPTY_INTEGER_OBJECT_ARRAY))
                }
            );
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Only the source artifact, source field and index of each given link are used.
     * artifactIdTarget is ignored, so every stored REF in that slot is deleted whatever it points
     * to, along with its derived BACKREFs. Deleted rows of both types are returned.
     */
    @GHMandatoryTransaction
    public List<CachedArtifactLink> deleteRefsAndBackrefsByRefs(List<CachedArtifactLink> refs) throws IOException {
        if (CollectionUtils.isEmpty(refs)) {
            return new ArrayList<>();
        }

        List<String> artifactIdSourceList = new ArrayList<>();
        List<String> fieldIdSourceList = new ArrayList<>();
        // Integer objects let a null index pass as SQL NULL, which the query matches against REFs
        // stored with no list index.
        List<Integer> indexList = new ArrayList<>();

        refs.forEach(
                c -> {
                    artifactIdSourceList.add(c.artifactIdSource);
                    fieldIdSourceList.add(c.fieldIdSource);
                    indexList.add(c.index);
                }
        );

        try {
            return querydslJdbcTemplate.query(
                    REFS_AND_BACKREFS_BY_REF_KEYS_DELETE_QUERY,
                    new CachedArtifactLinkRowMapper(),
                    new Object[] {
                            new SqlParameterValue(Types.ARRAY, artifactIdSourceList.toArray(ArrayUtils.EMPTY_STRING_ARRAY)),
                            new SqlParameterValue(Types.ARRAY, fieldIdSourceList.toArray(ArrayUtils.EMPTY_STRING_ARRAY)),
                            new SqlParameterValue(Types.ARRAY, indexList.toArray(ArrayUtils.EMPTY_INTEGER_OBJECT_ARRAY))
                    }
            );
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * The id list is bound directly as one text array. The removed BACKREF rows are returned.
     */
    @GHMandatoryTransaction
    public List<CachedArtifactLink> deleteAllBackrefsForDeletedArtifacts(List<String> deletedArtifactIds) throws IOException {
        if (CollectionUtils.isEmpty(deletedArtifactIds)) {
            return new ArrayList<>();
        }

        try {
            return querydslJdbcTemplate.query(
                DELETE_ALL_BACKREFS_FOR_DELETED_ARTIFACT_QUERY,
                new CachedArtifactLinkRowMapper(),
                new Object[] {
                    new SqlParameterValue(Types.ARRAY, deletedArtifactIds.toArray(ArrayUtils.EMPTY_STRING_ARRAY)),
                }
            );
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Deletes only the BACKREFs held by these artifacts and returns them. Call it before
     * addArtifactsBackrefs with the same ids, since that insert does not skip BACKREFs already
     * stored.
     */
    @GHMandatoryTransaction
    public List<CachedArtifactLink> removeArtifactsBackrefs(List<String> artifactIdsToRefresh) throws IOException {
        if (CollectionUtils.isEmpty(artifactIdsToRefresh)) {
            return new ArrayList<>();
        }

        try {
            return querydslJdbcTemplate.query(
                DELETE_BACKREFS_BY_ARTIFACT_QUERY,
                new CachedArtifactLinkRowMapper(),
                new Object[] {
                    new SqlParameterValue(Types.ARRAY, artifactIdsToRefresh.toArray(ArrayUtils.EMPTY_STRING_ARRAY)),
                }
            );
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Builds each given artifact's BACKREFs from the definitions of its own blueprint version and
     * every stored REF pointing at it. backref_artifact_id keeps other artifacts of that version
     * out. Example: ids [B], with B of Q version 2 and definition (Q, 2, ownedBy, P, owner),
     * inserts one BACKREF per REF from a P artifact's owner field to B. An id absent from
     * artifacts adds nothing.
     */
    @GHMandatoryTransaction
    public List<CachedArtifactLink> addArtifactsBackrefs(List<String> artifactIdsToRefresh) throws IOException {
        if (CollectionUtils.isEmpty(artifactIdsToRefresh)) {
            return new ArrayList<>();
        }

        try {
            return querydslJdbcTemplate.query(
                    ADD_BACKREFS_BY_ARTIFACT_DEFINITIONS_QUERY,
                    new CachedArtifactLinkRowMapper(),
                    new Object[] {
                            new SqlParameterValue(Types.ARRAY, artifactIdsToRefresh.toArray(ArrayUtils.EMPTY_STRING_ARRAY)),
                    }
            );
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Empties the cache table and rebuilds every REF and BACKREF from reference_relationships. The
     * truncate must come first because ALL_REFRESH_QUERY inserts without skipping existing rows.
     * execute discards the RETURNING rows, so nothing is reported back.
     */
    @GHMandatoryTransaction
    public void recomputeAll_OnlyCLI() throws IOException {
        try {
            querydslJdbcTemplate.execute("TRUNCATE TABLE " + QCacheArtifactsLinks.cacheArtifactsLinks.getTableName());
            querydslJdbcTemplate.execute(ALL_REFRESH_QUERY);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Maps one cache_artifacts_links row, as produced by RETURNING cache_artifacts_links.*, to a
     * CachedArtifactLink. Columns are looked up by the names held in the QueryDSL model rather
     * than by position.
     */
    public static class CachedArtifactLinkRowMapper implements RowMapper<CachedArtifactLink> {

        /**
         * getObject with Integer.class keeps an SQL NULL as null, where getInt would give 0.
         * valueOf throws IllegalArgumentException for any other ref_type text.
         */
        @Override
        public CachedArtifactLink mapRow(ResultSet rs, int rowNum) throws SQLException {

            // A BACKREF's list index and a REF's origin index come back as null. valueOf expects
            // ref_type to be exactly 'REF' or 'BACKREF'.
            return CachedArtifactLink.build(
                rs.getString(ColumnMetadata.getName(QCacheArtifactsLinks.cacheArtifactsLinks.sourceArtifactId)),
                rs.getString(ColumnMetadata.getName(QCacheArtifactsLinks.cacheArtifactsLinks.sourceFieldId)),
                rs.getString(ColumnMetadata.getName(QCacheArtifactsLinks.cacheArtifactsLinks.targetArtifactId)),
                rs.getObject(ColumnMetadata.getName(QCacheArtifactsLinks.cacheArtifactsLinks.listIndex), Integer.class),
                CachedArtifactLink.LinkType.valueOf(
                    rs.getString(ColumnMetadata.getName(QCacheArtifactsLinks.cacheArtifactsLinks.refType))
                ),
                rs.getString(ColumnMetadata.getName(QCacheArtifactsLinks.cacheArtifactsLinks.backrefOriginFieldId)),
                rs.getObject(ColumnMetadata.getName(QCacheArtifactsLinks.cacheArtifactsLinks.backrefOriginListIndex), Integer.class)
            );
        }

    }
}
