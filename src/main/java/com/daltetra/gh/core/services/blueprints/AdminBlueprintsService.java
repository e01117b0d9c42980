/*
 * Implements the administrator operations on blueprints and their versions: create, import,
 * export, save, status change, delete, read and artifact counts. Each public method first checks
 * that the caller is a govern architect. It then delegates to a private perform* step, which
 * checks identifiers and existence through the DAOs before writing through the blueprints data
 * service, and finally maps the stored enriched model to a UI model with permissions computed for
 * the caller. Imports create the blueprint, then its versions in dependency order, then their
 * sign-off configurations, then migration paths. Image cleanup after a delete or an icon-mode
 * switch runs in its own write transaction, and its failures are only logged.
 */
package com.daltetra.gh.core.services.blueprints;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintExport;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.ui.UIBlueprint;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.mappers.IAdminUIModelsMapperService;
import com.daltetra.gh.core.services.migration_paths.IAdminBlueprintVersionMigrationPathsService;
import com.daltetra.gh.core.services.migration_paths.IBlueprintVersionMigrationPathsDataService;
import com.daltetra.gh.core.services.roles_and_permissions.ICheckPermissionsService;
import com.daltetra.gh.core.services.roles_and_permissions.IRolesAndPermissionsService;
import com.daltetra.gh.core.services.signoff.IAdminBlueprintVersionSignoffConfigurationsService;
import com.daltetra.gh.core.services.signoff.ISignoffsDataService;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.utils.BlueprintVersionsDependencySortHelper;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.IBlueprintValidationService;
import com.daltetra.gh.core.services.validation.IBlueprintVersionValidationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.blueprints.IBlueprintDAO;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionDAO;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionTraceDAO;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.security.IPermissionsService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Stateless apart from its injected collaborators, so every operation gets all its input from its
 * arguments and the stores it reads.
 */
@Service
public class AdminBlueprintsService implements IAdminBlueprintsService {

    /*
     * DAO
     */
    @Autowired
    private IBlueprintDAO blueprintDAO;
    /**
     * Checked together with the trace DAO below: creation rejects an id found in either store,
     * while save, status update and deletion require the id to be present in both.
     */
    @Autowired
    private IBlueprintVersionDAO blueprintVersionDAO;
    /**
     * Its exists check is part of every version existence test in this class, so an id recorded
     * here still blocks creating a version with that id.
     */
    @Autowired
    private IBlueprintVersionTraceDAO blueprintVersionTraceDAO;

    /*
     * Data
     */
    @Autowired
    private IBlueprintsDataService blueprintsDataService;

    /*
     * Services
     */
    @Autowired
    private IBlueprintValidationService blueprintValidationService;
    /**
     * Runs before every version write, both on creation and on save, so an invalid version never
     * reaches the data service.
     */
    @Autowired
    private IBlueprintVersionValidationService blueprintVersionValidationService;
    /**
     * Supplies the per-caller roles and permissions context that every UI mapping needs, at
     * blueprint or at version level.
     */
    @Autowired
    private IRolesAndPermissionsService rolesAndPermissionsService;
    @Autowired
    private IAdminUIModelsMapperService adminUIModelsMapperService;
    /**
     * Every public method in this class calls checkIsGovernArchitect on it before doing anything
     * else.
     */
    @Autowired
    private IPermissionsService permissionsService;
    /**
     * Used only for the two artifact count queries, both over the all-artifacts search source.
     */
    @Autowired
    private IArtifactsDataService artifactsDataService;
    /**
     * Creation and import paths pass an action label to the in-creation check, while save and
     * status update use the no-argument check; the delete, read, export and count methods do not
     * call this service.
     */
    @Autowired
    private ICheckPermissionsService checkPermissionsService;
    /**
     * Receives each imported sign-off configuration, together with the caller and the roles
     * validation behaviour chosen for the import.
     */
    @Autowired
    private IAdminBlueprintVersionSignoffConfigurationsService adminBlueprintVersionSignoffConfigurationsService;
    /**
     * Imports each migration path carried by a blueprint or blueprint version export, unless the
     * caller asked to import without migrations.
     */
    @Autowired
    private IAdminBlueprintVersionMigrationPathsService adminBlueprintVersionMigrationPathsService;
    /**
     * Stores the sign-off configurations copied from an origin version when a new version is
     * created from it.
     */
    @Autowired
    private ISignoffsDataService signoffsDataService;
    /**
     * Lists migration paths for export and blocks deletion of a version that still has related
     * paths.
     */
    @Autowired
    private IBlueprintVersionMigrationPathsDataService blueprintVersionMigrationPathsDataService;
    /**
     * Only its removeImage_NoCheck method is called here; a null version id targets the
     * blueprint's own image.
     */
    @Autowired
    private IAdminBlueprintImageService adminBlueprintImageService;
    /**
     * Opens the separate write transactions used for image cleanup, so a failed cleanup cannot
     * undo the blueprint change that came before it.
     */
    @Autowired
    private TransactionService transactionService;


    /* ************************************************************************
     * Top level methods for blueprints
     * ***********************************************************************/

    @Override
    @GHWriteTransaction
    public UIBlueprint createBlueprint(AuthCtx authCtx, Blueprint blueprint, String newIdentifier) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
        // Both permission checks run before any argument is read, so an unauthorised caller gets a
        // security error even for invalid input.
        permissionsService.checkIsGovernArchitect(authCtx);
        checkPermissionsService.checkGovernBlueprintDesignerAllowedInCreation("create blueprint");

