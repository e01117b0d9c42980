/*
 * Rebuilds the Govern internal cache tables from the command line. execute parses args, runs the
 * CLI setup with a database, and then fetches its services through SpringUtils. It checks the
 * current schema version first, then recomputes all cache data, then runs executeAnalyze on the
 * migration DAO, and finally logs success and returns 0.
 */
package com.daltetra.gh.cli;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.GHSpring;
import com.daltetra.gh.core.services.admin.IMigrationService;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;
import com.daltetra.gh.core.storage.cache.IGovernCacheRecomputationService;

import org.apache.commons.cli.Options;
import org.springframework.transaction.PlatformTransactionManager;

public class RecomputeCacheDBCommand extends CLICommand {
    private static final DKULogger logger = DKULogger.getLogger("dku.cli.govern-recompute-cache-db");

	public static final String COMMAND_NAME = "__recompute-cache-db";

	public String usageString() {
		return COMMAND_NAME;
	}

	public String description() {
		return "Recompute the Govern internal cache tables";
	}

	public Options opts() {
		Options options = new Options();
		// The command accepts only the global -h and -v options.
		DKU.addGlobalOptions(options);
		return options;
	}

	@Override
	public int execute(String[] args) throws Exception {
		parseAndMiniSetup(args, COMMAND_NAME, true);
		// The database-backed setup must run before any SpringUtils.getBean call below.
		GHSpring.doCLISetupWithDB();

		IGovernCacheRecomputationService cacheRecomputationService = SpringUtils.getBean(IGovernCacheRecomputationService.class);
		IDBMigrationDAO migrationDAO = SpringUtils.getBean(IDBMigrationDAO.class);

		PlatformTransactionManager transactionManager = SpringUtils.getBean(PlatformTransactionManager.class);

        IMigrationService migrationService = SpringUtils.getBean(IMigrationService.class);

        // If the schema check throws, dispatch prints the trace and returns 1 before any cache
        // data is recomputed.
        migrationService.checkCurrentSchemaVersion();

		cacheRecomputationService.recomputeAll_OnlyCLI();

		// executeAnalyze runs only after recomputeAll_OnlyCLI has returned normally.
		migrationDAO.executeAnalyze();

		logger.info("Cache successfully recomputed");
        return 0;
    }

}
