/*
 * Reads and writes blueprints and blueprint versions through their DAOs, keeping dependent records
 * in step: permissions, role assignments, version traces, sign-off data and impacted artifacts.
 * Every write method begins by taking locks through lockBlueprint or lockBlueprintVersion. Those
 * locks cover the blueprints table and the blueprint's role assignments and permissions, and for
 * versions also the version, its trace, its sign-off configurations and related migration paths.
 * Versions that still have artifacts are guarded by checkDangerZone: saving one needs explicit
 * acceptance, and deleting one is refused. Write methods that return a result re-read it from the
 * DAO rather than echoing their input.
 */
package com.daltetra.gh.core.services.blueprints;

import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.artifacts.migrator.IArtifactMigrator;
import com.daltetra.gh.core.services.roles_and_permissions.assignments.IBlueprintRoleAssignmentsDataService;
import com.daltetra.gh.core.services.roles_and_permissions.permissions.IBlueprintPermissionsDataService;
import com.daltetra.gh.core.services.signoff.ISignoffsDataService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.blueprints.IBlueprintDAO;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionDAO;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionTraceDAO;
import com.daltetra.gh.core.storage.migration_paths.IBlueprintVersionMigrationPathDAO;
import com.daltetra.gh.core.storage.roles.assignments.IBlueprintRoleAssignmentsDAO;
import com.daltetra.gh.core.storage.roles.permissions.IBlueprintPermissionsDAO;
import com.daltetra.gh.core.storage.signoff.ISignoffsConfigurationsDAO;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BlueprintsDataService implements IBlueprintsDataService {
    @Autowired
    private IBlueprintDAO blueprintDAO;

    @Autowired
    private IBlueprintVersionDAO blueprintVersionDAO;

    @Autowired
    private IBlueprintVersionTraceDAO blueprintVersionTraceDAO;

    @Autowired
    private IBlueprintRoleAssignmentsDAO blueprintRoleAssignmentsDAO;

    @Autowired
    private IBlueprintRoleAssignmentsDataService blueprintRoleAssignmentsDataService;

    @Autowired
    private IBlueprintPermissionsDAO blueprintPermissionsDAO;

    @Autowired
    private IBlueprintPermissionsDataService blueprintPermissionsDataService;

    @Autowired
    private IArtifactsDataService artifactsDataService;

    @Autowired
    private IArtifactMigrator artifactMigrator;

    @Autowired
    ISignoffsConfigurationsDAO signoffsConfigurationsDAO;

    @Autowired
    private ISignoffsDataService signoffsDataService;

    @Autowired
    private IBlueprintVersionMigrationPathDAO blueprintVersionMigrationPathDAO;

    @Override
    @GHReadonlyTransaction
    public EnrichedBlueprint getBlueprint(String blueprintId) throws IOException {
        return blueprintDAO.getMandatory(blueprintId);
    }

    @Override
    @GHReadonlyTransaction
    public EnrichedBlueprint getBlueprintOrNull(String blueprintId) throws IOException {
        // Returns null for a missing blueprint, which AdminBlueprintImageService relies on to
        // report "Blueprint not found"; getBlueprint above uses the mandatory lookup instead.
        return blueprintDAO.getOrNull(blueprintId);
    }

    @Override
    @GHReadonlyTransaction
    public List<EnrichedBlueprint> listBlueprints() throws IOException {
        return blueprintDAO.list();
    }

    @Override
    @GHWriteTransaction
    public EnrichedBlueprint storeBlueprint(Blueprint blueprint, boolean creation) throws IOException {
        // The lock is taken before create or save, so the write happens while the blueprints table
        // and this blueprint's role assignments and permissions are held.
        lockBlueprint(blueprint.id);
        if (creation) {
            blueprintDAO.create(blueprint);
        } else {
            blueprintDAO.save(blueprint);
        }
        // Re-reading returns the enriched form as stored, not the caller's Blueprint object.
        return blueprintDAO.getMandatory(blueprint.id);
    }

    @Override
    @GHWriteTransaction
    public void deleteBlueprint(String blueprintId) throws IOException {
        lockBlueprint(blueprintId);
        // Permissions and role assignments are removed first, and only when they exist, so these
        // dependents are gone before the blueprint row itself is deleted.
        if (blueprintPermissionsDAO.exists(blueprintId)) {
            blueprintPermissionsDataService.deleteBlueprintPermissions(blueprintId);
        }
        if (blueprintRoleAssignmentsDAO.exists(blueprintId)) {
            blueprintRoleAssignmentsDataService.deleteBlueprintRoleAssignments(blueprintId);
        }
        blueprintDAO.delete(blueprintId);
    }

    @Override
    @GHReadonlyTransaction
    public EnrichedBlueprintVersion getBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException {
        return blueprintVersionDAO.getMandatory(blueprintVersionId);
    }

    @Override
    @GHReadonlyTransaction
    @Nullable
    public EnrichedBlueprintVersion getBlueprintVersionOrNull(BlueprintVersionId blueprintVersionId) throws IOException {
        return blueprintVersionDAO.getOrNull(blueprintVersionId);
    }

    @Override
    @GHReadonlyTransaction
    public List<EnrichedBlueprintVersion> listBlueprintVersions() throws IOException {
        return blueprintVersionDAO.list();
    }

    @Override
    @GHReadonlyTransaction
    public List<EnrichedBlueprintVersion> listBlueprintVersionsByBlueprint(String blueprintId) throws IOException {
        return blueprintVersionDAO.listByBlueprint(blueprintId);
    }

    @Override
    @GHWriteTransaction
    public EnrichedBlueprintVersion createBlueprintVersion(BlueprintVersion blueprintVersion, @Nullable String originVersionId) throws IOException {
        // Both the new version and, when given, its origin version are locked; a blank
        // originVersionId means the version starts with no origin.
        lockBlueprintVersion(blueprintVersion.id);
        if (StringUtils.isNotBlank(originVersionId)) {
            BlueprintVersionId originBlueprintVersionId = BlueprintVersionId.build(blueprintVersion.id.blueprintId, originVersionId);
            lockBlueprintVersion(originBlueprintVersionId);
        }

        // Every new version starts as DRAFT, with a trace keyed by the same id that records its
        // origin; the trace is created right after the version itself.
        BlueprintVersionTrace blueprintVersionTrace = new BlueprintVersionTrace();
        blueprintVersionTrace.blueprintVersionId = blueprintVersion.id;
        blueprintVersionTrace.status = BlueprintVersionStatus.DRAFT;
        blueprintVersionTrace.originVersionId = originVersionId;

        blueprintVersionDAO.create(blueprintVersion);
        blueprintVersionTraceDAO.create(blueprintVersionTrace);

        return blueprintVersionDAO.getMandatory(blueprintVersion.id);
    }

    @Override
    @GHWriteTransaction
    public EnrichedBlueprintVersion saveBlueprintVersion(BlueprintVersion blueprintVersion, boolean dangerZoneAccepted) throws IOException {
        lockBlueprintVersion(blueprintVersion.id);
        // The trace must already exist, and its origin version is locked too before anything is
        // checked or written.
        BlueprintVersionTrace blueprintVersionTrace = blueprintVersionTraceDAO.getMandatory(blueprintVersion.id);
        if (StringUtils.isNotBlank(blueprintVersionTrace.originVersionId)) {
            BlueprintVersionId originBlueprintVersionId = BlueprintVersionId.build(blueprintVersionTrace.blueprintVersionId.blueprintId, blueprintVersionTrace.originVersionId);
            lockBlueprintVersion(originBlueprintVersionId);
        }

        // With dangerZoneAccepted false, saving a version that has one or more artifacts fails
        // before anything is written.
        checkDangerZone(blueprintVersion.id, dangerZoneAccepted);

        // Step ids of the new workflow drive cleanup. Example: old steps A, B, C and new steps A,
        // C remove B's sign-off configurations and sign-offs. This happens before the version is
        // saved, and impacted artifacts are migrated only after the save.
        List<String> existingStepIds = blueprintVersion.workflowDefinition.stepDefinitions.stream()
                .map(stepDefinition -> stepDefinition.id).collect(Collectors.toList());
        signoffsDataService.deleteSignoffConfigurationsForNonExistingSteps(blueprintVersion.id, existingStepIds);
        signoffsDataService.deleteSignoffsForNonExistingSteps(blueprintVersion.id, existingStepIds);
        blueprintVersionDAO.save(blueprintVersion);
        artifactMigrator.migrateImpactedArtifacts(blueprintVersion.id);

        return blueprintVersionDAO.getMandatory(blueprintVersion.id);
    }

    @Override
    @GHWriteTransaction
    public EnrichedBlueprintVersion updateBlueprintVersionStatus(BlueprintVersionId blueprintVersionId, BlueprintVersionStatus blueprintVersionStatus) throws IOException {
        // Only the trace's status changes; the version's own content is not touched.
        lockBlueprintVersion(blueprintVersionId);
        BlueprintVersionTrace blueprintVersionTrace = blueprintVersionTraceDAO.getMandatory(blueprintVersionId);
        blueprintVersionTrace.status = blueprintVersionStatus;
        blueprintVersionTraceDAO.save(blueprintVersionTrace);

        return blueprintVersionDAO.getMandatory(blueprintVersionId);
    }

    @Override
    @GHWriteTransaction
    public void deleteBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException {
        lockBlueprintVersion(blueprintVersionId);
        // Child versions, those whose trace names this version as origin, are locked as well
        // because their traces are edited below.
        List<BlueprintVersionTrace> children = blueprintVersionTraceDAO.listByOriginVersion(blueprintVersionId);
        for (BlueprintVersionTrace blueprintVersionTrace : children) {
            lockBlueprintVersion(blueprintVersionTrace.blueprintVersionId);
        }

        // Passing false means deletion fails whenever any artifact still uses this version.
        checkDangerZone(blueprintVersionId, false);

        // Children are not deleted; their origin is set to null, so they remain as versions
        // without an origin.
        for (BlueprintVersionTrace blueprintVersionTrace : blueprintVersionTraceDAO.listByOriginVersion(blueprintVersionId)) {
            blueprintVersionTrace.originVersionId = null;
            blueprintVersionTraceDAO.save(blueprintVersionTrace);
        }
        // Sign-off configurations go first, then the trace, then the version.
        signoffsDataService.deleteSignoffConfigurationsByBlueprintVersion(blueprintVersionId);
        blueprintVersionTraceDAO.delete(blueprintVersionId);
        blueprintVersionDAO.delete(blueprintVersionId);
    }

    @Override
    @GHReadonlyTransaction
    public long countBlueprintVersionExistingArtifacts(BlueprintVersionId blueprintVersionId) throws IOException {
        // Counts artifacts from all sources filtered to this single version; checkDangerZone
        // treats any count above zero as blocking.
        return artifactsDataService.searchArtifactsCount(
                ArtifactSearchSourceConfig.AllArtifactSearchSource.build(),
                Collections.singletonList(ArtifactFilter.BlueprintVersionsArtifactFilter.build(blueprintVersionId))
        );
    }

    /**
     * Locks the whole blueprints table, then this blueprint's role assignments and permissions;
     * every write in this service passes through here, directly or via lockBlueprintVersion.
     */
    private void lockBlueprint(String blueprintId) throws IOException {
        blueprintDAO.lockBlueprintsTable();
        blueprintRoleAssignmentsDAO.lock(blueprintId);
        blueprintPermissionsDAO.lock(blueprintId);
    }

    /**
     * A version lock first takes its parent blueprint's lock, then locks the version, its trace,
     * its sign-off configurations and each migration path related to this version, one lock per
     * path.
     */
    private void lockBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException {
        lockBlueprint(blueprintVersionId.blueprintId);
        blueprintVersionDAO.lock(blueprintVersionId);
        blueprintVersionTraceDAO.lock(blueprintVersionId);
        signoffsConfigurationsDAO.lockByBlueprintVersion(blueprintVersionId);
        List<BlueprintVersionMigrationPath> relatedMigrations = blueprintVersionMigrationPathDAO.listByRelatedBlueprintVersion(blueprintVersionId);
        for (BlueprintVersionMigrationPath migration : relatedMigrations) {
            blueprintVersionMigrationPathDAO.lock(migration.id);
        }
    }

    private void checkDangerZone(BlueprintVersionId blueprintVersionId, boolean dangerZoneAccepted) throws IOException {
        if (!dangerZoneAccepted) {
            long existingArtifactsCount = countBlueprintVersionExistingArtifacts(blueprintVersionId);
            if (existingArtifactsCount > 0)
                throw new ValidationException("This blueprint version has existing artifacts attached to it: " + blueprintVersionId);
        }
    }
}
