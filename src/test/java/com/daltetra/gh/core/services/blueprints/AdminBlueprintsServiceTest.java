/*
 * Exercises the blueprint administration services as the Spring context wires them, on the test
 * database. The areas covered are creation, import and export, saving, status changes, deletion,
 * images, analysis and the wrapping of versioned exports. setUp runs once for the whole class, so
 * all tests share one context and one database, and each test uses its own blueprint name or ids.
 * The context includes LicensedCheckPermissionsService, which is marked @Primary so that by-type
 * lookups get its permissive designer licence checks. The shipped bean stays reachable by name.
 * Helpers build models in memory and pass them to the services with a fake admin context, and
 * image writes and reads run in explicit transactions.
 */
package com.daltetra.gh.core.services.blueprints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitException;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.GovernTestSupport;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintExport;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport.MigrationPathImportBehavior;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus;
import com.daltetra.gh.core.models.blueprints.WorkflowDefinition;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig.ValidationBehavior;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;
import com.daltetra.gh.core.services.import_export.IExportedEntityMigrationService;
import com.daltetra.gh.core.services.roles_and_permissions.CheckPermissionsService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.artifacts.IArtifactDAO;
import com.daltetra.gh.core.storage.search.IArtifactSearchDAO;
import com.daltetra.gh.security.GHAuthCtx;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.commons.lang.mutable.MutableLong;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Primary;

/**
 * The blueprint admin jobs through the services that the program wires, behind the licence check:
 * this context alone gets a check that lets the blueprint designer through.
 */
class AdminBlueprintsServiceTest {
    /** Test-only: lets the licence check through; the read checks stay the shipped ones. */
    @Primary
    static class LicensedCheckPermissionsService extends CheckPermissionsService {
        /**
         * The empty body means this check never throws LicenseLimitException, unlike the shipped
         * one.
         */
        @Override
        public void checkGovernBlueprintDesignerAllowed() {
        }

        /**
         * This override is likewise empty, so every creation action is let through.
         */
        @Override
        public void checkGovernBlueprintDesignerAllowedInCreation(String action) {
        }
    }

    /**
     * Built once in setUp and closed in tearDown; the other static fields are beans taken from it.
     */
    private static AnnotationConfigApplicationContext context;
    private static IAdminBlueprintsService service;
    private static IAdminBlueprintImageService imageService;
    private static IBlueprintImageService readImageService;
    /**
     * The fake admin context that every service call here uses, except the one call that checks
     * refusal of a non-admin.
     */
    private static final AuthCtx admin = GHAuthCtx.fakeAdminForTests("admin");

    @BeforeAll
    static void setUp() throws Exception {
        // Passing the test class registers it in the context. Because it is @Primary, every
        // by-type injection of CheckPermissionsService resolves to it.
        context = GovernTestSupport.setUp(LicensedCheckPermissionsService.class);
        service = context.getBean(IAdminBlueprintsService.class);
        imageService = context.getBean(IAdminBlueprintImageService.class);
        readImageService = context.getBean(IBlueprintImageService.class);
    }

    @AfterAll
    static void tearDown() {
        GovernTestSupport.close();
    }

    /**
     * Only the name is set. Tests that need a fixed id set it themselves.
     */
    private static Blueprint blueprint(String name) {
        Blueprint blueprint = new Blueprint();
        blueprint.name = name;
        return blueprint;
    }

    /**
     * The identifier is used both as the name and as the id argument. The service turns it into a
     * prefixed id, so "created" becomes "bp.custom.created".
     */
    private static String createBlueprint(String identifier) throws Exception {
        return service.createBlueprint(admin, blueprint(identifier), identifier).blueprint.id;
    }

    /**
     * Builds a version whose name is its version id, with one workflow step for each given step
     * id, in the given order. Repeated step ids are kept, and the analysis test relies on this to
     * build an invalid version.
     */
    private static BlueprintVersion version(String blueprintId, String versionId, String... stepIds) {
        BlueprintVersion version = BlueprintVersion.build(BlueprintVersionId.build(blueprintId, versionId), versionId, null);
        for (String stepId : stepIds) {
            WorkflowDefinition.StepDefinition step = new WorkflowDefinition.StepDefinition();
            step.id = stepId;
            version.workflowDefinition.stepDefinitions.add(step);
        }
        return version;
    }

