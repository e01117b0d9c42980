/*
 * Creates the Govern schema in a new database. After the non-web Spring context is built,
 * checkNoneVersion runs first. DBCommandSupport then migrates the schema up to the kit's version
 * as one CLI action, so migration starts only once that check has passed.
 */
package com.daltetra.gh.cli;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.GHSpring;
import com.daltetra.gh.core.services.admin.IMigrationService;

import org.apache.commons.cli.Options;

public class InitDBCommand extends CLICommand {
    private static final DKULogger logger = DKULogger.getLogger("dku.cli.govern-init-db");

    public static final String COMMAND_NAME = "init-db";

    public String usageString() {
        return COMMAND_NAME;
    }

    public String description() {
        return "Create the Govern schema in an empty database";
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
        SpringUtils.getBean(IMigrationService.class).checkNoneVersion();
        Long version = DBCommandSupport.migrateToKitVersion();
        // The logged number is the version returned by migrateToVersion.
        logger.info("Database initialized at schema version " + version);
        return 0;
    }
}
