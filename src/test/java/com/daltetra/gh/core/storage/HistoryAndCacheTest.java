/*
 * Checks that DAO writes leave history revisions, and that cache tables built from items,
 * references and backreference definitions are filled by the recompute command and kept up to date
 * by later writes. setUp runs before each test, and the assertions count whole tables. Writes go
 * through the local inTransaction, which also opens an action scope as "admin", the user recorded
 * in the revisions.
 */
package com.daltetra.gh.core.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.GovernTestSupport;
import com.daltetra.gh.cli.RecomputeCacheDBCommand;
import com.daltetra.gh.core.context.GovernActionContext;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.models.relationships.FieldRelationshipData;
import com.daltetra.gh.core.models.relationships.PlainFieldRelationshipDataDetails;
import com.daltetra.gh.core.models.relationships.ReferenceRelationship;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.storage.artifacts.IReferenceRelationshipDAO;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionDAO;
import com.daltetra.gh.core.storage.signoff.ISignoffsConfigurationsDAO;
import com.daltetra.gh.core.storage.sql.cache.ArtifactsLinksCacheDAO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** DAO writes and their history rows, and the cache tables computed from the item tables. */
class HistoryAndCacheTest {
    /**
     * Taken from the Spring context in setUp, and taken again after the recompute command runs.
     */
    private JdbcTemplate jdbc;

    @BeforeEach
    void setUp() throws Exception {
        GovernTestSupport.setUp();
        jdbc = SpringUtils.getBean(JdbcTemplate.class);
    }

    @AfterAll
    static void tearDown() {
        GovernTestSupport.close();
    }

    /**
     * Unlike Runnable, this lets test lambdas throw checked exceptions.
     */
    interface Write {
        void run() throws Exception;
    }

    private void inTransaction(Write write) {
        GovernTestSupport.inTransaction(() -> {
            // The action scope is closed before the transaction helper returns. Revisions written
            // inside it carry this action type and the user "admin".
            try (GovernActionContext.Scope ignored = GovernActionContext.open(ActionType.BLUEPRINT_VERSION_SAVE, "admin")) {
                write.run();
            }
            return null;
        });
    }

    @Test
    void eachWriteLeavesOneHistoryRowWithItsRevision() {
        IBlueprintVersionDAO dao = SpringUtils.getBean(IBlueprintVersionDAO.class);
        BlueprintVersionId id = BlueprintVersionId.build("bp.h", "v1");
        // All three writes share one action scope.
        inTransaction(() -> {
            dao.create(BlueprintVersion.build(id, "first", null));
            BlueprintVersion renamed = BlueprintVersion.build(id, "second", null);
            dao.save(renamed);
            dao.delete(id);
        });
        List<Map<String, Object>> rows = jdbc.queryForList(
                "SELECT _revision_json::text AS revision, blueprint_version_json::text AS item FROM blueprint_versions_history");
        // One history row per write: create, save and delete.
        assertEquals(3, rows.size());
        List<HistoryRevision> revisions = rows.stream().map(r -> JSON.parse((String) r.get("revision"), HistoryRevision.class)).toList();
        assertEquals(List.of(RevisionType.ADD, RevisionType.UPDATE, RevisionType.DELETE), revisions.stream().map(r -> r.revisionType).toList());
        // Revision ids rise in the order of the writes.
        assertTrue(revisions.get(0).id < revisions.get(1).id && revisions.get(1).id < revisions.get(2).id);
        // The DELETE points to the first revision's id as its action id, so each revision in a
        // scope refers to the action's first revision.
        assertEquals(revisions.get(0).id, revisions.get(2).actionId);
        assertEquals("admin", revisions.get(1).user);
        // The save keeps the creation stamp of the stored item although the saved one has none.
        BlueprintVersion saved = JSON.parse((String) rows.get(1).get("item"), BlueprintVersion.class);
        assertEquals("second", saved.name);
        assertNotNull(saved.creationRevision);
        assertEquals(revisions.get(0).id, saved.creationRevision.revisionId);
        assertEquals(revisions.get(1).id, saved.lastModificationRevision.revisionId);
        // Three revisions in total: the action scope adds no revision of its own.
        assertEquals(3, jdbc.queryForObject("SELECT count(*) FROM _history_revisions", Integer.class));
    }

