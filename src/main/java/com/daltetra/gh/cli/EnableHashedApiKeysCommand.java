/*
 * Switches API key storage to hashed secrets through PublicAPIKeysService, covering both new
 * secrets and those already stored. The service comes from a Spring context holding only
 * SpringUtils and that service. The context is built after DIP_HOME and dip.properties have been
 * checked.
 */
package com.daltetra.gh.cli;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.server.api.auth.PublicAPIKeysService;

import org.apache.commons.cli.Options;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class EnableHashedApiKeysCommand extends CLICommand {
    public static final String COMMAND_NAME = "enable-hashed-api-keys";

    public String usageString() {
        return COMMAND_NAME;
    }

    public String description() {
        return "Store API key secrets hashed from now on, and hash those already stored";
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
        try (AnnotationConfigApplicationContext appContext = new AnnotationConfigApplicationContext()) {
            appContext.register(SpringUtils.class);
            appContext.register(PublicAPIKeysService.class);
            appContext.refresh();
            SpringUtils.getBean(PublicAPIKeysService.class).enableHashedKeys();
        }
        // Printed only when enableHashedKeys returned without throwing and the context has been
        // closed.
        System.out.println("API key secrets are now stored hashed");
        return 0;
    }
}
