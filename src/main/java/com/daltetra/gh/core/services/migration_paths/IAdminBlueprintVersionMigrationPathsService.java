/*
 * Declares the admin entry point that imports one migration path into a blueprint, where a
 * MigrationPathImportBehavior steers the import; callers must handle a null return as well as
 * security, licence and I/O failures.
 */
package com.daltetra.gh.core.services.migration_paths;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitException;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport.MigrationPathImportBehavior;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;

import java.io.IOException;

import javax.annotation.Nullable;

public interface IAdminBlueprintVersionMigrationPathsService {
    /**
     * Returns the stored path, or null when the behaviour let it be skipped.
     */
    @Nullable
    BlueprintVersionMigrationPath importBlueprintVersionMigrationPath(AuthCtx authCtx, BlueprintVersionMigrationPath migrationPath, String blueprintId, MigrationPathImportBehavior migrationPathImportBehavior) throws IOException, DKUSecurityException, LicenseLimitException;
}