    /** Batch deletes give each deleted item its own DELETE revision and return the ids. */
    @Test
    void batchDeleteRecordsOneRevisionPerDeletedItem() throws Exception {
        ISignoffsConfigurationsDAO dao = SpringUtils.getBean(ISignoffsConfigurationsDAO.class);
        BlueprintVersionId bpv = BlueprintVersionId.build("bp.s", "v1");
        inTransaction(() -> {
            for (String step : List.of("s1", "s2", "s3")) {
                SignoffConfiguration configuration = new SignoffConfiguration();
                configuration.id = new SignoffConfiguration.SignoffConfigurationId();
                configuration.id.blueprintVersionId = bpv;
                configuration.id.stepId = step;
                dao.create(configuration);
            }
        });
        List<SignoffConfiguration.SignoffConfigurationId> deleted = new ArrayList<>();
        // The list names the steps to keep, so s1 and s3 are deleted and returned.
        inTransaction(() -> deleted.addAll(dao.deleteForNonExistingSteps(bpv, List.of("s2"))));
        assertEquals(Set.of("s1", "s3"), deleted.stream().map(id -> id.stepId).collect(Collectors.toSet()));
        assertEquals(bpv, deleted.get(0).blueprintVersionId);
        assertEquals(List.of("s2"), dao.list().stream().map(c -> c.id.stepId).toList());
        List<HistoryRevision> revisions = jdbc.queryForList("SELECT _revision_json::text FROM signoffs_configurations_history"
                + " WHERE _revision_json->>'revisionType' = 'DELETE'", String.class).stream().map(r -> JSON.parse(r, HistoryRevision.class)).toList();
        assertEquals(2, revisions.size());
        // The two DELETE revisions have positive ids that differ from each other.
        assertTrue(revisions.get(0).id > 0 && revisions.get(0).id != revisions.get(1).id);
    }

    /**
     * bp.a has a reference field "ref" allowed to point at bp.b, and bp.b has a backreference
     * field "backs" built from bp.a's "ref".
     */
    private static final String BP_A = "{\"id\":{\"blueprintId\":\"bp.a\",\"versionId\":\"v1\"},\"fieldDefinitions\":{\"ref\":{\"type\":\"reference\",\"allowedBlueprints\":[\"bp.b\"]}}}";
    private static final String BP_B = "{\"id\":{\"blueprintId\":\"bp.b\",\"versionId\":\"v1\"},\"fieldDefinitions\":{\"backs\":{\"type\":\"backreference\",\"references\":[{\"blueprintId\":\"bp.a\",\"fieldId\":\"ref\"}]}}}";

    private static String artifact(String id, String blueprintId) {
        // An artifact of version v1 of the given blueprint, with no fields. It is inserted raw, so
        // its cache row only appears after recompute.
        return "{\"id\":\"" + id + "\",\"blueprintVersionId\":{\"blueprintId\":\"" + blueprintId + "\",\"versionId\":\"v1\"},\"fields\":{}}";
    }

    /**
     * A reference on field "ref" with plain details, usable for both create and delete.
     */
    private static ReferenceRelationship reference(String from, String to) {
        FieldRelationshipData data = new FieldRelationshipData();
        data.fieldId = "ref";
        data.details = new PlainFieldRelationshipDataDetails();
        ReferenceRelationship reference = new ReferenceRelationship();
        reference.artifactIdFrom = from;
        reference.artifactIdTo = to;
        reference.relationshipData = data;
        return reference;
    }

    private String fieldsOf(String artifactId) {
        // The ->> operator gives PostgreSQL's jsonb text form, hence the space after each colon
        // and comma in the expected strings.
        return jdbc.queryForObject("SELECT artifact_json->>'fields' FROM cache_artifacts_with_relationships WHERE artifact_id = ?", String.class, artifactId);
    }

