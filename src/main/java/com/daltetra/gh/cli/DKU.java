/*
 * Runs the dku internal command line. main sets DIP_HOME, autoconfigures the application and
 * logging, loads the built-ins, then parses only the global -h and -v options with a lenient
 * parser. The first positional argument names a command; its class is looked up in a name-keyed
 * registry, instantiated, and run. The process exits with the command's return code. Each command
 * receives the full original args array, so it sees the global flags and its own name again.
 */
package com.daltetra.gh.cli;

import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.BuiltinsLoader;
import com.daltetra.gh.cli.internalcmd.InitialSetupHome;
import com.daltetra.gh.cli.internalcmd.SetMonitoringConfigCommand;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DKU {
    /**
     * Unknown options are skipped instead of raising an error, so command-specific flags in args
     * do not fail the global parse.
     */
    public static class LenientGNUParser extends GnuParser {
        @Override
        protected void processOption(final String arg, ListIterator iter) throws ParseException {
            if (getOptions().hasOption(arg)) {
                super.processOption(arg, iter);
            }
        }
    }

    public static void addGlobalOptions(Options opts) {
        opts.addOption("h", false, "Help");
        opts.addOption("v", false, "Verbose mode (enable debug logs)");
    }

    /**
     * Insertion order is kept so usage lists commands in registration order. Keys are all
     * lowercase and dispatch lowercases its input, so "Add-User" resolves to AddUserCommand.
     */
    private static Map<String, Class<? extends CLICommand>> commands = new LinkedHashMap<>();
    static {
        commands.put("add-user",  AddUserCommand.class);
        commands.put("remove-user",  RemoveUserCommand.class);
        commands.put("user-set-password",  SetUserPasswordCommand.class);
        commands.put("add-admin-api-key", AddAdminPublicAPIKeyCommand.class);
        commands.put("encrypt-password", EncryptPasswordCommand.class);
        commands.put("get-cleartext-password", DecryptPasswordCommand.class);
        commands.put("generate-crypto-key", GenerateCryptoKeyCommand.class);
        commands.put("enable-hashed-api-keys", EnableHashedApiKeysCommand.class);
        commands.put("__initial-setup-home", InitialSetupHome.class);
        commands.put("__set-monitoring-config", SetMonitoringConfigCommand.class);
        commands.put("init-db", InitDBCommand.class);
        commands.put("__update-db", UpdateDBCommand.class);
        commands.put("__check-db-version", CheckDBVersionCommand.class);
        commands.put("__dump-db", DumpDBCommand.class);
        commands.put("__reload-db", ReloadDBCommand.class);
        commands.put("__recompute-cache-db", RecomputeCacheDBCommand.class);
    }

    /**
     * Dispatch maps this exception to exit code 0, so a command can throw it from execute or
     * onPostExecute to stop early with success.
     */
    static class EndOfCommandException extends IOException {}

    /**
     * A fresh command is built through its no-arg constructor on every call. onPostExecute runs
     * only if execute returns normally. Any other Throwable, including one from newInstance,
     * prints its stack trace and yields 1. An unknown name prints usage and yields 1.
     */
    private static int dispatchOnCommand(String command, String[] args) throws Exception {
        Class<? extends CLICommand> cmd = commands.get(command.toLowerCase());
        if (cmd != null) {
            try {
                CLICommand actualCmd = cmd.newInstance();
                int result = actualCmd.execute(args);
                actualCmd.onPostExecute();
                return result;
            } catch (EndOfCommandException e) {
                return 0;
            } catch (Throwable e) {
                e.printStackTrace();
                return 1;
            }
        } else {
            System.err.println("Unrecognized command : " + command);
            usage();
            return 1;
        }
    }

    private static void usage() throws Exception {
        System.err.println("Daltetra DSS internal command-line");

        // The header always prints. The option help and command list print only when this variable
        // is set, with any value.
        if (System.getenv("DKU_DEBUG_DUMP_COMMANDS") != null) {
            Options gopts = new Options();
            addGlobalOptions(gopts);
            new HelpFormatter().printHelp("dku [-h] [-v] command args", gopts);

            System.err.println();
            System.err.println("Available commands: ");

            for (Map.Entry<String, Class<? extends CLICommand>> e : commands.entrySet()) {
                System.err.println("  " + e.getKey());
            }
            System.err.println();
            System.err.println("Fore more information about a command, type 'dku command -h'");
        }
    }

    public static void main(String[] args) throws Exception {
        // System.setProperty throws NullPointerException on a null value, so main fails here if
        // the DIP_HOME environment variable is unset.
        System.setProperty("DIP_HOME", System.getenv("DIP_HOME"));
    	ApplicationConfigurator.autoconfigure();
        MainLoggingConfigurator.configure(MainLoggingConfigurator.ProcessType.DKU);
        // configure logging depending on env variable
        if (System.getenv("DKU_SILENT") != null) {
            Logger.getRootLogger().setLevel(Level.WARN);
        }
        // Later checks override earlier ones. With several variables set, DKU_DEBUG wins over
        // DKU_NOTDEBUG, which wins over DKU_SILENT. With none set, the level chosen by
        // MainLoggingConfigurator stays.
        if (System.getenv("DKU_NOTDEBUG") != null) {
            Logger.getRootLogger().setLevel(Level.INFO);
        }
        if (System.getenv("DKU_DEBUG") != null) {
            Logger.getRootLogger().setLevel(Level.DEBUG);
        }

        BuiltinsLoader.load();

        Options opts = new Options();
        addGlobalOptions(opts);
        CommandLineParser parser = new LenientGNUParser();
        CommandLine cmdLine = parser.parse(opts, args);
        // With no positional argument, as in "dku -v", only usage prints and main returns without
        // calling System.exit. A lone -h does not print help here.
        if (cmdLine.getArgs().length == 0) {
            usage();
        } else {
            // For "dku -v encrypt-password secret", the command is "encrypt-password" and the
            // unchanged args are passed on, so the command reads "secret" as its second positional
            // argument.
            String command = cmdLine.getArgs()[0];
            System.exit(dispatchOnCommand(command, args));
        }
    }
}
