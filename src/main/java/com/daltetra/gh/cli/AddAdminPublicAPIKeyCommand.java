/*
 * Creates, from the command line, an API key with admin rights and prints its secret on standard
 * output. execute checks that DIP_HOME exists and loads dip.properties through
 * ApplicationConfigurator. It then builds a small Spring context holding only SpringUtils and
 * PublicAPIKeysService, which is closed when the command ends.
 */
package com.daltetra.gh.cli;

import com.daltetra.dip.security.model.PublicAPIKey;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.server.api.auth.PublicAPIKeysService;

import org.apache.commons.cli.Options;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class AddAdminPublicAPIKeyCommand extends CLICommand {
    public static final String COMMAND_NAME = "add-admin-api-key";

    public String usageString() {
        return COMMAND_NAME + " [-l LABEL] [-d DESCRIPTION]";
    }

    public String description() {
        return "Create a global API key with admin rights and print its secret (shown only this once)";
    }

    public Options opts() {
        Options options = new Options();
        DKU.addGlobalOptions(options);
        options.addOption("l", "label", true, "Label");
        options.addOption("d", "description", true, "Description");
        return options;
    }

    @Override
    public int execute(String[] args) throws Exception {
        parseAndMiniSetup(args, COMMAND_NAME, true);
        ApplicationConfigurator.autoconfigure();
        try (AnnotationConfigApplicationContext appContext = new AnnotationConfigApplicationContext()) {
            appContext.register(SpringUtils.class);
            appContext.register(PublicAPIKeysService.class);
            appContext.refresh();
            // The first argument records the command as the key's creator. When -l and -d are
            // absent, the label falls back to "admin key" and the description to an empty string.
            PublicAPIKey key = SpringUtils.getBean(PublicAPIKeysService.class).createAdminKey("dku " + COMMAND_NAME,
                    cmdLine.getOptionValue("l", "admin key"), cmdLine.getOptionValue("d", ""));
            System.out.println(key.key);
        }
        return 0;
    }
}
