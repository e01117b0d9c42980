/*
 * Compares the schema version stored in the Govern database with this kit's version and turns the
 * outcome into an exit code. It needs an existing DIP_HOME and the full non-web Spring context of
 * GHSpring.doCLISetupWithDB, from which it takes the migration service.
 */
package com.daltetra.gh.cli;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.gh.GHSpring;
import com.daltetra.gh.core.services.admin.IMigrationService;

import java.io.IOException;

import org.apache.commons.cli.Options;

public class CheckDBVersionCommand extends CLICommand {
    public static final String COMMAND_NAME = "__check-db-version";

    public String usageString() {
        return COMMAND_NAME;
    }

    public String description() {
        return "Check that the Govern schema matches the version of this kit";
    }

    public Options opts() {
        Options options = new Options();
        DKU.addGlobalOptions(options);
        return options;
    }

    /**
     * Exit code 1, with the reason on stderr, when the versions do not match.
     */
    @Override
    public int execute(String[] args) throws Exception {
        parseAndMiniSetup(args, COMMAND_NAME, true);
        GHSpring.doCLISetupWithDB();
        try {
            SpringUtils.getBean(IMigrationService.class).checkCurrentSchemaVersion();
        } catch (IOException e) {
            System.err.println(e.getMessage());
            return 1;
        }
        return 0;
    }
}
