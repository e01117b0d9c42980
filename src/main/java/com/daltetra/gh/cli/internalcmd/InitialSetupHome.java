/*
 * Creates the data folder and its first files from the command line. DIP_HOME need not exist yet,
 * so the argument parsing skips that check. The three subfolders are made first. Then one write
 * transaction adds default general settings and a dip.properties built from the options, each only
 * if missing, and commits both together.
 */
package com.daltetra.gh.cli.internalcmd;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.gh.cli.CLICommand;
import com.daltetra.gh.cli.DKU;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.server.services.DKUTransactionService;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.cli.Options;
import org.apache.commons.io.FileUtils;

/**
 * Lays out a new DIP_HOME: config/ with default general settings and a dip.properties, caches/ and run/. Files that
 * already exist are kept.
 */
public class InitialSetupHome extends CLICommand {
    public static final String COMMAND_NAME = "__initial-setup-home";

    public String usageString() {
        return COMMAND_NAME;
    }

    public String description() {
        return "Lay out a new DIP_HOME data folder";
    }

    public Options opts() {
        Options options = new Options();
        DKU.addGlobalOptions(options);
        options.addOption("port", true, "HTTP port of the server (default 8080)");
        options.addOption("jdbcurl", true, "JDBC URL of the PostgreSQL database (default jdbc:postgresql://localhost:5432/govern)");
        options.addOption("jdbcuser", true, "Database user (default postgres)");
        options.addOption("jdbcpassword", true, "Database password, plain or encrypted with encrypt-password (default empty)");
        return options;
    }

    @Override
    public int execute(String[] args) throws Exception {
        // The flag is false here because this command is the one that creates DIP_HOME; other
        // commands point to it when the folder is missing.
        parseAndMiniSetup(args, COMMAND_NAME, false);
        File home = DKUApp.getBaseFolderF();
        for (String folder : new String[] {"config", "caches", "run"}) {
            // forceMkdir creates missing parents and accepts a folder that already exists, so
            // running the command twice does not fail here.
            FileUtils.forceMkdir(new File(home, folder));
        }
        GeneralSettingsDAO generalSettingsDAO = new GeneralSettingsDAO();
        RelFile dipProperties = RelFile.fromPath(DKUApp.DIP_PROPERTIES);
        try (RWTransaction t = new DKUTransactionService().beginWrite(COMMAND_NAME)) {
            if (!generalSettingsDAO.exists()) {
                generalSettingsDAO.save(new GeneralSettingsDAO.GeneralSettings());
            }
            if (!t.exists(dipProperties)) {
                // defaultProperties is called only here, so -port and the -jdbc options have no
                // effect when dip.properties already exists.
                t.writeBytes(dipProperties, defaultProperties().getBytes(StandardCharsets.UTF_8));
            } else {
                System.err.println("Keeping the existing " + DKUApp.getFile("config", DKUApp.DIP_PROPERTIES));
            }
            t.commit("Initial setup of " + home);
        }
        System.out.println("DIP_HOME ready at " + home);
        return 0;
    }

    private String defaultProperties() throws IOException {
        Properties p = new Properties();
        p.setProperty("psql.jdbc.url", cmdLine.getOptionValue("jdbcurl", "jdbc:postgresql://localhost:5432/govern"));
        p.setProperty("psql.jdbc.user", cmdLine.getOptionValue("jdbcuser", "postgres"));
        p.setProperty("psql.jdbc.password", cmdLine.getOptionValue("jdbcpassword", ""));
        // The port goes through Integer.parseInt, so "-port 08080" is stored as 8080. A
        // non-numeric value throws before the transaction is committed.
        p.setProperty("dku.server.port", String.valueOf(Integer.parseInt(cmdLine.getOptionValue("port", "8080"))));
        StringWriter w = new StringWriter();
        // Properties.store escapes the values and writes the comment as a header line, followed by
        // a timestamp line.
        p.store(w, "Settings of this DIP_HOME");
        return w.toString();
    }
}
