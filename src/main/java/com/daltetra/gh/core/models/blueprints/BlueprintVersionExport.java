package com.daltetra.gh.core.models.blueprints;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * A blueprint version as exported and imported: its definition, the version it was created from,
 * its sign-off configurations and the migration paths related to it.
 */
public class BlueprintVersionExport {
    public BlueprintVersion blueprintVersion;
    @Nullable
    public String originVersionId;
    public List<SignoffConfiguration> signoffsConfigurations;
    @Nullable
    public List<BlueprintVersionMigrationPath> migrationPaths;

    /**
     * Users are specific to an instance, so they are removed from the exported sign-off
     * configurations; groups and roles are kept.
     */
    public static BlueprintVersionExport buildFromAndFilterUsers(EnrichedBlueprintVersion enrichedBlueprintVersion, @Nullable List<BlueprintVersionMigrationPath> migrationPaths) {
        BlueprintVersionExport export = new BlueprintVersionExport();
        export.blueprintVersion = enrichedBlueprintVersion.blueprintVersion;
        // Null both when the trace is missing and when the version was not created from another.
        export.originVersionId = enrichedBlueprintVersion.blueprintVersionTrace != null ? enrichedBlueprintVersion.blueprintVersionTrace.originVersionId : null;
        // A null source list leaves the export's list null, not empty.
        if (enrichedBlueprintVersion.signoffsConfigurations != null) {
            // withoutUsers runs on the result of JSON.deepCopy, not on the enriched version's own
            // configuration object.
            export.signoffsConfigurations = enrichedBlueprintVersion.signoffsConfigurations.stream()
                    .map(signoffConfiguration -> JSON.deepCopy(signoffConfiguration).withoutUsers())
                    .collect(Collectors.toList());
        }
        // Kept as passed, so null when the caller gives no paths.
        export.migrationPaths = migrationPaths;
        return export;
    }

    /**
     * What to do with the migration paths of an import: fail when a path already exists or names
     * a missing version, skip such paths, or import no path at all.
     */
    public enum MigrationPathImportBehavior {
        FAIL_IMPORT_ON_EXISTING_MIGRATION_OR_MISSING_VERSION,
        SKIP_EXISTING_MIGRATION_OR_MISSING_VERSION,
        /**
         * Skips every migration path, whether or not it exists or names a missing version.
         */
        IMPORT_WITHOUT_MIGRATIONS
    }
}
