/*
 * Prints the cleartext of a value given on the command line. After parsing args, execute
 * configures the application and starts a short-lived Spring context with SpringUtils, the
 * transaction service and the regular password encryption service. It then fetches the
 * PasswordEncryptionService through SpringUtils. The value is decrypted under an internal-admin
 * access context marked visible, tagged with this command's name and the field "input". The
 * try-with-resources block closes the context whether execute returns or throws.
 */
package com.daltetra.gh.cli;

import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.RegularPasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.server.services.DKUTransactionService;

import org.apache.commons.cli.Options;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class DecryptPasswordCommand extends CLICommand {
	public String usageString() {
		return "get-cleartext-password";
	}

	public String description() {
		return "";
	}

	public Options opts() {
		return new Options();
	}

	@Override
	public int execute(String[] args) throws Exception {
		parseAndMiniSetup(args, "get-cleartext-password", true);
		ApplicationConfigurator.autoconfigure();
		// All beans are registered before refresh(), and the lookup through SpringUtils happens
		// only after refresh.
		try (AnnotationConfigApplicationContext appContext = new AnnotationConfigApplicationContext()) {
			appContext.register(SpringUtils.class);
			appContext.register(DKUTransactionService.class);
			appContext.register(RegularPasswordEncryptionService.class);
			appContext.refresh();

			PasswordEncryptionService passwordEncryptionService = SpringUtils.getBean(PasswordEncryptionService.class);
			// The value is the positional argument after the command name; with none this throws and dispatch
			// returns 1. Values that are not encrypted are printed as they are.
			System.out.println(passwordEncryptionService.decryptIfEncrypted(
					DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.VISIBLE)
					.internalAdminAuthCtx()
					.cliName(usageString())
					.field("input")
					.build(),
					cmdLine.getArgs()[1]));
			return 0;
		}
	}

}
