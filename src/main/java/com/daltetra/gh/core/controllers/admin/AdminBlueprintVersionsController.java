/*
 * Exposes the admin HTTP endpoints for blueprint versions: get, list, create, save, status change,
 * delete, import, export, artifact counts and analysis. Each one hands the real work to the admin
 * blueprint services. Every handler follows the same shape: it resolves the mandatory user inside
 * a short read transaction that is closed before the service call, then calls one service method
 * with that AuthCtx. On success it emits a named event on the audit trail. On any exception it
 * emits a failure event under the same name and rethrows the exception unchanged. Import and
 * export also pass through the migration service, which unwraps and migrates incoming JSON and
 * wraps outgoing exports in an ExportedEntity envelope.
 */
package com.daltetra.gh.core.controllers.admin;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.import_export.ExportedEntity;
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;
import com.daltetra.gh.core.services.blueprints.IAdminBlueprintsAnalysisService;
import com.daltetra.gh.core.services.blueprints.IAdminBlueprintsService;
import com.daltetra.gh.core.services.import_export.IExportedEntityMigrationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.security.auth.UIAuthService;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class AdminBlueprintVersionsController extends DIPInternalControllerBase {

    /**
     * Every handler emits its own success or failure event through this service, using one event
     * name per endpoint.
     */
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private TransactionService transactionService;
    @Autowired private UIAuthService authService;
    /**
     * Used only by import, to unwrap and migrate posted JSON, and by export, to wrap the built
     * export.
     */
    @Autowired private IExportedEntityMigrationService importExportMigrationService;
    @Autowired private IAdminBlueprintsService adminBlueprintsService;
    @Autowired private IAdminBlueprintsAnalysisService adminBlueprintsAnalysisService;

    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-versions/get", method = RequestMethod.GET)
    @ResponseBody
    public UIBlueprintVersion get(HttpServletRequest req,
                                  @RequestParam BlueprintVersionId blueprintVersionId) throws Exception {
        // The outer try spans the whole handler, including the user lookup, so a failure anywhere
        // is recorded as an admin-blueprint-version-get failure before it is rethrown.
        try {
            final AuthCtx authCtx;
            // This read transaction covers only the user lookup. The service call below runs after
            // the transaction has been closed, outside it.
            try (final Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            final UIBlueprintVersion uiBlueprintVersion = adminBlueprintsService.getBlueprintVersion(authCtx, blueprintVersionId);
            // The audit fields are taken from the version the service returned, not from the
            // request parameter.
            auditTrailService.generic("admin-blueprint-version-get")
                    .with("blueprintId", uiBlueprintVersion.blueprintVersion.id.blueprintId)
                    .with("versionId", uiBlueprintVersion.blueprintVersion.id.versionId)
                    .emit();
            return uiBlueprintVersion;
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-get", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-versions/import", method = RequestMethod.POST)
    @GovernAction(ActionType.BLUEPRINT_VERSION_IMPORT)
    @ResponseBody
    public UIBlueprintVersion importVersion(HttpServletRequest req,
                                            @RequestParam String blueprintId,
                                            @RequestParam JsonObject toImport,
                                            @RequestParam(required = false) Boolean ignoreOriginVersionErrors,
                                            @RequestParam(required = false) UsersContainersValidationConfig.ValidationBehavior signoffImportRoles,
                                            @RequestParam(required = false) BlueprintVersionExport.MigrationPathImportBehavior migrationPathImportBehavior) throws Exception {
        try {
            final AuthCtx authCtx;
            try (final Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // Unwraps the posted JSON and migrates it into a BlueprintVersionExport. The check
            // below treats a null result, or a null part of its id, as nothing to compare and lets
            // it through.
            final BlueprintVersionExport blueprintVersionExport = importExportMigrationService.unwrapAndMigrateExportedEntity(toImport, BlueprintVersionExport.class);
            // Rejects only a definite mismatch, where the exported blueprintId is present and
            // differs from the requested one. For example, requesting bp-a with an export that
            // carries bp-b throws. An export whose id or blueprintId is null goes straight to the
            // service.
            if (blueprintVersionExport != null
                    && blueprintVersionExport.blueprintVersion != null
                    && blueprintVersionExport.blueprintVersion.id != null
                    && blueprintVersionExport.blueprintVersion.id.blueprintId != null
                    && ! StringUtils.equals(blueprintId, blueprintVersionExport.blueprintVersion.id.blueprintId)) {
                // Thrown inside the outer try, so a mismatch is also audited as an import failure.
                throw new ValidationException("Blueprint IDs do not match: " + blueprintId + " , " + blueprintVersionExport.blueprintVersion.id.blueprintId);
            }
            // Absent optional parameters become defaults: ignoreOriginVersionErrors becomes false
            // (a null Boolean is never TRUE), sign-off role validation becomes ALL, and the
            // migration-path behaviour fails the import on an existing migration or a missing
            // version.
            final UIBlueprintVersion uiBlueprintVersion = adminBlueprintsService.importBlueprintVersion(
                    authCtx,
                    blueprintVersionExport,
                    Boolean.TRUE.equals(ignoreOriginVersionErrors),
                    Optional.ofNullable(signoffImportRoles).orElse(UsersContainersValidationConfig.ValidationBehavior.ALL),
                    Optional.ofNullable(migrationPathImportBehavior).orElse(BlueprintVersionExport.MigrationPathImportBehavior.FAIL_IMPORT_ON_EXISTING_MIGRATION_OR_MISSING_VERSION));
            auditTrailService.generic("admin-blueprint-version-import")
                    .with("blueprintId", uiBlueprintVersion.blueprintVersion.id.blueprintId)
                    .with("versionId", uiBlueprintVersion.blueprintVersion.id.versionId)
                    .emit();
            return uiBlueprintVersion;
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-import", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-versions/export", method = RequestMethod.POST)
    @ResponseBody
    public ExportedEntity<BlueprintVersionExport> exportVersion(HttpServletRequest req,
                                                                @RequestParam BlueprintVersionId blueprintVersionId) throws Exception {
        try {
            final AuthCtx authCtx;
            try (final Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // The service builds the export, and the migration service then wraps it in the
            // ExportedEntity envelope that the import endpoint unwraps again.
            final BlueprintVersionExport bpv = adminBlueprintsService.exportBlueprintVersion(authCtx, blueprintVersionId);
            final ExportedEntity<BlueprintVersionExport> export = importExportMigrationService.wrapToExportedEntity(bpv);
            // Here the audit fields come from the requested id rather than from the returned
            // object.
            auditTrailService.generic("admin-blueprint-version-export")
                    .with("blueprintId", blueprintVersionId.blueprintId)
                    .with("versionId", blueprintVersionId.versionId)
                    .emit();
            return export;
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-export", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-versions/create", method = RequestMethod.POST)
    @GovernAction(ActionType.BLUEPRINT_VERSION_CREATE)
    @ResponseBody
    public UIBlueprintVersion create(HttpServletRequest req,
                                     @RequestParam String blueprintId,
                                     @RequestParam String newIdentifier,
                                     @RequestParam(required = false) String name,
                                     @RequestParam(required = false) String originVersionId,
                                     @RequestParam(required = false) BlueprintVersion.IconSettings iconSettings) throws Exception {
        try {
            final AuthCtx authCtx;
            try (final Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // The optional name, originVersionId and iconSettings may be null and are passed on as
            // they are.
            final UIBlueprintVersion uiBlueprintVersion = adminBlueprintsService.createBlueprintVersion(authCtx, blueprintId, newIdentifier, name, originVersionId, iconSettings);
            auditTrailService.generic("admin-blueprint-version-create")
                    .with("blueprintId", uiBlueprintVersion.blueprintVersion.id.blueprintId)
                    .with("versionId", uiBlueprintVersion.blueprintVersion.id.versionId)
                    .emit();
            return uiBlueprintVersion;
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-create", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-versions/save", method = RequestMethod.PUT)
    @GovernAction(ActionType.BLUEPRINT_VERSION_SAVE)
    @ResponseBody
    public UIBlueprintVersion save(HttpServletRequest req,
                                   @RequestParam BlueprintVersion blueprintVersion,
                                   @RequestParam(required = false) Boolean dangerZoneAccepted) throws Exception {
        try {
            final AuthCtx authCtx;
            try (final Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // A missing dangerZoneAccepted counts as false, so the service sees acceptance only
            // when the client explicitly sends true.
            final UIBlueprintVersion uiBlueprintVersion = adminBlueprintsService.saveBlueprintVersion(authCtx, blueprintVersion, Boolean.TRUE.equals(dangerZoneAccepted));
            auditTrailService.generic("admin-blueprint-version-save")
                    .with("blueprintId", uiBlueprintVersion.blueprintVersion.id.blueprintId)
                    .with("versionId", uiBlueprintVersion.blueprintVersion.id.versionId)
                    .emit();
            return uiBlueprintVersion;
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-save", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-versions/update-status", method = RequestMethod.PUT)
    @GovernAction(ActionType.BLUEPRINT_VERSION_STATUS_UPDATE)
    @ResponseBody
    public UIBlueprintVersion updateStatus(HttpServletRequest req,
                                           @RequestParam BlueprintVersionId blueprintVersionId,
                                           @RequestParam BlueprintVersionStatus blueprintVersionStatus) throws Exception {
        try {
            final AuthCtx authCtx;
            try (final Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // The status change is delegated whole to the service, and the audit ids are read from
            // the version it returns.
            final UIBlueprintVersion uiBlueprintVersion = adminBlueprintsService.updateBlueprintVersionStatus(authCtx, blueprintVersionId, blueprintVersionStatus);
            auditTrailService.generic("admin-blueprint-version-update-status")
                    .with("blueprintId", uiBlueprintVersion.blueprintVersion.id.blueprintId)
                    .with("versionId", uiBlueprintVersion.blueprintVersion.id.versionId)
                    .emit();
            return uiBlueprintVersion;
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-update-status", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-versions/list", method = RequestMethod.GET)
    @ResponseBody
    public List<UIBlueprintVersion> list(HttpServletRequest req,
                                         @RequestParam(required = false) String blueprintId) throws Exception {
        try {
            final AuthCtx authCtx;
            try (final Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // The audit object is created before the branch so that a blueprintId attribute is
            // added only when a filter was given. It is emitted only after the listing has
            // succeeded.
            final AuditTrailService.EmittableAuditObj obj = auditTrailService.generic("admin-blueprint-versions-list");
            final List<UIBlueprintVersion> uiBlueprintVersions;
            // A missing, empty or whitespace-only blueprintId lists every version visible to the
            // user. For example, "  " falls through to the else branch, and the event then carries
            // no blueprintId.
            if (StringUtils.isNotBlank(blueprintId)) {
                obj.with("blueprintId", blueprintId);
                uiBlueprintVersions = adminBlueprintsService.listBlueprintVersionsByBlueprint(authCtx, blueprintId);
            } else {
                uiBlueprintVersions = adminBlueprintsService.listBlueprintVersions(authCtx);
            }
            obj.emit();
            return uiBlueprintVersions;
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-versions-list", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-versions/delete", method = RequestMethod.DELETE)
    @GovernAction(ActionType.BLUEPRINT_VERSION_DELETE)
    @ResponseBody
    public void delete(HttpServletRequest req,
                       @RequestParam BlueprintVersionId blueprintVersionId) throws Exception {
        try {
            final AuthCtx authCtx;
            try (final Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // Deletion returns nothing, so the audit fields come from the requested id.
            adminBlueprintsService.deleteBlueprintVersion(authCtx, blueprintVersionId);
            auditTrailService.generic("admin-blueprint-version-delete")
                    .with("blueprintId", blueprintVersionId.blueprintId)
                    .with("versionId", blueprintVersionId.versionId)
                    .emit();
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-delete", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-versions/count-existing-artifacts", method = RequestMethod.GET)
    @ResponseBody
    public long countBlueprintVersionExistingArtifacts(HttpServletRequest req,
                                                       @RequestParam BlueprintVersionId blueprintVersionId) throws Exception {
        try {
            final AuthCtx authCtx;
            try (final Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // Returns a single count for one version, and the audit records the requested ids.
            final long count = adminBlueprintsService.countBlueprintVersionExistingArtifacts(authCtx, blueprintVersionId);
            auditTrailService.generic("admin-blueprint-version-count-existing-artifacts")
                    .with("blueprintId", blueprintVersionId.blueprintId)
                    .with("versionId", blueprintVersionId.versionId)
                    .emit();
            return count;
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-count-existing-artifacts", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-versions/count-existing-artifacts-by-blueprint-version", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Map<String, Long>> countExistingArtifactsByBlueprintVersion(HttpServletRequest req,
                                                                                   @RequestParam List<BlueprintVersionId> blueprintVersionIds) throws Exception {
        try {
            final AuthCtx authCtx;
            try (final Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // The service keys its counts by the composite version id, which is not a convenient
            // map key for the JSON response.
            final Map<BlueprintVersionId, Long> counts = adminBlueprintsService.countExistingArtifactsByBlueprintVersion(authCtx, blueprintVersionIds);
            final Map<String, Map<String, Long>> nestedCounts = new HashMap<>();
            // Regroups the counts by blueprint and then by version. For example, {(bp1,v1)=3,
            // (bp1,v2)=0, (bp2,v1)=5} becomes {bp1={v1=3, v2=0}, bp2={v1=5}}. Only ids present in
            // the service's result appear in the output.
            counts.forEach((blueprintVersionId, count) -> nestedCounts.computeIfAbsent(blueprintVersionId.blueprintId, ignored -> new HashMap<>()).put(blueprintVersionId.versionId, count));
            // Only the number of requested ids is audited, not the ids themselves or the size of
            // the result. A request for three ids spread over two blueprints records 3.
            auditTrailService.generic("admin-blueprint-version-count-existing-artifacts-by-blueprint-version")
                    .with("blueprintVersionIdsCount", blueprintVersionIds.size())
                    .emit();
            return nestedCounts;
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-count-existing-artifacts-by-blueprint-version", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-versions/analysis", method = RequestMethod.GET)
    @ResponseBody
    public InfoMessage.InfoMessages analysis(HttpServletRequest req,
                                             @RequestParam BlueprintVersionId blueprintVersionId) throws Exception {
        try {
            final AuthCtx authCtx;
            try (final Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // The success event is emitted before the analysis runs. If the analysis then throws,
            // the same call records both this event and a failure event.
            auditTrailService.generic("admin-blueprint-version-analysis")
                    .with("blueprintId", blueprintVersionId.blueprintId)
                    .with("versionId", blueprintVersionId.versionId)
                    .emit();
            return adminBlueprintsAnalysisService.analysis(authCtx, blueprintVersionId);
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-analysis", e).emit();
            throw e;
        }
    }

    /**
     * Analyses a version sent in the request rather than a stored one, and shares its path with
     * the GET variant, the two being told apart by HTTP method. The audit ids are read from the
     * posted object's id, so a version posted without an id makes this handler throw, and that is
     * audited as a failure.
     */
    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-versions/analysis", method = RequestMethod.POST)
    @ResponseBody
    public InfoMessage.InfoMessages analysis(HttpServletRequest req,
                                             @RequestParam BlueprintVersion blueprintVersion) throws Exception {
        try {
            final AuthCtx authCtx;
            try (final Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // As in the GET variant, this event is emitted before the analysis runs.
            auditTrailService.generic("admin-blueprint-version-analysis")
                    .with("blueprintId", blueprintVersion.id.blueprintId)
                    .with("versionId", blueprintVersion.id.versionId)
                    .emit();
            return adminBlueprintsAnalysisService.analysis(authCtx, blueprintVersion);
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-analysis", e).emit();
            throw e;
        }
    }
}