        // The stored blueprint returned by the creation step is mapped directly, without reading
        // it again.
        return mapToUIBlueprint(authCtx, performBlueprintCreation(blueprint, newIdentifier));
    }

    @Override
    @GHWriteTransaction
    public UIBlueprint importBlueprintWithVersions(AuthCtx authCtx, BlueprintExport blueprintExport, UsersContainersValidationConfig.ValidationBehavior rolesImportValidationBehavior, BlueprintVersionExport.MigrationPathImportBehavior migrationPathImportBehavior) throws DKUSecurityException, IOException, LimitsStatusComputer.LicenseLimitException {
        // The export is checked in order: permissions, then the presence of the blueprint, then
        // its id, then that the id has the custom source.
        permissionsService.checkIsGovernArchitect(authCtx);
        checkPermissionsService.checkGovernBlueprintDesignerAllowedInCreation("import blueprint");

        if (blueprintExport.blueprint == null) {
            throw new ValidationException("blueprint required");
        }

        if (StringUtils.isBlank(blueprintExport.blueprint.id)) {
            throw new ValidationException("blueprint.id required");
        }

        // Only ids whose source is CUSTOM may be imported; any other source is rejected before
        // anything is written.
        if (IdentifiersUtils.getSourceFromBlueprintId(blueprintExport.blueprint.id) != IdentifiersUtils.ItemSource.CUSTOM) {
            throw new ValidationException("Cannot import a non-custom blueprint");
        }

        // The identifier part is taken out now because the id is cleared on the next line and
        // rebuilt from this identifier during creation.
        String newBlueprintIdentifier = IdentifiersUtils.getIdentifierFromBlueprintId(blueprintExport.blueprint.id);

        // Clearing the id is required because performBlueprintCreation throws when blueprint.id is
        // already set.
        blueprintExport.blueprint.id = null;
        // The sort must happen before the loop: each version's origin is looked up with errors not
        // ignored, so an origin must already have been created or the import fails with
        // NotFoundException.
        List<BlueprintVersionExport> orderedBlueprintVersionExports = BlueprintVersionsDependencySortHelper.sortBlueprintVersionsWithOriginVersion(blueprintExport.blueprintVersionsWithOriginVersionId);

        // performBlueprintCreation assigns the rebuilt id to blueprintExport.blueprint itself, so
        // later uses of blueprintExport.blueprint.id see the new id.
        EnrichedBlueprint createdBlueprint = performBlueprintCreation(blueprintExport.blueprint, newBlueprintIdentifier);
        for (BlueprintVersionExport blueprintVersionWithOriginVersionId : orderedBlueprintVersionExports) {
            // Each version must name the rebuilt blueprint id. Since that id is built from the
            // identifier taken from the export's own id, a version pointing at any other blueprint
            // is rejected.
            ValidatorUtils.validateThat(Objects.equals(blueprintVersionWithOriginVersionId.blueprintVersion.id.blueprintId, createdBlueprint.blueprint.id), "The blueprint id specified in the blueprint versions must match the outer blueprint id");
            // Passing false means a missing origin throws instead of silently dropping the origin
            // link.
            String originVersionId = prepareOriginVersionForBlueprintVersionImport(blueprintVersionWithOriginVersionId.blueprintVersion, blueprintVersionWithOriginVersionId.originVersionId, false);
            performBlueprintVersionCreation(blueprintVersionWithOriginVersionId.blueprintVersion, originVersionId);
            // Sign-offs are imported after their version is created, one version at a time.
            performSignoffsConfigurationsImport(authCtx, blueprintVersionWithOriginVersionId, rolesImportValidationBehavior);
        }
        // Migration paths are imported only after every version exists, and are skipped when the
        // list is empty or the behaviour is IMPORT_WITHOUT_MIGRATIONS.
        if (CollectionUtils.isNotEmpty(blueprintExport.migrationPaths)
                && migrationPathImportBehavior != BlueprintVersionExport.MigrationPathImportBehavior.IMPORT_WITHOUT_MIGRATIONS) {
            for (BlueprintVersionMigrationPath migrationPath : blueprintExport.migrationPaths) {
                // blueprintExport.blueprint.id here is the id set by the creation step, not the id
                // found in the export.
                adminBlueprintVersionMigrationPathsService.importBlueprintVersionMigrationPath(authCtx, migrationPath, blueprintExport.blueprint.id, migrationPathImportBehavior);
            }
        }

        // The blueprint is read again so the returned view is built from the stored state after
        // versions and paths were added, not from the snapshot returned at creation.
        return mapToUIBlueprint(authCtx, blueprintsDataService.getBlueprint(createdBlueprint.blueprint.id));
    }

    /**
     * Builds a self-contained export: the raw blueprint, every version with its origin and
     * filtered users, and the migration paths related to the blueprint.
     */
    @Override
    @GHReadonlyTransaction
    public BlueprintExport exportBlueprintWithVersions(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException {
        permissionsService.checkIsGovernArchitect(authCtx);
        BlueprintExport bpAndBpvs = new BlueprintExport();
        // getBlueprint is trusted to fail on an unknown id, because the result is dereferenced at
        // once.
        bpAndBpvs.blueprint = blueprintsDataService.getBlueprint(blueprintId).blueprint;
        List<EnrichedBlueprintVersion> bpvs = blueprintsDataService.listBlueprintVersionsByBlueprint(blueprintId);
        if (CollectionUtils.isNotEmpty(bpvs)) {
            // Versions are exported with null migration paths, so paths travel only once, in the
            // top-level list.
            bpAndBpvs.blueprintVersionsWithOriginVersionId = bpvs.stream()
                    .map(enrichedBlueprintVersion -> BlueprintVersionExport.buildFromAndFilterUsers(enrichedBlueprintVersion, null))
                    .collect(Collectors.toList());
        }
        List<BlueprintVersionMigrationPath> migrationPaths = blueprintVersionMigrationPathsDataService.listBlueprintVersionMigrationPathsByRelatedBlueprint(blueprintId);
        // When there are no paths the field is left unset rather than set to an empty list, and
        // likewise for versions above.
        if (CollectionUtils.isNotEmpty(migrationPaths)) {
            bpAndBpvs.migrationPaths = migrationPaths;
        }
        return bpAndBpvs;
    }

    /**
     * Saving requires the blueprint designer check without an action label, unlike creation.
     */
    @Override
    @GHWriteTransaction
    public UIBlueprint saveBlueprint(AuthCtx authCtx, Blueprint blueprint) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
        permissionsService.checkIsGovernArchitect(authCtx);
        checkPermissionsService.checkGovernBlueprintDesignerAllowed();

        return mapToUIBlueprint(authCtx, performBlueprintSave(authCtx, blueprint));
    }

    @Override
    @GHWriteTransaction
    public void deleteBlueprint(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
        // Deletion checks only the architect permission; the custom-source and no-versions rules
        // are enforced in performBlueprintDeletion.
        permissionsService.checkIsGovernArchitect(authCtx);

        // The blueprint is removed before its image, so a failure in the image step leaves the
        // deletion in place.
        performBlueprintDeletion(blueprintId);
        // The image cleanup uses a new write transaction opened as the logged-in user and
        // committed on its own.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            adminBlueprintImageService.removeImage_NoCheck(blueprintId, null);
            t.commit("Cleanup blueprint image after deleting blueprint " + blueprintId);
        } catch (Exception e) {
            // Any exception from the cleanup is logged and swallowed, so the caller sees a
            // successful deletion even if the image remains.
            logger.warn("Unable to cleanup image after deleting blueprint " + blueprintId, e);
        }
    }

    @Override
    @GHReadonlyTransaction
    public UIBlueprint getBlueprint(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException {
        // Reads need only the architect permission; the UI mapping then computes the caller's
        // roles at blueprint level.
        permissionsService.checkIsGovernArchitect(authCtx);

        return mapToUIBlueprint(authCtx, blueprintsDataService.getBlueprint(blueprintId));
    }

    @Override
    @GHReadonlyTransaction
    public List<UIBlueprint> listBlueprints(AuthCtx authCtx) throws IOException, DKUSecurityException {
        // The mapping runs once per blueprint, so its cost grows with the number of blueprints.
        permissionsService.checkIsGovernArchitect(authCtx);

        return mapToUIBlueprints(authCtx, blueprintsDataService.listBlueprints());
    }


    /* ************************************************************************
     * Top level methods for blueprint versions
     * ***********************************************************************/

    @Override
    @GHWriteTransaction
    public UIBlueprintVersion importBlueprintVersion(AuthCtx authCtx, BlueprintVersionExport blueprintVersionExport, boolean ignoreOriginVersionErrors, UsersContainersValidationConfig.ValidationBehavior rolesImportValidationBehavior, BlueprintVersionExport.MigrationPathImportBehavior migrationPathImportBehavior) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
        // Same permission checks as blueprint import, with its own action label.
        permissionsService.checkIsGovernArchitect(authCtx);
        checkPermissionsService.checkGovernBlueprintDesignerAllowedInCreation("import blueprint version");

        // These checks run in order and stop at the first failure. With a null export, the first
        // check fails before any field is dereferenced.
        ValidatorUtils.validateThat(blueprintVersionExport != null, "blueprintVersionWithOriginVersion is required");
        ValidatorUtils.validateThat(blueprintVersionExport.blueprintVersion != null, "blueprintVersion is required");
        ValidatorUtils.validateThat(blueprintVersionExport.blueprintVersion.id != null, "blueprintVersion.id is required");
        ValidatorUtils.validateThat(StringUtils.isNotBlank(blueprintVersionExport.blueprintVersion.id.blueprintId), "blueprintVersion.id.blueprintId is required");
        ValidatorUtils.validateThat(StringUtils.isNotBlank(blueprintVersionExport.blueprintVersion.id.versionId), "blueprintVersion.id.versionId is required");

        // With ignoreOriginVersionErrors true, an origin that does not exist is turned into null
        // and the version is created with no origin instead of failing.
        String originVersionId = prepareOriginVersionForBlueprintVersionImport(blueprintVersionExport.blueprintVersion, blueprintVersionExport.originVersionId, ignoreOriginVersionErrors);
        performBlueprintVersionCreation(blueprintVersionExport.blueprintVersion, originVersionId);

        // Sign-offs are imported after the version exists, and each must name this version's id.
        performSignoffsConfigurationsImport(authCtx, blueprintVersionExport, rolesImportValidationBehavior);

        // Same rule as blueprint import: paths are skipped when absent or when the behaviour is
        // IMPORT_WITHOUT_MIGRATIONS.
        if (CollectionUtils.isNotEmpty(blueprintVersionExport.migrationPaths)
                && migrationPathImportBehavior != BlueprintVersionExport.MigrationPathImportBehavior.IMPORT_WITHOUT_MIGRATIONS) {
            for (BlueprintVersionMigrationPath migrationPath : blueprintVersionExport.migrationPaths) {
                adminBlueprintVersionMigrationPathsService.importBlueprintVersionMigrationPath(authCtx, migrationPath, blueprintVersionExport.blueprintVersion.id.blueprintId, migrationPathImportBehavior);
            }
        }

        // The version is read back after sign-offs and paths are in place, so the returned view
        // includes them.
        return mapToUIBlueprintVersion(authCtx, blueprintsDataService.getBlueprintVersion(blueprintVersionExport.blueprintVersion.id));
    }

    @Override
    @GHReadonlyTransaction
    public BlueprintVersionExport exportBlueprintVersion(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException {
        permissionsService.checkIsGovernArchitect(authCtx);
        EnrichedBlueprintVersion bpv = blueprintsDataService.getBlueprintVersion(blueprintVersionId);
        List<BlueprintVersionMigrationPath> migrationPaths = blueprintVersionMigrationPathsDataService.listBlueprintVersionMigrationPathsByRelatedBlueprintVersion(blueprintVersionId);
        return BlueprintVersionExport.buildFromAndFilterUsers(bpv, migrationPaths);
    }

    /**
     * Creates a version either empty or as a deep copy of an origin version of the same blueprint,
     * then copies the origin's sign-off configurations.
     */
    @Override
    @GHWriteTransaction
    public UIBlueprintVersion createBlueprintVersion(AuthCtx authCtx, String blueprintId, String newIdentifier, @Nullable String name, @Nullable String originVersionId, @Nullable BlueprintVersion.IconSettings iconSettings) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
        permissionsService.checkIsGovernArchitect(authCtx);
        checkPermissionsService.checkGovernBlueprintDesignerAllowedInCreation("create blueprint version");

        // The origin is looked up within blueprintId only, so a version can only be derived from a
        // sibling version.
        BlueprintVersion blueprintVersion = prepareBlueprintVersionForCreation(blueprintId, newIdentifier, name, originVersionId, iconSettings);
        performBlueprintVersionCreation(blueprintVersion, originVersionId);

        // This runs after creation because the copied sign-offs are re-pointed at the new version
        // id.
        performSignoffsConfigurationsCopyFromOrigin(originVersionId, blueprintVersion);

        return mapToUIBlueprintVersion(authCtx, blueprintsDataService.getBlueprintVersion(blueprintVersion.id));
    }

    /**
     * dangerZoneAccepted is passed unchanged down to the data service save.
     */
    @Override
    @GHWriteTransaction
    public UIBlueprintVersion saveBlueprintVersion(AuthCtx authCtx, BlueprintVersion blueprintVersion, boolean dangerZoneAccepted) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
        permissionsService.checkIsGovernArchitect(authCtx);
        checkPermissionsService.checkGovernBlueprintDesignerAllowed();

        EnrichedBlueprintVersion enrichedBlueprintVersion = performBlueprintVersionSave(authCtx, blueprintVersion, dangerZoneAccepted);
        return mapToUIBlueprintVersion(authCtx, enrichedBlueprintVersion);
    }

    @Override
    @GHWriteTransaction
    public UIBlueprintVersion updateBlueprintVersionStatus(AuthCtx authCtx, BlueprintVersionId blueprintVersionId, BlueprintVersionStatus blueprintVersionStatus) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
        permissionsService.checkIsGovernArchitect(authCtx);
        checkPermissionsService.checkGovernBlueprintDesignerAllowed();

        EnrichedBlueprintVersion enrichedBlueprintVersion = performBlueprintVersionStatusUpdate(blueprintVersionId, blueprintVersionStatus);
        return mapToUIBlueprintVersion(authCtx, enrichedBlueprintVersion);
    }

    @Override
    @GHWriteTransaction
    public void deleteBlueprintVersion(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
        // As with blueprints, the version row is deleted before its image is cleaned up, each in
        // its own step.
        permissionsService.checkIsGovernArchitect(authCtx);

        performBlueprintVersionDeletion(blueprintVersionId);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // The image is addressed by both the blueprint id and the version id, unlike the
            // blueprint-level cleanup, which passes null as the version.
            adminBlueprintImageService.removeImage_NoCheck(blueprintVersionId.blueprintId, blueprintVersionId.versionId);
            t.commit("Cleanup blueprint version image after deleting blueprint version " + blueprintVersionId);
        } catch (Exception e) {
            // Cleanup failures are only logged and do not undo the version deletion.
            logger.warn("Unable to cleanup image after deleting blueprint version " + blueprintVersionId, e);
        }
    }

    @Override
    @GHWriteTransaction
    public UIBlueprintVersion getBlueprintVersion(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException {
        permissionsService.checkIsGovernArchitect(authCtx);

        // getBlueprintVersion is trusted to fail on an unknown id, because its result is mapped
        // without a null check.
        EnrichedBlueprintVersion enrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(blueprintVersionId);
        return mapToUIBlueprintVersion(authCtx, enrichedBlueprintVersion);
    }

    @Override
    @GHReadonlyTransaction
    public List<UIBlueprintVersion> listBlueprintVersions(AuthCtx authCtx) throws IOException, DKUSecurityException {
        permissionsService.checkIsGovernArchitect(authCtx);

        // Lists every version of every blueprint, each mapped with permissions computed at version
        // level.
        return mapToUIBlueprintVersions(authCtx, blueprintsDataService.listBlueprintVersions());
    }

    @Override
    @GHReadonlyTransaction
    public List<UIBlueprintVersion> listBlueprintVersionsByBlueprint(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException {
        permissionsService.checkIsGovernArchitect(authCtx);

        // An empty result maps to an empty list, since the mapper just loops.
        return mapToUIBlueprintVersions(authCtx, blueprintsDataService.listBlueprintVersionsByBlueprint(blueprintId));
    }

    @Override
    @GHReadonlyTransaction
    public long countBlueprintVersionExistingArtifacts(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException {
        permissionsService.checkIsGovernArchitect(authCtx);
        return artifactsDataService.searchArtifactsCount(ArtifactSearchSourceConfig.AllArtifactSearchSource.build(), Collections.singletonList(ArtifactFilter.BlueprintVersionsArtifactFilter.build(blueprintVersionId)));
    }

    @Override
    @GHReadonlyTransaction
    public Map<BlueprintVersionId, Long> countExistingArtifactsByBlueprintVersion(AuthCtx authCtx, List<BlueprintVersionId> blueprintVersionIds) throws IOException, DKUSecurityException {
        permissionsService.checkIsGovernArchitect(authCtx);
        // A null or empty id list returns an immutable empty map without querying the artifact
        // store.
        if (CollectionUtils.isEmpty(blueprintVersionIds)) {
            return Collections.emptyMap();
        }

        // All ids go into one filter, so a single query returns the counts keyed by version id.
        return artifactsDataService.countExistingArtifactsByBlueprintVersion(ArtifactSearchSourceConfig.AllArtifactSearchSource.build(), Collections.singletonList(ArtifactFilter.BlueprintVersionsArtifactFilter.build(blueprintVersionIds)));
    }

    /* ************************************************************************
     * Internal methods for blueprints
     * ***********************************************************************/

    private EnrichedBlueprint performBlueprintCreation(Blueprint blueprint, String newIdentifier) throws IOException {
        // A preset id is refused so that callers cannot choose the stored key; the id always comes
        // from newIdentifier.
        if (blueprint.id != null) {
            throw new ValidationException("blueprint.id `" + blueprint.id + "` cannot be set in creation");
        }
        // The argument object is modified here, and callers such as the import rely on this to
        // read the new id afterwards.
        blueprint.id = IdentifiersUtils.buildBlueprintIdForCustom(newIdentifier);
        // Duplicate identifiers are rejected, for example creating the same identifier twice fails
        // on the second call.
        if (blueprintDAO.exists(blueprint.id)) {
            throw new ValidationException("Blueprint ID already exists: " + blueprint.id);
        }

        // creation set to true tells the data service that this is a new blueprint.
        return storeBlueprint(blueprint, true);
    }

    /**
     * Saves an existing custom blueprint and removes its stored image when the save switches it
     * from image to icon mode.
     */
    private EnrichedBlueprint performBlueprintSave(AuthCtx authCtx, Blueprint blueprint) throws IOException {
        if (StringUtils.isBlank(blueprint.id)) {
            throw new ValidationException("blueprint.id is required");
        }
        // Non-custom blueprints may only be edited when the DSS_DEV environment variable equals
        // the exact string "1"; any other value, or no value, blocks the save.
        if (IdentifiersUtils.getSourceFromBlueprintId(blueprint.id) != IdentifiersUtils.ItemSource.CUSTOM && !"1".equals(System.getenv("DSS_DEV"))) {
            throw new ValidationException("Cannot edit a non-custom blueprint with id: " + blueprint.id);
        }
        // Existence is checked only after the id rules, so an unknown non-custom id reports the
        // source error, not NotFound.
        if (!blueprintDAO.exists(blueprint.id)) {
            throw new NotFoundException("Cannot find blueprint: " + blueprint.id);
        }

        // Get previous value to be able to know if the iconMode has switched (images has to be cleaned up in that case)
        EnrichedBlueprint previousBlueprint = blueprintsDataService.getBlueprint(blueprint.id);

        // The previous state must be read before this store, otherwise the comparison in the
        // cleanup would see the new icon mode twice.
        EnrichedBlueprint savedBlueprint = storeBlueprint(blueprint, false);
        // Cleanup runs after the store, and its failures never reach the caller.
        cleanupBlueprintImageIfNeeded(authCtx, previousBlueprint.blueprint, blueprint);

        return savedBlueprint;
    }

    private void performBlueprintDeletion(String blueprintId) throws IOException {
        // The same DSS_DEV exception as for saving applies to deleting non-custom blueprints.
        if (StringUtils.isBlank(blueprintId)) {
            throw new ValidationException("blueprint.id is required");
        }
        if (IdentifiersUtils.getSourceFromBlueprintId(blueprintId) != IdentifiersUtils.ItemSource.CUSTOM && !"1".equals(System.getenv("DSS_DEV"))) {
            throw new ValidationException("Cannot delete a non-custom blueprint with id: " + blueprintId);
        }
        // A blueprint with any versions left cannot be deleted; its versions must be deleted
        // first.
        if (CollectionUtils.isNotEmpty(blueprintsDataService.listBlueprintVersionsByBlueprint(blueprintId))) {
            throw new ValidationException("Cannot delete a blueprint with id: " + blueprintId + " that still has versions");
        }

        blueprintsDataService.deleteBlueprint(blueprintId);
    }

    /**
     * Every blueprint write goes through validation first, so the data service only receives
     * blueprints that passed it.
     */
    private EnrichedBlueprint storeBlueprint(Blueprint blueprint, boolean creation) throws IOException {
        blueprintValidationService.validateBlueprint(blueprint);

        return blueprintsDataService.storeBlueprint(blueprint, creation);
    }


    /* ************************************************************************
     * Internal methods for blueprint versions
     * ***********************************************************************/

    private String prepareOriginVersionForBlueprintVersionImport(BlueprintVersion blueprintVersion, String originVersionId, boolean ignoreOriginVersionErrors) throws IOException {
        // Blank origins are returned unchanged, so the version is created without an origin check.
        if (StringUtils.isNotBlank(originVersionId)) {
            // The origin is looked up under the importing version's own blueprint id.
            BlueprintVersionId originBlueprintVersionId = BlueprintVersionId.build(blueprintVersion.id.blueprintId, originVersionId);
            if (!blueprintVersionDAO.exists(originBlueprintVersionId)) {
                // Example: origin "v1" missing with the flag set gives null, so creation gets no
                // origin; with the flag unset it throws NotFoundException.
                if (ignoreOriginVersionErrors) {
                    return null;
                } else {
                    throw new NotFoundException("Origin blueprint version not found: " + originVersionId);
                }
            }
        }
        return originVersionId;
    }

    private BlueprintVersion prepareBlueprintVersionForCreation(String blueprintId, String newIdentifier, @Nullable String name, @Nullable String originVersionId, @Nullable BlueprintVersion.IconSettings iconSettings) throws IOException {
        // The new version id is always built as a custom id from newIdentifier, whatever the
        // origin.
        BlueprintVersionId blueprintVersionId = BlueprintVersionId.build(blueprintId, IdentifiersUtils.buildBlueprintVersionIdForCustom(newIdentifier));

        BlueprintVersion blueprintVersion;
        // Unlike the import path, only null counts as "no origin" here; a blank string is looked
        // up and fails as not found.
        if (originVersionId != null) {
            BlueprintVersionId originBlueprintVersionId = BlueprintVersionId.build(blueprintId, originVersionId);
            EnrichedBlueprintVersion enrichedBlueprintVersionOrigin = blueprintVersionDAO.getOrNull(originBlueprintVersionId);
            if (enrichedBlueprintVersionOrigin == null) {
                throw new NotFoundException("Origin blueprint version not found: " + originVersionId);
            }
            // A deep copy keeps the origin's loaded object unchanged while its id, name and icon
            // settings are overwritten below.
            blueprintVersion = JSON.deepCopy(enrichedBlueprintVersionOrigin.blueprintVersion);
        } else {
            blueprintVersion = new BlueprintVersion();
        }

        blueprintVersion.id = blueprintVersionId;
        // The name is set even when null, so a version copied from an origin does not keep the
        // origin's name.
        blueprintVersion.name = name;
        blueprintVersion.updateIconSettings(iconSettings);

        return blueprintVersion;
    }

    private void performBlueprintVersionCreation(BlueprintVersion blueprintVersion, @Nullable String originVersionId) throws IOException {
        BlueprintVersionId blueprintVersionId = blueprintVersion.id;
        // Versions of blueprints under a system artifacts lock can never be created, whichever
        // path calls this.
        if (SystemProvidedConstants.isArtifactsSystemLockEnabledForBlueprint(blueprintVersionId.blueprintId)) {
            throw new ValidationException("Cannot create a locked system blueprint");
        }
        // Only custom version ids are accepted, which also blocks imports of non-custom versions.
        if (IdentifiersUtils.getSourceFromBlueprintVersionId(blueprintVersionId.versionId) != IdentifiersUtils.ItemSource.CUSTOM) {
            throw new ValidationException("Cannot create a non-custom blueprint version");
        }
        // The parent blueprint must already exist, which is why imports create the blueprint
        // before its versions.
        if (!blueprintDAO.exists(blueprintVersionId.blueprintId)) {
            throw new NotFoundException("Blueprint not found: " + blueprintVersionId.blueprintId);
        }
        // An id found in either the version store or the trace store is treated as taken.
        if (blueprintVersionDAO.exists(blueprintVersionId) || blueprintVersionTraceDAO.exists(blueprintVersionId)) {
            throw new ValidationException("Blueprint version ID already exists: " + blueprintVersionId);
        }

        // Validation runs after all identity checks, so a structural error is reported only for an
        // otherwise acceptable id.
        blueprintVersionValidationService.validateBlueprintVersion(blueprintVersion);

        // The origin id is passed separately so the data service can record where the version came
        // from.
        blueprintsDataService.createBlueprintVersion(blueprintVersion, originVersionId);
    }

    private EnrichedBlueprintVersion performBlueprintVersionSave(AuthCtx authCtx, BlueprintVersion blueprintVersion, boolean dangerZoneAccepted) throws IOException {
        if (blueprintVersion.id == null) {
            throw new ValidationException("blueprintVersion.id is required");
        }
        // Editability is decided by BlueprintVersionsUtils from the id alone, before any store is
        // read.
        if (BlueprintVersionsUtils.blueprintVersionIsNotEditable(blueprintVersion.id)) {
            throw new ValidationException("Cannot edit a non-custom blueprint version with id: " + blueprintVersion.id);
        }
        // The version must be present in both stores; missing from either gives NotFoundException.
        if (!blueprintVersionDAO.exists(blueprintVersion.id) || !blueprintVersionTraceDAO.exists(blueprintVersion.id)) {
            throw new NotFoundException("Blueprint version not found: " + blueprintVersion.id);
        }

        // Validation happens before the previous state is read, so an invalid save reads nothing
        // further.
        blueprintVersionValidationService.validateBlueprintVersion(blueprintVersion);

        // Get previous value to be able to know if the iconMode has switched (images has to be cleaned up in that case)
        EnrichedBlueprintVersion previousBlueprintVersion = blueprintsDataService.getBlueprintVersion(blueprintVersion.id);

        // The previous value read above is kept only for the icon-mode comparison after this save.
        EnrichedBlueprintVersion savedBlueprintVersion = blueprintsDataService.saveBlueprintVersion(blueprintVersion, dangerZoneAccepted);
        cleanupBlueprintVersionImageIfNeeded(authCtx, previousBlueprintVersion.blueprintVersion, blueprintVersion);

        return savedBlueprintVersion;
    }

    private EnrichedBlueprintVersion performBlueprintVersionStatusUpdate(BlueprintVersionId blueprintVersionId, BlueprintVersionStatus blueprintVersionStatus) throws IOException {
        // These checks run in order and stop at the first failure, naming the missing part of the
        // id.
        if (blueprintVersionId == null) {
            throw new ValidationException("blueprintVersion.id is required");
        }
        if (StringUtils.isBlank(blueprintVersionId.blueprintId)) {
            throw new ValidationException("blueprintVersion.id.blueprintId is required");
        }
        if (StringUtils.isBlank(blueprintVersionId.versionId)) {
            throw new ValidationException("blueprintVersion.id.versionId is required");
        }
        if (blueprintVersionStatus == null) {
            throw new ValidationException("blueprintVersionStatus is required for blueprint version with id: " + blueprintVersionId);
        }
        // DRAFT is refused as a target status, so a version cannot be set back to draft this way.
        if (blueprintVersionStatus == BlueprintVersionStatus.DRAFT) {
            throw new ValidationException("Cannot set back a blueprint version in draft mode with id: " + blueprintVersionId);
        }
        // Existence is checked last, after all argument rules, and requires the id in both stores.
        if (!blueprintVersionDAO.exists(blueprintVersionId) || !blueprintVersionTraceDAO.exists(blueprintVersionId)) {
            throw new NotFoundException("Blueprint version not found: " + blueprintVersionId);
        }

        return blueprintsDataService.updateBlueprintVersionStatus(blueprintVersionId, blueprintVersionStatus);
    }

    private void performBlueprintVersionDeletion(BlueprintVersionId blueprintVersionId) throws IOException {
        if (blueprintVersionId == null) {
            throw new ValidationException("blueprintVersion.id is required");
        }
        if (StringUtils.isBlank(blueprintVersionId.blueprintId)) {
            throw new ValidationException("blueprintVersion.id.blueprintId is required");
        }
        if (StringUtils.isBlank(blueprintVersionId.versionId)) {
            throw new ValidationException("blueprintVersion.id.versionId is required");
        }
        // Versions that are not editable cannot be deleted either, by the same id-based rule used
        // for saving.
        if (BlueprintVersionsUtils.blueprintVersionIsNotEditable(blueprintVersionId)) {
            throw new ValidationException("Cannot delete a non-custom blueprint version with id: " + blueprintVersionId);
        }
        if (!blueprintVersionDAO.exists(blueprintVersionId) || !blueprintVersionTraceDAO.exists(blueprintVersionId)) {
            throw new NotFoundException("Blueprint version not found: " + blueprintVersionId);
        }
        // Any migration path related to this version blocks its deletion; the paths must be
        // removed first.
        if (!blueprintVersionMigrationPathsDataService.listBlueprintVersionMigrationPathsByRelatedBlueprintVersion(blueprintVersionId).isEmpty()) {
            throw new ValidationException("This blueprint version has existing migration paths related to it: " + blueprintVersionId);
        }

        blueprintsDataService.deleteBlueprintVersion(blueprintVersionId);
    }

    /* ************************************************************************
     * Common methods
     * ***********************************************************************/

    private UIBlueprint mapToUIBlueprint(AuthCtx authCtx, EnrichedBlueprint enrichedBlueprint) throws IOException {
        // Permissions are computed for this caller and this blueprint, so two callers can get
        // different UI models for the same blueprint.
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtBlueprintLevel(authCtx, enrichedBlueprint);

        return adminUIModelsMapperService.mapEnrichedBlueprintToUIBlueprint(assignedRolesAndPermissionsCtx, enrichedBlueprint);
    }

    /**
     * Maps in input order, one permissions computation per element; an empty input gives an empty
     * list.
     */
    private List<UIBlueprint> mapToUIBlueprints(AuthCtx authCtx, List<EnrichedBlueprint> enrichedBlueprints) throws IOException {
        List<UIBlueprint> uiBlueprints = new ArrayList<>();
        for (EnrichedBlueprint enrichedBlueprint : enrichedBlueprints) {
            uiBlueprints.add(mapToUIBlueprint(authCtx, enrichedBlueprint));
        }
        return uiBlueprints;
    }

    private UIBlueprintVersion mapToUIBlueprintVersion(AuthCtx authCtx, EnrichedBlueprintVersion enrichedBlueprintVersion) throws IOException {
        // Version-level permissions can differ from blueprint-level ones, so versions use their
        // own computation.
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(authCtx, enrichedBlueprintVersion);

        return adminUIModelsMapperService.mapEnrichedBlueprintVersionToUIBlueprintVersion(assignedRolesAndPermissionsCtx, enrichedBlueprintVersion);
    }

    /**
     * Maps in input order, one permissions computation per version.
     */
    private List<UIBlueprintVersion> mapToUIBlueprintVersions(AuthCtx authCtx, List<EnrichedBlueprintVersion> enrichedBlueprintVersions) throws IOException {
        List<UIBlueprintVersion> uiBlueprintVersions = new ArrayList<>();
        for (EnrichedBlueprintVersion enrichedBlueprintVersion : enrichedBlueprintVersions) {
            uiBlueprintVersions.add(mapToUIBlueprintVersion(authCtx, enrichedBlueprintVersion));
        }
        return uiBlueprintVersions;
    }

    /**
     * A null origin means nothing to copy; createBlueprintVersion has already checked that any
     * non-null origin exists.
     */
    private void performSignoffsConfigurationsCopyFromOrigin(String originVersionId, BlueprintVersion blueprintVersion) throws IOException {
        if (originVersionId != null) {
            BlueprintVersionId originBlueprintVersionId = BlueprintVersionId.build(blueprintVersion.id.blueprintId, originVersionId);
            EnrichedBlueprintVersion originBlueprintVersion = blueprintsDataService.getBlueprintVersion(originBlueprintVersionId);
            // The origin's configurations are re-pointed to the new version id in place and stored
            // with the true flag, so the new version gets copies under its own id.
            if (CollectionUtils.isNotEmpty(originBlueprintVersion.signoffsConfigurations)) {
                originBlueprintVersion.signoffsConfigurations.forEach(signoffConfiguration -> signoffConfiguration.id.blueprintVersionId = blueprintVersion.id);
                signoffsDataService.storeSignoffsConfigurations(originBlueprintVersion.signoffsConfigurations, true);
            }
        }
    }

    private void performSignoffsConfigurationsImport(AuthCtx authCtx, BlueprintVersionExport blueprintVersionWithOriginVersionId, UsersContainersValidationConfig.ValidationBehavior rolesImportValidationBehavior) throws LimitsStatusComputer.LicenseLimitException, DKUSecurityException, IOException {
        // No configurations means no work; otherwise each one is validated and imported in order,
        // and the first invalid one stops the import.
        if (CollectionUtils.isNotEmpty(blueprintVersionWithOriginVersionId.signoffsConfigurations)) {
            for (SignoffConfiguration signoffConfiguration : blueprintVersionWithOriginVersionId.signoffsConfigurations) {
                ValidatorUtils.validateThat(signoffConfiguration.id != null, "signoffConfiguration.id is mandatory");
                // A configuration whose version id differs from the enclosing version is rejected,
                // so an export cannot plant sign-offs on another version.
                ValidatorUtils.validateThat(blueprintVersionWithOriginVersionId.blueprintVersion.id.equals(signoffConfiguration.id.blueprintVersionId), "The blueprint version id specified in the sign-off configuration must match the outer blueprint version id");
                adminBlueprintVersionSignoffConfigurationsService.importSignoffConfiguration(authCtx, signoffConfiguration, rolesImportValidationBehavior);
            }
        }
    }

    private void cleanupBlueprintImageIfNeeded(AuthCtx authCtx, Blueprint previousBlueprint, Blueprint currentBlueprint) {
        // Only the IMAGE to ICON transition triggers cleanup; every other combination, including
        // ICON to IMAGE, leaves any stored image alone.
        if (previousBlueprint.iconMode == Blueprint.IconMode.IMAGE && currentBlueprint.iconMode == Blueprint.IconMode.ICON) {
            // The cleanup runs in its own transaction so a storage error there cannot fail the
            // save that already happened.
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                adminBlueprintImageService.removeImage_NoCheck(currentBlueprint.id, null);
                t.commit("Cleanup blueprint image after switching from image to icon for blueprint " + currentBlueprint.id);
            } catch (Exception e) {
                // Failures are logged with the blueprint id and otherwise ignored.
                logger.warn("Unable to cleanup image after switching from image to icon for blueprint " + currentBlueprint.id, e);
            }
        }
    }

    private void cleanupBlueprintVersionImageIfNeeded(AuthCtx authCtx, BlueprintVersion previousBlueprintVersion, BlueprintVersion currentBlueprintVersion) {
        // Same rule as for blueprints: the version's image is removed only when moving from IMAGE
        // to ICON.
        if (previousBlueprintVersion.iconMode == BlueprintVersion.IconMode.IMAGE && currentBlueprintVersion.iconMode == BlueprintVersion.IconMode.ICON) {
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                // The image is addressed by both parts of the version id.
                adminBlueprintImageService.removeImage_NoCheck(currentBlueprintVersion.id.blueprintId, currentBlueprintVersion.id.versionId);
                t.commit("Cleanup blueprint version image after switching from image to icon for blueprint version " + currentBlueprintVersion.id);
            } catch (Exception e) {
                // The exception is logged and swallowed, so the save result is still returned.
                logger.warn("Unable to cleanup image after switching from image to icon for blueprint version " + currentBlueprintVersion.id, e);
            }
        }
    }

    /* ************************************************************************
     * Statics
     * ***********************************************************************/

    private static final DKULogger logger = DKULogger.getLogger("gh.services.admin-blueprint-service");

}
