/*
 * Maintains a cache table of artifact JSON that is filled from a database view which computes each
 * artifact with its relationships. Callers either upsert or delete a given set of artifact ids in
 * one statement, or rebuild the whole table by truncating it and copying the entire view back in.
 * The id sets are bound as one SQL array parameter and unnested into a CTE, so each call runs a
 * single statement no matter how many ids it gets. Every public method is marked
 * GHMandatoryTransaction and turns Spring data access failures into DataStoreIOException.
 */
package com.daltetra.gh.core.storage.sql.cache;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
import com.daltetra.gh.core.storage.sql.model.QCacheArtifactsWithRelationships;

import java.io.IOException;
import java.sql.Types;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.stereotype.Repository;

@Repository
public class ArtifactsWithRelationshipsCacheDAO extends AbstractPostgreSQLClient {
    /**
     * For each id in the array, copies that artifact's view row into the cache. ON CONFLICT on
     * artifact_id replaces the stored JSON, so refreshing an id twice leaves one row. An id with
     * no view row inserts nothing and leaves any existing cache row as it was. Ids should be
     * distinct, because PostgreSQL rejects an ON CONFLICT DO UPDATE that touches the same row
     * twice in one statement.
     */
    private static final String REFRESH_CACHE_BY_ID_QUERY = "WITH to_handle AS (\n" +
            "    SELECT *\n" +
            "    FROM UNNEST(?) as t(artifactId)\n" +
            ")\n" +
            "INSERT INTO cache_artifacts_with_relationships(\n" +
            "    artifact_json\n" +
            ")\n" +
            "SELECT artifact_json\n" +
            "FROM view_compute_cache_artifacts_with_relationships\n" +
            "JOIN to_handle ON view_compute_cache_artifacts_with_relationships.artifact_id = to_handle.artifactId\n" +
            "\n" +
            "ON CONFLICT (artifact_id) DO UPDATE SET artifact_json = EXCLUDED.artifact_json;\n";
    /**
     * Removes the cache rows whose artifact_id appears in the array. Ids that have no cached row
     * are ignored.
     */
    private static final String DELETE_CACHE_BY_ID_QUERY = "WITH to_handle AS (\n" +
            "    SELECT *\n" +
            "    FROM UNNEST(?) as t(artifactId)\n" +
            ")\n" +
            "DELETE FROM cache_artifacts_with_relationships\n" +
            "USING to_handle\n" +
            "WHERE cache_artifacts_with_relationships.artifact_id = to_handle.artifactId;\n";
    /**
     * Has no conflict clause, so it relies on the table having just been emptied.
     */
    private static final String FULL_INSERT_QUERY = "INSERT INTO cache_artifacts_with_relationships(\n" +
            "    artifact_json\n" +
            ")\n" +
            "SELECT artifact_json\n" +
            "FROM view_compute_cache_artifacts_with_relationships\n";

    @GHMandatoryTransaction
    public void refreshUpsertArtifacts(List<String> artifactIds) throws IOException {
        // A null or empty list returns before any SQL runs, so an empty array is never sent.
        if(CollectionUtils.isEmpty(artifactIds)) {
            return;
        }
        try {
            // The list becomes a String[] bound as Types.ARRAY, so one placeholder carries every
            // id into UNNEST.
            querydslJdbcTemplate.update(REFRESH_CACHE_BY_ID_QUERY, new Object[]{
                    new SqlParameterValue(Types.ARRAY, artifactIds.toArray(ArrayUtils.EMPTY_STRING_ARRAY))
            });
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @GHMandatoryTransaction
    public void deleteArtifacts(List<String> artifactIds) throws IOException {
        if(CollectionUtils.isEmpty(artifactIds)) {
            return;
        }
        try {
            querydslJdbcTemplate.update(DELETE_CACHE_BY_ID_QUERY, new Object[]{
                    new SqlParameterValue(Types.ARRAY, artifactIds.toArray(ArrayUtils.EMPTY_STRING_ARRAY))
            });
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @GHMandatoryTransaction
    public void recomputeAll_OnlyCLI() throws IOException {
        try {
            // Truncating must come first. ON CONFLICT (artifact_id) implies a unique key on that
            // column, so leftover rows would collide with the plain full insert.
            querydslJdbcTemplate.execute("TRUNCATE TABLE " + QCacheArtifactsWithRelationships.cacheArtifactsWithRelationships.getTableName());
            querydslJdbcTemplate.execute(FULL_INSERT_QUERY);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Declared last, but as a static field it is initialized when the class loads, before any
     * method can log.
     */
    private static final DKULogger logger = DKULogger.getLogger(ArtifactsWithRelationshipsCacheDAO.class);
}
