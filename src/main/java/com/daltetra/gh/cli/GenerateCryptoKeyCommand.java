/*
 * Replaces the key used for passwords stored encrypted in DIP_HOME. No Spring context is needed:
 * the command opens a write transaction on DIP_HOME directly, lets
 * RegularPasswordEncryptionService write the new key through it, and commits.
 */
package com.daltetra.gh.cli;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.RegularPasswordEncryptionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.server.services.DKUTransactionService;

import org.apache.commons.cli.Options;

public class GenerateCryptoKeyCommand extends CLICommand {
    public static final String COMMAND_NAME = "generate-crypto-key";

    public String usageString() {
        return COMMAND_NAME;
    }

    public String description() {
        return "Generate a new random key for the passwords stored encrypted in DIP_HOME (values encrypted with the previous key can no longer be read)";
    }

    public Options opts() {
        Options options = new Options();
        DKU.addGlobalOptions(options);
        return options;
    }

    @Override
    public int execute(String[] args) throws Exception {
        parseAndMiniSetup(args, COMMAND_NAME, true);
        ApplicationConfigurator.autoconfigure();
        try (RWTransaction t = new DKUTransactionService().beginWrite(COMMAND_NAME)) {
            RegularPasswordEncryptionService.generateKey(t);
            // The commit comes after generateKey, so a failure while generating the key skips both
            // the commit and the success message.
            t.commit("Generated a new encryption key");
        }
        // The printed path is resolved from KEY_FILE under the config folder of DIP_HOME.
        System.out.println("New encryption key written to " + DKUApp.getFile("config", RegularPasswordEncryptionService.KEY_FILE.toString()));
        return 0;
    }
}
