/*
 * Imports one migration path between two blueprint versions. It checks the architect role and
 * blueprint-designer creation rights, and returns null when the behaviour says to import without
 * migrations. It then validates the path's shape and asks findImportProblem whether both ends
 * exist and the path is new. Depending on the behaviour, a problem is either skipped with null or
 * thrown. A path without an id gets a random UUID before the data service stores it.
 */
package com.daltetra.gh.core.services.migration_paths;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitException;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport.MigrationPathImportBehavior;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.services.roles_and_permissions.ICheckPermissionsService;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionDAO;
import com.daltetra.gh.core.storage.migration_paths.IBlueprintVersionMigrationPathDAO;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.security.IPermissionsService;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AdminBlueprintVersionMigrationPathsService implements IAdminBlueprintVersionMigrationPathsService {
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private ICheckPermissionsService checkPermissionsService;
    @Autowired
    private IBlueprintVersionMigrationPathsDataService blueprintVersionMigrationPathsDataService;
    @Autowired
    private IBlueprintVersionMigrationPathDAO blueprintVersionMigrationPathDAO;
    @Autowired
    private IBlueprintVersionDAO blueprintVersionDAO;

    /**
     * The path must start or end in the given blueprint. A path whose id or ends are already
     * stored, or that names a missing version, fails the import or is skipped, as the behaviour
     * says.
     */
    @Override
    @Nullable
    @GHWriteTransaction
    public BlueprintVersionMigrationPath importBlueprintVersionMigrationPath(AuthCtx authCtx, BlueprintVersionMigrationPath migrationPath, String blueprintId, MigrationPathImportBehavior migrationPathImportBehavior) throws IOException, DKUSecurityException, LicenseLimitException {
        permissionsService.checkIsGovernArchitect(authCtx);
        checkPermissionsService.checkGovernBlueprintDesignerAllowedInCreation("import migration path");

        // This comes after the permission checks, so skipping migrations still needs the rights;
        // null is returned without looking at migrationPath, which may then be null.
        if (migrationPathImportBehavior == MigrationPathImportBehavior.IMPORT_WITHOUT_MIGRATIONS) {
            return null;
        }
        ValidatorUtils.validateThat(migrationPath != null, "migrationPath is required");
        // Each end needs a non-blank blueprint id and a non-blank version id. from is checked
        // first, so its error is the one raised when both ends are bad.
        validateEnd(migrationPath.from, "from");
        validateEnd(migrationPath.to, "to");
        // Rejects a path whose two ends are equal under BlueprintVersionId.equals.
        ValidatorUtils.validateThat(!migrationPath.from.equals(migrationPath.to), "A migration path cannot go from a blueprint version to itself: " + migrationPath.from);
        // For example, a path X:v1 -> Y:v2 imported for blueprint Y passes, while the same path
        // imported for Z fails.
        ValidatorUtils.validateThat(StringUtils.equals(migrationPath.from.blueprintId, blueprintId) || StringUtils.equals(migrationPath.to.blueprintId, blueprintId),
                "The migration path " + migrationPath.from + " -> " + migrationPath.to + " is not related to blueprint " + blueprintId);

        // Shape errors above always throw; only problems found here follow the skip behaviour.
        String problem = findImportProblem(migrationPath);
        if (problem != null) {
            // Any other behaviour value turns the problem into a ValidationException.
            if (migrationPathImportBehavior == MigrationPathImportBehavior.SKIP_EXISTING_MIGRATION_OR_MISSING_VERSION) {
                return null;
            }
            throw new ValidationException(problem);
        }
        // A given id was already checked for a clash in findImportProblem; a blank one is replaced
        // here.
        if (StringUtils.isBlank(migrationPath.id)) {
            migrationPath.id = UUID.randomUUID().toString();
        }
        return blueprintVersionMigrationPathsDataService.createBlueprintVersionMigrationPath(migrationPath);
    }

    private static void validateEnd(BlueprintVersionId end, String name) {
        ValidatorUtils.validateThat(end != null && StringUtils.isNotBlank(end.blueprintId) && StringUtils.isNotBlank(end.versionId), "migrationPath." + name + " is required");
    }

    @Nullable
    private String findImportProblem(BlueprintVersionMigrationPath migrationPath) throws IOException {
        // Checks from, then to, and reports only the first end that is missing.
        for (BlueprintVersionId end : new BlueprintVersionId[]{migrationPath.from, migrationPath.to}) {
            if (!blueprintVersionDAO.exists(end)) {
                return "Blueprint version of migration path not found: " + end;
            }
        }
        // A blank id cannot clash, because a new one is generated later.
        if (StringUtils.isNotBlank(migrationPath.id) && blueprintVersionMigrationPathDAO.exists(migrationPath.id)) {
            return "Migration path already exists: " + migrationPath.id;
        }
        // A path with a different id but the same from and to still counts as a duplicate.
        boolean sameEndsExist = blueprintVersionMigrationPathDAO.listByRelatedBlueprintVersionSource(migrationPath.from).stream()
                .anyMatch(existing -> Objects.equals(existing.to, migrationPath.to));
        if (sameEndsExist) {
            return "A migration path already exists from " + migrationPath.from + " to " + migrationPath.to;
        }
        // null means that nothing prevents storing the path.
        return null;
    }
}