    /**
     * A sign-off configuration for one step, with a single feedback group "fg" whose only reviewer
     * group is the given one. Imports check both the step id and the group name.
     */
    private static SignoffConfiguration signoff(BlueprintVersionId versionId, String stepId, String group) {
        SignoffConfiguration configuration = new SignoffConfiguration();
        configuration.id = new SignoffConfiguration.SignoffConfigurationId();
        configuration.id.blueprintVersionId = versionId;
        configuration.id.stepId = stepId;
        SignoffConfiguration.FeedbackGroup feedbackGroup = new SignoffConfiguration.FeedbackGroup();
        feedbackGroup.id = "fg";
        feedbackGroup.reviewers.groups.add(group);
        configuration.feedbackGroups.add(feedbackGroup);
        return configuration;
    }

    /**
     * A null originVersionId means the version has no origin. The sign-offs are placed in a
     * mutable ArrayList.
     */
    private static BlueprintVersionExport export(BlueprintVersion version, String originVersionId, SignoffConfiguration... signoffs) {
        BlueprintVersionExport export = new BlueprintVersionExport();
        export.blueprintVersion = version;
        export.originVersionId = originVersionId;
        export.signoffsConfigurations = new ArrayList<>(List.of(signoffs));
        return export;
    }

    private static BlueprintVersionMigrationPath path(BlueprintVersionId from, BlueprintVersionId to) {
        BlueprintVersionMigrationPath path = new BlueprintVersionMigrationPath();
        path.from = from;
        path.to = to;
        return path;
    }

    /**
     * A strict import. The third argument is false, so an origin that does not exist fails the
     * import; the orphan test passes true to keep going instead. Every validation rule applies,
     * and an existing migration path or a path to a missing version fails the import.
     */
    private static UIBlueprintVersion importVersion(BlueprintVersionExport export) throws Exception {
        return service.importBlueprintVersion(admin, export, false, ValidationBehavior.ALL, MigrationPathImportBehavior.FAIL_IMPORT_ON_EXISTING_MIGRATION_OR_MISSING_VERSION);
    }

    /**
     * Encodes a blank RGB image of the given size as PNG bytes.
     */
    private static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static void setImage(String blueprintId, String versionId, byte[] bytes) throws Exception {
        // Setting an image is a write, so it runs in a read-write transaction begun as the admin
        // and committed. If the call throws, the commit is skipped and try-with-resources closes
        // the transaction.
        try (RWTransaction t = context.getBean(TransactionService.class).beginWriteAsLoggedInUser(admin)) {
            imageService.setImage(admin, blueprintId, versionId, bytes);
            t.commit("set image");
        }
    }

    /** The image as served, or null when there is none. */
    private static BufferedImage image(String blueprintId, String versionId, String size) throws Exception {
        // Reads run inside a read transaction. A null size asks for the default image, "original"
        // asks for the stored size and "WxH" asks for that size. The MutableLong argument is not
        // examined here.
        try (Transaction t = context.getBean(TransactionService.class).beginRead()) {
            InputStream in = readImageService.getImage(admin, blueprintId, versionId, null, size, new MutableLong());
            return in == null ? null : ImageIO.read(in);
        }
    }

    /**
     * Creates an artifact directly through the DAO, with one field value, so the field does not
     * need to exist in the version. The deletion test depends on this.
     */
    private static void createArtifact(String id, BlueprintVersionId versionId, String fieldId, Object value) {
        Artifact artifact = new Artifact();
        artifact.id = id;
        artifact.blueprintVersionId = versionId;
        artifact.fields.put(fieldId, value);
        GovernTestSupport.inTransaction(() -> {
            context.getBean(IArtifactDAO.class).create(artifact);
            return null;
        });
    }

