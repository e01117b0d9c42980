/*
 * Writes the Govern tables into a folder through IDBDumpDAO, optionally with the history tables.
 * The arguments are checked first, then the non-web Spring context is built, then the schema
 * version is checked. Only after that are the folder and the dump handled, so a mismatched
 * database stops the command before anything is written.
 */
package com.daltetra.gh.cli;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.GHSpring;
import com.daltetra.gh.core.services.admin.IMigrationService;
import com.daltetra.gh.core.storage.admin.IDBDumpDAO;

import java.io.File;

import org.apache.commons.cli.Options;

public class DumpDBCommand extends CLICommand {
    private static final DKULogger logger = DKULogger.getLogger("dku.cli.govern-dump-db");

    public static final String COMMAND_NAME = "__dump-db";

    public String usageString() {
        return COMMAND_NAME + " [--with-history] FOLDER";
    }

    public String description() {
        return "Dump every Govern table into FOLDER, one file per table";
    }

    public Options opts() {
        Options options = new Options();
        DKU.addGlobalOptions(options);
        options.addOption(null, "with-history", false, "Also dump the history tables");
        return options;
    }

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
        SpringUtils.getBean(IMigrationService.class).checkCurrentSchemaVersion();
        // An existing folder is used as it is. If mkdirs returns false, the folder could not be
        // created.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IllegalArgumentException("Cannot create folder " + folder);
        }
        SpringUtils.getBean(IDBDumpDAO.class).dumpDB(folder, cmdLine.hasOption("with-history"));
        logger.info("Database dumped into " + folder);
        return 0;
    }
}
