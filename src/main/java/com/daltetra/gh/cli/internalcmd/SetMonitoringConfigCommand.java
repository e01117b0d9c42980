/*
 * Changes the monitoring part of the general settings from the command line. The settings are
 * read, edited and saved inside one write transaction and committed as one unit. Options that are
 * not given keep the values already stored.
 */
package com.daltetra.gh.cli.internalcmd;

import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.cli.CLICommand;
import com.daltetra.gh.cli.DKU;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.server.services.DKUTransactionService;

import org.apache.commons.cli.Options;

/**
 * Stores in the general settings where the metrics are sent: a Graphite host, port and metric prefix, or -disable.
 */
public class SetMonitoringConfigCommand extends CLICommand {
    public static final String COMMAND_NAME = "__set-monitoring-config";

    public String usageString() {
        return COMMAND_NAME + " (-host HOST [-port PORT] [-prefix PREFIX] | -disable)";
    }

    public String description() {
        return "Set the monitoring (Graphite) settings in the general settings";
    }

    public Options opts() {
        Options options = new Options();
        DKU.addGlobalOptions(options);
        options.addOption("host", true, "Graphite host");
        options.addOption("port", true, "Graphite port (default 2003)");
        options.addOption("prefix", true, "Prefix of the metric names");
        options.addOption("disable", false, "Stop sending metrics");
        return options;
    }

    @Override
    public int execute(String[] args) throws Exception {
        parseAndMiniSetup(args, COMMAND_NAME, true);
        ApplicationConfigurator.autoconfigure();
        boolean disable = cmdLine.hasOption("disable");
        // Either -host or -disable is required. When both are given, -disable wins and -host is
        // ignored.
        if (!disable && !cmdLine.hasOption("host")) {
            throw new IllegalArgumentException("Missing -host (or -disable), usage: dku " + usageString());
        }
        GeneralSettingsDAO generalSettingsDAO = new GeneralSettingsDAO();
        try (RWTransaction t = new DKUTransactionService().beginWrite(COMMAND_NAME)) {
            GeneralSettingsDAO.GeneralSettings settings = generalSettingsDAO.get();
            GeneralSettingsDAO.MonitoringSettings monitoring = settings.monitoring;
            // Disabling only clears the flag: host, port and prefix stay as stored. A later call
            // with -host alone therefore reuses the old port and prefix.
            monitoring.enabled = !disable;
            if (!disable) {
                monitoring.graphiteHost = cmdLine.getOptionValue("host");
                // The stored port is the default: with 2003 stored and no -port, it stays 2003. A
                // value such as "-port x" makes parseInt throw before anything is saved.
                monitoring.graphitePort = Integer.parseInt(cmdLine.getOptionValue("port", String.valueOf(monitoring.graphitePort)));
                monitoring.prefix = cmdLine.getOptionValue("prefix", monitoring.prefix);
            }
            generalSettingsDAO.save(settings);
            t.commit("Monitoring settings changed");
        }
        return 0;
    }
}