    @Test
    void shippedLicenceCheckRefusesTheDesignerAndNonArchitectsAreRefused() {
        // A lookup by bean name skips @Primary and returns the shipped check, which refuses the
        // designer in this test setup.
        CheckPermissionsService shipped = context.getBean("checkPermissionsService", CheckPermissionsService.class);
        assertThrows(LicenseLimitException.class, shipped::checkGovernBlueprintDesignerAllowed);
        assertThrows(LicenseLimitException.class, () -> shipped.checkGovernBlueprintDesignerAllowedInCreation("create blueprint"));
        // Even with the licence checks stubbed, a non-admin context is refused with
        // DKUSecurityException.
        assertThrows(DKUSecurityException.class, () -> service.listBlueprintVersions(GHAuthCtx.fakeForTests("bob")));
    }

    @Test
    void createdVersionCopiesItsOriginAndItsSignoffs() throws Exception {
        String blueprintId = createBlueprint("created");
        assertEquals("bp.custom.created", blueprintId);
        // Creating the same identifier again, or a blank one, fails validation.
        assertThrows(ValidationException.class, () -> createBlueprint("created"));
        assertThrows(ValidationException.class, () -> service.createBlueprint(admin, blueprint("x"), " "));

        // v1 is imported with two steps and a sign-off on "review", so that the copy can be
        // checked for both.
        BlueprintVersionId v1 = importVersion(export(version(blueprintId, "bv.custom.v1", "draft", "review"), null,
                signoff(BlueprintVersionId.build(blueprintId, "bv.custom.v1"), "review", "administrators"))).blueprintVersion.id;
        // Copying v1 under "v2" gives the id bv.custom.v2, the name "Second", the DRAFT status and
        // v1 as origin. The sign-off is copied with its id pointing at v2, and v1 keeps its own
        // sign-off.
        UIBlueprintVersion v2 = service.createBlueprintVersion(admin, blueprintId, "v2", "Second", "bv.custom.v1", null);

        assertEquals(BlueprintVersionId.build(blueprintId, "bv.custom.v2"), v2.blueprintVersion.id);
        assertEquals("Second", v2.blueprintVersion.name);
        assertEquals(2, v2.blueprintVersion.workflowDefinition.stepDefinitions.size());
        assertEquals(BlueprintVersionStatus.DRAFT, v2.blueprintVersionTrace.status);
        assertEquals("bv.custom.v1", v2.blueprintVersionTrace.originVersionId);
        assertEquals(1, v2.signoffsConfigurations.size());
        assertEquals(v2.blueprintVersion.id, v2.signoffsConfigurations.get(0).id.blueprintVersionId);
        assertEquals(1, service.getBlueprintVersion(admin, v1).signoffsConfigurations.size());

        // A missing origin or a missing blueprint gives NotFoundException, while an already used
        // version id gives ValidationException.
        assertThrows(NotFoundException.class, () -> service.createBlueprintVersion(admin, blueprintId, "v3", null, "bv.custom.missing", null));
        assertThrows(ValidationException.class, () -> service.createBlueprintVersion(admin, blueprintId, "v2", null, null, null));
        assertThrows(NotFoundException.class, () -> service.createBlueprintVersion(admin, "bp.custom.nope", "v1", null, null, null));
    }

