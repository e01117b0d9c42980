/*
 * Overwrites the Govern tables with the content of a folder written by __dump-db. Two version
 * checks run before IDBDumpDAO.reloadDB: one against the database itself and one against the
 * version DBDumpDAO.getDumpVersion reads from the folder. The two flags are passed straight to
 * reloadDB.
 */
package com.daltetra.gh.cli;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.GHSpring;
import com.daltetra.gh.core.services.admin.IMigrationService;
import com.daltetra.gh.core.storage.admin.IDBDumpDAO;
import com.daltetra.gh.core.storage.sql.admin.DBDumpDAO;

import java.io.File;

import org.apache.commons.cli.Options;

public class ReloadDBCommand extends CLICommand {
    private static final DKULogger logger = DKULogger.getLogger("dku.cli.govern-reload-db");

    public static final String COMMAND_NAME = "__reload-db";

    public String usageString() {
        return COMMAND_NAME + " [--exclude-history] [--no-diag-db] FOLDER";
    }

    public String description() {
        return "Replace the content of every Govern table with a dump made by __dump-db";
    }

    public Options opts() {
        Options options = new Options();
        DKU.addGlobalOptions(options);
        options.addOption(null, "exclude-history", false, "Do not load the history tables");
        options.addOption(null, "no-diag-db", false, "Do not mark the database as a diagnosis copy");
        return options;
    }

    /**
     * The dump must come from the schema version of this database.
     */
    @Override
    public int execute(String[] args) throws Exception {
        parseAndMiniSetup(args, COMMAND_NAME, true);
        // Exactly two positional entries are accepted: the command name and FOLDER. This check
        // runs before any Spring setup.
        if (cmdLine.getArgs().length != 2) {
            throw new IllegalArgumentException("Usage: dku " + usageString());
        }
        File folder = new File(cmdLine.getArgs()[1]);
        GHSpring.doCLISetupWithDB();
        IMigrationService migrationService = SpringUtils.getBean(IMigrationService.class);
        migrationService.checkCurrentSchemaVersion();
        // The version recorded in the dump goes through the same service, before reloadDB is
        // reached. If this check throws, no table is reloaded.
        migrationService.checkCurrentSchemaVersion(DBDumpDAO.getDumpVersion(folder));
        SpringUtils.getBean(IDBDumpDAO.class).reloadDB(folder, cmdLine.hasOption("exclude-history"), cmdLine.hasOption("no-diag-db"));
        logger.info("Database reloaded from " + folder);
        return 0;
    }
}
