/*
 * Migrates the Govern schema from whatever version the database holds to this kit's version, using
 * the non-web Spring context and DBCommandSupport.migrateToKitVersion. Unlike init-db, it makes no
 * checkNoneVersion call first. The resulting version is logged.
 */
package com.daltetra.gh.cli;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.GHSpring;

import org.apache.commons.cli.Options;

public class UpdateDBCommand extends CLICommand {
    private static final DKULogger logger = DKULogger.getLogger("dku.cli.govern-update-db");

    public static final String COMMAND_NAME = "__update-db";

    public String usageString() {
        return COMMAND_NAME;
    }

    public String description() {
        return "Migrate the Govern schema to the version of this kit";
    }

    public Options opts() {
        Options options = new Options();
        DKU.addGlobalOptions(options);
        return options;
    }

    @Override
    public int execute(String[] args) throws Exception {
        parseAndMiniSetup(args, COMMAND_NAME, true);
        GHSpring.doCLISetupWithDB();
        Long version = DBCommandSupport.migrateToKitVersion();
        logger.info("Database schema is at version " + version);
        return 0;
    }
}