    @Test
    void blueprintImportOrdersOriginsAndBringsSignoffsAndMigrationPaths() throws Exception {
        String blueprintId = "bp.custom.imported";
        BlueprintVersionId parent = BlueprintVersionId.build(blueprintId, "bv.custom.parent");
        BlueprintVersionId child = BlueprintVersionId.build(blueprintId, "bv.custom.child");
        BlueprintExport export = new BlueprintExport();
        export.blueprint = blueprint("Imported");
        export.blueprint.id = blueprintId;
        // The child comes first: the import must store its origin before it.
        export.blueprintVersionsWithOriginVersionId = List.of(
                export(version(blueprintId, child.versionId, "s1"), parent.versionId, signoff(child, "s1", "administrators")),
                export(version(blueprintId, parent.versionId, "s1"), null));
        // The path goes from parent to child, and both versions arrive in the same export.
        export.migrationPaths = List.of(path(parent, child));

        service.importBlueprintWithVersions(admin, export, ValidationBehavior.ALL, MigrationPathImportBehavior.FAIL_IMPORT_ON_EXISTING_MIGRATION_OR_MISSING_VERSION);

        UIBlueprintVersion importedChild = service.getBlueprintVersion(admin, child);
        assertEquals(parent.versionId, importedChild.blueprintVersionTrace.originVersionId);
        assertEquals(List.of("administrators"), importedChild.signoffsConfigurations.get(0).feedbackGroups.get(0).reviewers.groups);
        // A round trip through export gives back both versions and the single path ending at the
        // child.
        BlueprintExport exported = service.exportBlueprintWithVersions(admin, blueprintId);
        assertEquals(2, exported.blueprintVersionsWithOriginVersionId.size());
        assertEquals(1, exported.migrationPaths.size());
        assertEquals(child, exported.migrationPaths.get(0).to);

        // An import under a bp.system. id is refused.
        BlueprintExport systemExport = new BlueprintExport();
        systemExport.blueprint = blueprint("System");
        systemExport.blueprint.id = "bp.system.thing";
        assertThrows(ValidationException.class, () -> service.importBlueprintWithVersions(admin, systemExport, ValidationBehavior.ALL, MigrationPathImportBehavior.FAIL_IMPORT_ON_EXISTING_MIGRATION_OR_MISSING_VERSION));

        BlueprintExport foreignVersion = new BlueprintExport();
        foreignVersion.blueprint = blueprint("Foreign");
        foreignVersion.blueprint.id = "bp.custom.foreign";
        // A version whose id names another blueprint fails validation. The failure rolls back the
        // whole import, so the blueprint itself is not stored either.
        foreignVersion.blueprintVersionsWithOriginVersionId = List.of(export(version("bp.custom.other", "bv.custom.v1"), null));
        assertThrows(ValidationException.class, () -> service.importBlueprintWithVersions(admin, foreignVersion, ValidationBehavior.ALL, MigrationPathImportBehavior.FAIL_IMPORT_ON_EXISTING_MIGRATION_OR_MISSING_VERSION));
        assertThrows(NotFoundException.class, () -> service.getBlueprint(admin, "bp.custom.foreign"));
    }

    @Test
    void versionImportHandlesMissingOriginsUnknownGroupsAndMigrationPathsAsAsked() throws Exception {
        String blueprintId = createBlueprint("versions");
        BlueprintVersionId base = importVersion(export(version(blueprintId, "bv.custom.base", "s1"), null)).blueprintVersion.id;

        // With the third argument false, a missing origin is NotFoundException. With it true, the
        // same export is imported and its origin is set to null.
        assertThrows(NotFoundException.class, () -> importVersion(export(version(blueprintId, "bv.custom.orphan"), "bv.custom.gone")));
        UIBlueprintVersion orphan = service.importBlueprintVersion(admin, export(version(blueprintId, "bv.custom.orphan"), "bv.custom.gone"),
                true, ValidationBehavior.ALL, MigrationPathImportBehavior.FAIL_IMPORT_ON_EXISTING_MIGRATION_OR_MISSING_VERSION);
        assertNull(orphan.blueprintVersionTrace.originVersionId);

        BlueprintVersionId strict = BlueprintVersionId.build(blueprintId, "bv.custom.strict");
        // Strict validation refuses a sign-off that names an unknown group, and also one on step
        // s2, which the version does not have.
        assertThrows(ValidationException.class, () -> importVersion(export(version(blueprintId, strict.versionId, "s1"), null, signoff(strict, "s1", "no-such-group"))));
        assertThrows(ValidationException.class, () -> importVersion(export(version(blueprintId, strict.versionId, "s1"), null, signoff(strict, "s2", "administrators"))));
        BlueprintVersionId lenient = BlueprintVersionId.build(blueprintId, "bv.custom.lenient");
        // This export carries an unknown reviewer group and two paths: one from the stored base,
        // and one to a version that does not exist.
        BlueprintVersionExport withPaths = export(version(blueprintId, lenient.versionId, "s1"), null, signoff(lenient, "s1", "no-such-group"));
        withPaths.migrationPaths = List.of(path(base, lenient), path(lenient, BlueprintVersionId.build(blueprintId, "bv.custom.missing")));
        // REMOVE_INVALID forgives the unknown group, but the path to the missing version still
        // fails the import under FAIL_IMPORT_ON_EXISTING_MIGRATION_OR_MISSING_VERSION. Nothing is
        // stored, as the next line checks.
        assertThrows(ValidationException.class, () -> service.importBlueprintVersion(admin, withPaths, false, ValidationBehavior.REMOVE_INVALID, MigrationPathImportBehavior.FAIL_IMPORT_ON_EXISTING_MIGRATION_OR_MISSING_VERSION));
        assertThrows(NotFoundException.class, () -> service.getBlueprintVersion(admin, lenient));

        // With SKIP_EXISTING_MIGRATION_OR_MISSING_VERSION, the path to the missing version is
        // dropped and the import goes through. REMOVE_INVALID then empties the reviewer groups of
        // the unknown group.
        UIBlueprintVersion imported = service.importBlueprintVersion(admin, withPaths, false, ValidationBehavior.REMOVE_INVALID, MigrationPathImportBehavior.SKIP_EXISTING_MIGRATION_OR_MISSING_VERSION);
        assertTrue(imported.signoffsConfigurations.get(0).feedbackGroups.get(0).reviewers.groups.isEmpty());
        BlueprintVersionExport exported = service.exportBlueprintVersion(admin, lenient);
        // Only the path from base to lenient remains.
        assertEquals(1, exported.migrationPaths.size());
        assertEquals(base, exported.migrationPaths.get(0).from);
    }

