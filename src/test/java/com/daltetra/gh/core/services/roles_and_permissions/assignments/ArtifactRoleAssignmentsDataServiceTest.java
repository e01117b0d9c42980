/*
 * Exercises the artifact role assignment data service through creation, replacement, reading and
 * deletion, and its errors when an artifact has no assignments. The context and service are set up
 * once for the class. Each call that should succeed runs inside inTransaction. The final assertion
 * makes one call without a transaction to show the service refuses it. assignments() builds a
 * request in which every role is given to alice alone.
 */
package com.daltetra.gh.core.services.roles_and_permissions.assignments;

import static com.daltetra.gh.GovernTestSupport.inTransaction;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.daltetra.gh.GovernTestSupport;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;
import com.daltetra.gh.core.models.security.UsersContainers;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.artifacts.IArtifactDAO;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.transaction.IllegalTransactionStateException;

class ArtifactRoleAssignmentsDataServiceTest {
    private static AnnotationConfigApplicationContext context;
    private static IArtifactRoleAssignmentsDataService service;

    @BeforeAll
    static void setUp() throws Exception {
        context = GovernTestSupport.setUp();
        service = context.getBean(IArtifactRoleAssignmentsDataService.class);
    }

    @AfterAll
    static void tearDown() {
        GovernTestSupport.close();
    }

    /**
     * Gives each role id its own UsersContainers holding only "alice". With no role ids the rules
     * map stays empty.
     */
    private static ArtifactRoleAssignments assignments(String artifactId, String... roleIds) {
        ArtifactRoleAssignments assignments = new ArtifactRoleAssignments();
        assignments.artifactId = artifactId;
        for (String roleId : roleIds) {
            UsersContainers users = new UsersContainers();
            users.users.add("alice");
            assignments.roleAssignmentsRules.put(roleId, users);
        }
        return assignments;
    }

    @Test
    void assignmentsOfAnArtifactAreCreatedChangedAndDeleted() {
        // The artifact is stored in a transaction of its own before any assignment is created, so
        // later transactions can find it.
        Artifact artifact = new Artifact();
        artifact.id = "art.assigned";
        artifact.blueprintVersionId = BlueprintVersionId.build("bp.project", "v1");
        inTransaction(() -> {
            context.getBean(IArtifactDAO.class).create(artifact);
            return null;
        });

        ArtifactRoleAssignments created = inTransaction(() -> service.createArtifactRoleAssignments(assignments(artifact.id, "reviewer")));
        assertEquals(Set.of("reviewer"), created.roleAssignmentsRules.keySet());
        assertEquals(List.of("alice"), created.roleAssignmentsRules.get("reviewer").users);
        // A second create for the same artifact fails even with a different role, and the message
        // names the artifact id.
        ValidationException twice = assertThrows(ValidationException.class,
                () -> inTransaction(() -> service.createArtifactRoleAssignments(assignments(artifact.id, "owner"))));
        assertEquals("Artifact role assignments for artifact ID: art.assigned already exists", twice.getMessage());

        // Saving replaces the existing assignments. Reading back through both the service and the
        // artifact DAO shows the stored artifact carries the same two roles.
        inTransaction(() -> service.saveArtifactRoleAssignments(assignments(artifact.id, "reviewer", "owner")));
        assertEquals(Set.of("reviewer", "owner"),
                inTransaction(() -> service.getArtifactRoleAssignments(artifact.id)).roleAssignmentsRules.keySet());
        assertEquals(Set.of("reviewer", "owner"),
                inTransaction(() -> context.getBean(IArtifactDAO.class).getMandatory(artifact.id)).artifactRoleAssignments.roleAssignmentsRules.keySet());

        inTransaction(() -> {
            service.deleteArtifactRoleAssignments(artifact.id);
            return null;
        });
        // After deletion the OrNull getter returns null instead of throwing.
        assertNull(inTransaction(() -> service.getArtifactRoleAssignmentsOrNull(artifact.id)));
    }

    @Test
    void missingAssignmentsAreNeitherSavedNorDeleted() {
        // Save and delete both report a missing record with this same message.
        String missing = "Artifact role assignments for artifact ID: art.none doesn't exist";
        assertEquals(missing, assertThrows(ValidationException.class,
                () -> inTransaction(() -> service.saveArtifactRoleAssignments(assignments("art.none", "reviewer")))).getMessage());
        assertEquals(missing, assertThrows(ValidationException.class, () -> inTransaction(() -> {
            service.deleteArtifactRoleAssignments("art.none");
            return null;
        })).getMessage());
        // Outside inTransaction the service throws IllegalTransactionStateException, so it needs a
        // transaction already open.
        assertThrows(IllegalTransactionStateException.class, () -> service.getArtifactRoleAssignmentsOrNull("art.none"));
    }
}