    @Test
    void recomputeFillsTheCacheAndWritesKeepItUpToDate() throws Exception {
        for (String bpv : List.of(BP_A, BP_B)) {
            // These rows are inserted directly with SQL rather than through the DAOs, so they
            // leave no history rows and fill no cache until the recompute.
            jdbc.update("INSERT INTO blueprint_versions (blueprint_version_json) VALUES (?::jsonb)", bpv);
        }
        jdbc.update("INSERT INTO artifacts (artifact_json) VALUES (?::jsonb), (?::jsonb), (?::jsonb), (?::jsonb)",
                artifact("a1", "bp.a"), artifact("a2", "bp.a"), artifact("b1", "bp.b"), artifact("b2", "bp.b"));
        jdbc.update("INSERT INTO reference_relationships (reference_relationship_json) VALUES (?::jsonb)", JSON.json(reference("a1", "b1")));

        // The command receives its own name as the first argument and returns 0 on success.
        assertEquals(0, new RecomputeCacheDBCommand().execute(new String[]{"__recompute-cache-db"}));
        jdbc = SpringUtils.getBean(JdbcTemplate.class);

        assertEquals(List.of(Map.of("d", "bp.b/v1/backs <- bp.a/ref")), jdbc.queryForList(
                "SELECT concat(backref_blueprint_version_blueprint_id, '/', backref_blueprint_version_version_id, '/', backref_field_id, ' <- ', ref_blueprint_id, '/', ref_field_id) AS d FROM cache_blueprint_versions_backreferences_definitions"));
        // concat_ws skips NULLs, so a REF row ends at its type: it has no backref origin field.
        String links = "SELECT concat_ws(' ', source_artifact_id, source_field_id, target_artifact_id, ref_type, backref_origin_field_id) FROM cache_artifacts_links ORDER BY 1";
        assertEquals(List.of("a1 ref b1 REF", "b1 backs a1 BACKREF ref"), jdbc.queryForList(links, String.class));
        // The single reference shows as a scalar value on a1, and the backreference as an array on
        // b1.
        assertEquals("{\"ref\": \"b1\"}", fieldsOf("a1"));
        assertEquals("{\"backs\": [\"a1\"]}", fieldsOf("b1"));

        IReferenceRelationshipDAO referenceDAO = SpringUtils.getBean(IReferenceRelationshipDAO.class);
        // A DAO write updates the cache at once, with no recompute. a2 is appended after a1 in
        // b1's "backs".
        inTransaction(() -> referenceDAO.create(List.of(reference("a2", "b1"))));
        assertEquals("{\"backs\": [\"a1\", \"a2\"]}", fieldsOf("b1"));
        assertEquals("{\"ref\": \"b1\"}", fieldsOf("a2"));
        inTransaction(() -> referenceDAO.delete(List.of(reference("a1", "b1"))));
        assertEquals("{\"backs\": [\"a2\"]}", fieldsOf("b1"));
        // When an artifact's last reference is removed, the field key is removed, leaving "{}".
        assertEquals("{}", fieldsOf("a1"));
        // Only the DAO create and delete left history rows; the raw inserts and the recompute left
        // none.
        assertEquals(2, jdbc.queryForObject("SELECT count(*) FROM reference_relationships_history", Integer.class));

        // Rebuilding the backrefs of one artifact leaves those of the other artifacts of its version alone.
        inTransaction(() -> referenceDAO.create(List.of(reference("a1", "b2"))));
        List<String> before = jdbc.queryForList(links, String.class);
        ArtifactsLinksCacheDAO linksDAO = SpringUtils.getBean(ArtifactsLinksCacheDAO.class);
        inTransaction(() -> {
            // Removing and then re-adding b1's backreferences must leave the links table exactly
            // as before. At this point b1 has one backreference, from a2.
            linksDAO.removeArtifactsBackrefs(List.of("b1"));
            assertEquals(1, linksDAO.addArtifactsBackrefs(List.of("b1")).size());
        });
        assertEquals(before, jdbc.queryForList(links, String.class));
    }
}
