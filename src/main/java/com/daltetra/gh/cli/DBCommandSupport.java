package com.daltetra.gh.cli;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.gh.core.context.GovernActionContext;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.services.admin.IMigrationService;

import org.springframework.transaction.PlatformTransactionManager;

/**
 * What the database commands share; to be called once GHSpring.doCLISetupWithDB has run.
 */
class DBCommandSupport {
    static long kitSchemaVersion() {
        // conf_version must be a decimal integer, otherwise this throws NumberFormatException.
        return Long.parseLong(DKUApp.getDSSVersion().conf_version);
    }

    /**
     * Brings the schema to the kit's version, as one CLI action.
     */
    static Long migrateToKitVersion() throws Exception {
        // The action scope is closed after the migration, even when the migration throws.
        try (GovernActionContext.Scope ignored = GovernActionContext.open(ActionType.CLI_DB_MIGRATION, null)) {
            // Returns the version that migrateToVersion reports.
            return SpringUtils.getBean(IMigrationService.class)
                    .migrateToVersion(kitSchemaVersion(), SpringUtils.getBean(PlatformTransactionManager.class));
        }
    }
}