    @Test
    void savingSwitchesFromImageToIconRemoveTheImageOnly() throws Exception {
        String blueprintId = createBlueprint("icons");
        Blueprint blueprint = service.getBlueprint(admin, blueprintId).blueprint;
        // A null version id sets the image of the blueprint itself.
        setImage(blueprintId, null, png(20, 20));
        blueprint.iconMode = Blueprint.IconMode.IMAGE;
        service.saveBlueprint(admin, blueprint);
        assertNotNull(image(blueprintId, null, null));
        blueprint.iconMode = Blueprint.IconMode.ICON;
        // Saving with ICON after IMAGE deletes the stored image.
        service.saveBlueprint(admin, blueprint);
        assertNull(image(blueprintId, null, null));

        BlueprintVersion version = importVersion(export(version(blueprintId, "bv.custom.v1"), null)).blueprintVersion;
        setImage(blueprintId, version.id.versionId, png(20, 20));
        version.iconMode = BlueprintVersion.IconMode.IMAGE;
        service.saveBlueprintVersion(admin, version, false);
        // Going from IMAGE to INHERIT keeps the version's image; only a switch to ICON removes it.
        version.iconMode = BlueprintVersion.IconMode.INHERIT;
        service.saveBlueprintVersion(admin, version, false);
        assertNotNull(image(blueprintId, version.id.versionId, null));
        version.iconMode = BlueprintVersion.IconMode.IMAGE;
        service.saveBlueprintVersion(admin, version, false);
        version.iconMode = BlueprintVersion.IconMode.ICON;
        service.saveBlueprintVersion(admin, version, false);
        assertNull(image(blueprintId, version.id.versionId, null));

        Blueprint unknown = blueprint("unknown");
        unknown.id = "bp.custom.unknown";
        // Saving a blueprint id that does not exist gives NotFoundException.
        assertThrows(NotFoundException.class, () -> service.saveBlueprint(admin, unknown));
        BlueprintVersion invalid = version(blueprintId, "bv.custom.v1");
        // The version is built without fields, so it defines no field named "parent".
        invalid.hierarchicalParentFieldId = "parent";
        assertThrows(ValidationException.class, () -> service.saveBlueprintVersion(admin, invalid, false));
    }

    @Test
    void statusOnlyMovesForwardFromDraft() throws Exception {
        String blueprintId = createBlueprint("status");
        BlueprintVersionId versionId = importVersion(export(version(blueprintId, "bv.custom.v1"), null)).blueprintVersion.id;
        // A version that is already in DRAFT cannot be set to DRAFT again.
        assertThrows(ValidationException.class, () -> service.updateBlueprintVersionStatus(admin, versionId, BlueprintVersionStatus.DRAFT));
        // The status can move from DRAFT to ACTIVE and then to ARCHIVED, and each call returns the
        // new status.
        assertEquals(BlueprintVersionStatus.ACTIVE, service.updateBlueprintVersionStatus(admin, versionId, BlueprintVersionStatus.ACTIVE).blueprintVersionTrace.status);
        assertEquals(BlueprintVersionStatus.ARCHIVED, service.updateBlueprintVersionStatus(admin, versionId, BlueprintVersionStatus.ARCHIVED).blueprintVersionTrace.status);
        // A null status fails validation, and an unknown version gives NotFoundException.
        assertThrows(ValidationException.class, () -> service.updateBlueprintVersionStatus(admin, versionId, null));
        assertThrows(NotFoundException.class, () -> service.updateBlueprintVersionStatus(admin, BlueprintVersionId.build(blueprintId, "bv.custom.v9"), BlueprintVersionStatus.ACTIVE));
    }

