package com.daltetra.gh.cli;

import com.daltetra.dip.DKUApp;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * One command of the dku command line. DKU makes a new instance per run and passes the whole argument list, command
 * name first, to execute.
 */
public abstract class CLICommand {
    /**
     * Set by parseAndMiniSetup, and null before it runs.
     */
    protected CommandLine cmdLine;

    public abstract String usageString();

    public abstract String description();

    public abstract Options opts();

    public abstract int execute(String[] args) throws Exception;

    /** Called by DKU after a successful execute. */
    public void onPostExecute() throws Exception {
    }

    /**
     * Parses the arguments with the command's options (plus -h and -v). -h prints the usage and ends the command as a
     * success; an argument error prints the usage and fails it. -v turns on debug logs. When needsExistingHome is set,
     * DIP_HOME must be an existing folder.
     */
    protected CommandLine parseAndMiniSetup(String[] args, String commandName, boolean needsExistingHome) throws Exception {
        Options options = opts();
        // -h and -v are added only when the command has not declared them, so a command's own -h
        // or -v is kept.
        if (!options.hasOption("h")) {
            options.addOption("h", false, "Help");
        }
        if (!options.hasOption("v")) {
            options.addOption("v", false, "Verbose mode (enable debug logs)");
        }
        try {
            // Positional arguments, the command name among them, end up in cmdLine.getArgs().
            cmdLine = new DefaultParser().parse(options, args);
        } catch (ParseException e) {
            System.err.println(commandName + ": " + e.getMessage());
            printUsage(commandName, options);
            // Rethrown after the usage is printed, so the caller sees the run as failed.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        if (cmdLine.hasOption("h")) {
            printUsage(commandName, options);
            throw new DKU.EndOfCommandException();
        }
        if (cmdLine.hasOption("v")) {
            // This changes the root logger, so debug logs are on for the whole process.
            Logger.getRootLogger().setLevel(Level.DEBUG);
        }
        // Only commands that create DIP_HOME skip this check.
        if (needsExistingHome) {
            File home = DKUApp.getBaseFolderF();
            if (!home.isDirectory()) {
                throw new IllegalStateException("DIP_HOME " + home + " does not exist, run 'dku __initial-setup-home' first");
            }
        }
        return cmdLine;
    }

    private void printUsage(String commandName, Options options) {
        // Falls back to the command name when usageString() returns null.
        new HelpFormatter().printHelp("dku " + (usageString() != null ? usageString() : commandName), description(), options, null);
    }
}
