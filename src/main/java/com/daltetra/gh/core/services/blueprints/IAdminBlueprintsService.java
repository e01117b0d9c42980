/*
 * Declares the administrative operations on blueprints and their versions: create, save, delete,
 * read, list, import, export, status change and artifact counts. Every operation takes an AuthCtx
 * as its first argument and declares IOException and DKUSecurityException. The operations that
 * create or change data also declare LicenseLimitException; reads, exports and counts do not.
 */
package com.daltetra.gh.core.services.blueprints;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitException;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintExport;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion.IconSettings;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport.MigrationPathImportBehavior;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus;
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig.ValidationBehavior;
import com.daltetra.gh.core.models.ui.UIBlueprint;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public interface IAdminBlueprintsService {

    /**
     * The identifier to create under is passed separately from the Blueprint model. The result
     * comes back as a UIBlueprint rather than the model type.
     */
    UIBlueprint createBlueprint(AuthCtx authCtx, Blueprint blueprint, String newIdentifier) throws IOException, DKUSecurityException, LicenseLimitException;

    /**
     * Accepts the same BlueprintExport type that exportBlueprintWithVersions returns, so an export
     * can be passed back in. The two behavior enums let the caller choose how role validation and
     * migration paths are handled during the import.
     */
    UIBlueprint importBlueprintWithVersions(AuthCtx authCtx, BlueprintExport blueprintExport,
                                            ValidationBehavior rolesImportValidationBehavior,
                                            BlueprintVersionExport.MigrationPathImportBehavior migrationPathImportBehavior) throws DKUSecurityException, IOException, LicenseLimitException;

    BlueprintExport exportBlueprintWithVersions(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException;

    /*
     * Blueprints
     */

    UIBlueprint saveBlueprint(AuthCtx authCtx, Blueprint blueprint) throws IOException, DKUSecurityException, LicenseLimitException;

    void deleteBlueprint(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException, LicenseLimitException;

    UIBlueprint getBlueprint(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException;

    List<UIBlueprint> listBlueprints(AuthCtx authCtx) throws IOException, DKUSecurityException;

    /*
     * Blueprint versions
     */

    UIBlueprintVersion importBlueprintVersion(AuthCtx authCtx, BlueprintVersionExport blueprintVersionExport, boolean ignoreOriginVersionErrors, ValidationBehavior rolesImportValidationBehavior, MigrationPathImportBehavior migrationPathImportBehavior) throws IOException, DKUSecurityException, LicenseLimitException;

    BlueprintVersionExport exportBlueprintVersion(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException;

    UIBlueprintVersion createBlueprintVersion(AuthCtx authCtx, String blueprintId, String newIdentifier, @Nullable String name, @Nullable String originVersionId, @Nullable IconSettings iconSettings) throws IOException, DKUSecurityException, LicenseLimitException;

    /**
     * The caller states dangerZoneAccepted explicitly on every save of a version.
     */
    UIBlueprintVersion saveBlueprintVersion(AuthCtx authCtx, BlueprintVersion blueprintVersion, boolean dangerZoneAccepted) throws IOException, DKUSecurityException, LicenseLimitException;

    UIBlueprintVersion updateBlueprintVersionStatus(AuthCtx authCtx, BlueprintVersionId blueprintVersionId, BlueprintVersionStatus targetStatus) throws IOException, DKUSecurityException, LicenseLimitException;

    void deleteBlueprintVersion(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException, LicenseLimitException;

    UIBlueprintVersion getBlueprintVersion(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException;
    /**
     * Unlike listBlueprintVersionsByBlueprint, this takes no blueprint filter.
     */
    List<UIBlueprintVersion> listBlueprintVersions(AuthCtx authCtx) throws IOException, DKUSecurityException;

    List<UIBlueprintVersion> listBlueprintVersionsByBlueprint(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException;

    long countBlueprintVersionExistingArtifacts(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException;

    /**
     * Batch counterpart of countBlueprintVersionExistingArtifacts that returns its counts in a map
     * keyed by BlueprintVersionId instead of a single long.
     */
    Map<BlueprintVersionId, Long> countExistingArtifactsByBlueprintVersion(AuthCtx authCtx, List<BlueprintVersionId> blueprintVersionIds) throws IOException, DKUSecurityException;
}