    @Test
    void deletionIsGuardedByVersionsMigrationPathsAndArtifacts() throws Exception {
        String blueprintId = createBlueprint("deleted");
        // This builds a chain of three versions: origin, a copy of it, and a target imported with
        // a migration path from the copy to the target.
        BlueprintVersionId origin = importVersion(export(version(blueprintId, "bv.custom.origin"), null)).blueprintVersion.id;
        BlueprintVersionId copy = service.createBlueprintVersion(admin, blueprintId, "copy", null, origin.versionId, null).blueprintVersion.id;
        BlueprintVersionExport pathOwner = export(version(blueprintId, "bv.custom.target"), null);
        pathOwner.migrationPaths = List.of(path(copy, pathOwner.blueprintVersion.id));
        BlueprintVersionId target = importVersion(pathOwner).blueprintVersion.id;

        // Deletion is refused for the blueprint while it still has versions, for the copy, which
        // has a path leaving it, and for the target, which has a path arriving. A bv.system.
        // version id is refused as well.
        assertThrows(ValidationException.class, () -> service.deleteBlueprint(admin, blueprintId));
        assertThrows(ValidationException.class, () -> service.deleteBlueprintVersion(admin, copy));
        assertThrows(ValidationException.class, () -> service.deleteBlueprintVersion(admin, target));
        assertThrows(ValidationException.class, () -> service.deleteBlueprintVersion(admin, BlueprintVersionId.build(blueprintId, "bv.system.v1")));

        // The artifact's "notes" value names a field the version does not define. The artifact
        // blocks deleting origin and also a save of origin that does not accept the danger zone.
        createArtifact("art.deleted", origin, "notes", "to be dropped");
        assertThrows(ValidationException.class, () -> service.deleteBlueprintVersion(admin, origin));
        BlueprintVersion originVersion = service.getBlueprintVersion(admin, origin).blueprintVersion;
        assertThrows(ValidationException.class, () -> service.saveBlueprintVersion(admin, originVersion, false));
        // Accepting the danger zone migrates the artifact: the value of a field the version does not define is dropped.
        service.saveBlueprintVersion(admin, originVersion, true);
        // The stored artifact is read back through a search over all artifacts, to see its fields
        // after the migration.
        Artifact migrated = context.getBean(IArtifactSearchDAO.class).searchStream(ArtifactSearchSourceConfig.AllArtifactSearchSource.build(), null, null, null)
                .filter(a -> a.artifact.id.equals("art.deleted")).findFirst().orElseThrow().artifact;
        assertNull(migrated.fields.get("notes"));

        // The migrated artifact still counts as an existing artifact of origin.
        assertEquals(1, service.countBlueprintVersionExistingArtifacts(admin, origin));
    }

    @Test
    void deletingAnOriginClearsTheOriginOfItsCopies() throws Exception {
        String blueprintId = createBlueprint("origins");
        BlueprintVersionId origin = importVersion(export(version(blueprintId, "bv.custom.origin"), null)).blueprintVersion.id;
        BlueprintVersionId copy = service.createBlueprintVersion(admin, blueprintId, "copy", null, origin.versionId, null).blueprintVersion.id;
        // Deleting an origin that still has copies succeeds and sets the copy's origin to null.
        service.deleteBlueprintVersion(admin, origin);
        assertNull(service.getBlueprintVersion(admin, copy).blueprintVersionTrace.originVersionId);
        service.deleteBlueprintVersion(admin, copy);
        // With its last version gone, the blueprint can be deleted.
        service.deleteBlueprint(admin, blueprintId);
        assertThrows(NotFoundException.class, () -> service.getBlueprint(admin, blueprintId));
    }

