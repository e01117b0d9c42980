/*
 * Deletes one user given by login. Arguments are checked before any Spring context exists. The
 * UsersDAO then comes from a context holding only SpringUtils and UsersDAO, which the
 * try-with-resources closes on every path, including the early return for an unknown login.
 */
package com.daltetra.gh.cli;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.dao.UsersDAO;

import org.apache.commons.cli.Options;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class RemoveUserCommand extends CLICommand {
    public static final String COMMAND_NAME = "remove-user";

    public String usageString() {
        return COMMAND_NAME + " LOGIN";
    }

    public String description() {
        return "Remove a user";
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
        String[] positional = cmdLine.getArgs();
        // positional[0] is the command name, so "dku remove-user alice" yields two entries and
        // LOGIN is positional[1]. Any entries after it are ignored.
        if (positional.length < 2) {
            System.err.println("Usage: dku " + usageString());
            return 1;
        }
        String login = positional[1];
        try (AnnotationConfigApplicationContext appContext = new AnnotationConfigApplicationContext()) {
            appContext.register(SpringUtils.class);
            appContext.register(UsersDAO.class);
            appContext.refresh();
            UsersDAO usersDAO = SpringUtils.getBean(UsersDAO.class);
            // An unknown login is reported on stderr with exit code 1 instead of being passed to
            // removeUser.
            if (usersDAO.getUserOrNullUnsafe(login) == null) {
                System.err.println("User '" + login + "' does not exist");
                return 1;
            }
            usersDAO.removeUser(login);
        }
        System.out.println("User '" + login + "' removed");
        return 0;
    }
}
