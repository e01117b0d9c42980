/*
 * Checks who may read blueprint images and what roles and field permissions a caller gets on an
 * artifact, using data loaded from an SQL fixture. setUp builds one Spring context for the class
 * and writes the same bytes as the original image of bp.a and bp.b. image() fetches a picture
 * through IBlueprintImageService inside a read transaction, and user() builds a login with groups.
 * The tests then assert, caller by caller, whether the bytes come back or which exception is
 * thrown.
 */
package com.daltetra.gh.core.services.roles_and_permissions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static com.daltetra.gh.GovernTestSupport.inTransaction;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.GovernTestSupport;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.blueprints.IBlueprintImageService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.security.GHAuthCtx;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import org.apache.commons.lang.mutable.MutableLong;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Who may read the images of blueprints, versions and artifacts, from the roles given on them and
 * what the roles grant (src/test/resources/govern/permissions-data.sql).
 */
class ReadPermissionsTest {
    /**
     * Shared by every test; it is built in setUp and released through GovernTestSupport.close in
     * tearDown.
     */
    private static AnnotationConfigApplicationContext context;
    /**
     * These are not real PNG data, and the tests compare them byte for byte, so getImage must
     * return the stored file unchanged.
     */
    private static final byte[] IMAGE = "png-bytes".getBytes(StandardCharsets.UTF_8);

    @BeforeAll
    static void setUp() throws Exception {
        context = GovernTestSupport.setUpWithData("src/test/resources/govern/permissions-data.sql");
        for (String id : new String[]{"bp.a", "bp.b"}) {
            // The path holds the blueprint id twice plus "-original", matching the "original"
            // variant requested in image(). mkdirs creates the folder when the test data has none.
            File image = DKUApp.getFile("config", "blueprint-pictures", id, id + "-original.png");
            image.getParentFile().mkdirs();
            Files.write(image.toPath(), IMAGE);
        }
    }

    @AfterAll
    static void tearDown() {
        GovernTestSupport.close();
    }

    private static GHAuthCtx user(String login, String... groups) throws DKUSecurityException {
        GHAuthCtx authCtx = GHAuthCtx.forTestsWithoutInfo(login);
        // Set.of throws IllegalArgumentException if the same group is passed twice.
        authCtx.getGroups().addAll(Set.of(groups));
        return authCtx;
    }

    private static byte[] image(AuthCtx authCtx, String blueprintId, String versionId, String artifactId) throws Exception {
        // The stream is read to the end before the read transaction closes.
        try (Transaction t = context.getBean(TransactionService.class).beginRead()) {
            // The MutableLong is passed as required and never read afterwards.
            InputStream image = context.getBean(IBlueprintImageService.class).getImage(authCtx, blueprintId, versionId, artifactId, "original", new MutableLong());
            return image.readAllBytes();
        }
    }

    @Test
    void getImageAnswersOnlyWhereTheCallerMayRead() throws Exception {
        GHAuthCtx reader = user("rita", "readers");
        // rita gets bp.a through the readers group, and the same picture when asking through
        // artifact a3, but nothing on bp.b.
        assertArrayEquals(IMAGE, image(reader, "bp.a", null, null));
        assertThrows(DKUSecurityException.class, () -> image(reader, "bp.b", null, null));
        assertArrayEquals(IMAGE, image(reader, "bp.a", null, "a3"));
        assertThrows(DKUSecurityException.class, () -> image(reader, "bp.b", null, "b1"));

        // carol owns a1 only, and owners are contributors, who read; a2 sits under a1.
        GHAuthCtx carol = user("carol");
        assertThrows(DKUSecurityException.class, () -> image(carol, "bp.a", null, null));
        assertArrayEquals(IMAGE, image(carol, "bp.a", null, "a1"));
        assertArrayEquals(IMAGE, image(carol, "bp.a", null, "a2"));
        assertThrows(DKUSecurityException.class, () -> image(carol, "bp.a", null, "a3"));

        GHAuthCtx dave = user("dave");
        // Read access on artifact b1 does not grant access to the picture of blueprint bp.b
        // itself.
        assertArrayEquals(IMAGE, image(dave, "bp.b", null, "b1"));
        assertThrows(DKUSecurityException.class, () -> image(dave, "bp.b", null, null));

        // The artifact must belong to the blueprint, and to the version when one is given.
        assertThrows(ValidationException.class, () -> image(carol, "bp.b", null, "a1"));
        assertThrows(ValidationException.class, () -> image(carol, "bp.a", "v2", "a1"));
        assertThrows(NotFoundException.class, () -> image(carol, "bp.a", null, "nope"));

        // A fake admin reads bp.b with no role given on it.
        assertArrayEquals(IMAGE, image(GHAuthCtx.fakeAdminForTests("admin"), "bp.b", null, null));
    }

    @Test
    void artifactRolesAndFieldPermissionsFollowTheRules() throws Exception {
        IRolesAndPermissionsService service = context.getBean(IRolesAndPermissionsService.class);
        EnrichedArtifact a2 = inTransaction(() -> context.getBean(IArtifactsDataService.class).getArtifact("a2"));
        // Confirms the fixture before the role checks: a2's parent field points to a1.
        assertEquals("a1", a2.artifact.fields.get("parent"));

        AssignedRolesAndPermissionsCtx carol = service.computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(user("carol"), a2);
        // carol holds owner and contributor on a2 although she owns only a1, so roles held on the
        // parent also apply to a2.
        assertEquals(Set.of("owner", "contributor"), carol.assignedRoleIds);
        assertTrue(carol.effectivePermissionsItem.artifactPermissionsItem.write);
        assertTrue(carol.effectivePermissionsItem.fieldPermissionsItems.get("parent").hasReadPermission());

        // viewers read the artifact but not its parent field
        AssignedRolesAndPermissionsCtx rita = service.computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(user("rita", "readers"), a2);
        // rita's only role comes from her readers group.
        assertEquals(Set.of("viewer"), rita.assignedRoleIds);
        assertTrue(rita.effectivePermissionsItem.artifactPermissionsItem.hasReadPermission());
        assertFalse(rita.effectivePermissionsItem.artifactPermissionsItem.write);
        assertFalse(rita.effectivePermissionsItem.fieldPermissionsItems.get("parent").hasReadPermission());
    }
}