    @Test
    void setImageStoresARescaledPngThatIsServedAtAnySize() throws Exception {
        String blueprintId = createBlueprint("images");
        // A 512x300 upload is stored at 256x150, which keeps the 512:300 aspect ratio.
        setImage(blueprintId, null, png(512, 300));
        BufferedImage original = image(blueprintId, null, "original");
        assertEquals(256, original.getWidth());
        assertEquals(150, original.getHeight());
        // "64x64" serves a square 64x64 image although the stored image is not square, and asking
        // again gives the same size.
        BufferedImage thumbnail = image(blueprintId, null, "64x64");
        assertEquals(64, thumbnail.getWidth());
        assertEquals(64, thumbnail.getHeight());
        assertEquals(64, image(blueprintId, null, "64x64").getHeight());
        // A size that is neither "original" nor in the WxH form throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> image(blueprintId, null, "abc"));

        // Bytes that are not an image, an unknown blueprint and an unknown version are all refused
        // with ValidationException.
        assertThrows(ValidationException.class, () -> setImage(blueprintId, null, "not an image".getBytes()));
        assertThrows(ValidationException.class, () -> setImage("bp.custom.none", null, png(10, 10)));
        assertThrows(ValidationException.class, () -> setImage(blueprintId, "bv.custom.none", png(10, 10)));
    }

    @Test
    void analysisWarnsAboutWhatASaveWouldDropAndReportsInvalidVersions() throws Exception {
        String blueprintId = createBlueprint("analysed");
        BlueprintVersionId versionId = BlueprintVersionId.build(blueprintId, "bv.custom.v1");
        // The stored version has steps s1 and s2, with a sign-off on s2.
        importVersion(export(version(blueprintId, versionId.versionId, "s1", "s2"), null, signoff(versionId, "s2", "administrators")));
        IAdminBlueprintsAnalysisService analysisService = context.getBean(IAdminBlueprintsAnalysisService.class);
        // Analysing the stored version by its id raises no message.
        assertFalse(analysisService.analysis(admin, versionId).anyMessage);

        // A candidate that drops s2 would lose the sign-off on it, so the analysis reports exactly
        // the code REMOVED_SIGNOFF_STEPS.
        InfoMessage.InfoMessages changed = analysisService.analysis(admin, version(blueprintId, versionId.versionId, "s1"));
        assertEquals(List.of("REMOVED_SIGNOFF_STEPS"), changed.messages.stream().map(m -> m.code).collect(Collectors.toList()));
        // Two steps with the same id make the candidate invalid, which the analysis reports
        // through its error flag.
        BlueprintVersion invalid = version(blueprintId, versionId.versionId, "s1", "s1");
        assertTrue(analysisService.analysis(admin, invalid).error);
    }

    @Test
    void exportsAreWrappedWithTheirVersionAndNewerOnesAreRefused() throws Exception {
        IExportedEntityMigrationService migrationService = context.getBean(IExportedEntityMigrationService.class);
        BlueprintVersionExport export = export(version("bp.custom.x", "bv.custom.v1", "s1"), "bv.custom.v0");
        // The wrapped entity is serialised to JSON and parsed back, so that unwrapping works on a
        // plain JsonObject.
        JsonObject wrapped = JsonParser.parseString(JSON.json(migrationService.wrapToExportedEntity(export))).getAsJsonObject();
        // Unwrapping at the same confVersion gives back the version and its origin unchanged.
        BlueprintVersionExport read = migrationService.unwrapAndMigrateExportedEntity(wrapped, BlueprintVersionExport.class);
        assertEquals(export.blueprintVersion, read.blueprintVersion);
        assertEquals("bv.custom.v0", read.originVersionId);

        // Raising confVersion by one makes the wrapper newer than this program handles. Unwrapping
        // then fails for either target type.
        wrapped.addProperty("confVersion", wrapped.get("confVersion").getAsLong() + 1);
        assertThrows(ValidationException.class, () -> migrationService.unwrapAndMigrateExportedEntity(wrapped, BlueprintVersionExport.class));
        assertThrows(ValidationException.class, () -> migrationService.unwrapAndMigrateExportedEntity(wrapped, BlueprintExport.class));
    }
}
