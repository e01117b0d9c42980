/*
 * Creates one user from the command line. The arguments are turned into a UsersDAO.User and
 * checked, and the user is then stored through a UsersDAO taken from a small Spring context of
 * SpringUtils and UsersDAO. Every argument check runs before that context is built, so a bad call
 * exits with code 1 without reading the stored users.
 */
package com.daltetra.gh.cli;

import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.dao.UsersDAO;

import java.util.Arrays;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class AddUserCommand extends CLICommand {
    public static final String COMMAND_NAME = "add-user";

    public String usageString() {
        return COMMAND_NAME + " [options] LOGIN [PASSWORD]";
    }

    public String description() {
        return "Create a user; the password, stored as a salted hash, is needed for the LOCAL source type";
    }

    public Options opts() {
        Options options = new Options();
        DKU.addGlobalOptions(options);
        options.addOption("d", "display-name", true, "Display name");
        options.addOption("e", "email", true, "Email");
        options.addOption(Option.builder("g").longOpt("group").hasArg().desc("Group (repeat the option or separate with commas)").build());
        options.addOption("t", "source-type", true, "Source type: " + Arrays.toString(UserSourceType.values()) + " (default LOCAL)");
        options.addOption("p", "user-profile", true, "User profile");
        return options;
    }

    @Override
    public int execute(String[] args) throws Exception {
        parseAndMiniSetup(args, COMMAND_NAME, true);
        ApplicationConfigurator.autoconfigure();
        String[] positional = cmdLine.getArgs();
        // positional[0] is the command name itself, so "dku add-user alice secret" gives three
        // entries and LOGIN is positional[1]. Fewer than two entries means no login was given.
        if (positional.length < 2) {
            System.err.println("Usage: dku " + usageString());
            return 1;
        }
        UsersDAO.User user = new UsersDAO.User();
        user.login = positional[1];
        // The type is upper-cased before lookup, so "-t local" gives LOCAL. A name that is not a
        // UserSourceType makes valueOf throw IllegalArgumentException.
        user.sourceType = UserSourceType.valueOf(cmdLine.getOptionValue("t", UserSourceType.LOCAL.name()).toUpperCase());
        user.displayName = cmdLine.getOptionValue("d", user.login);
        user.email = cmdLine.getOptionValue("e");
        user.userProfile = cmdLine.getOptionValue("p");
        if (cmdLine.getOptionValues("g") != null) {
            for (String g : cmdLine.getOptionValues("g")) {
                // Each -g value is split on commas and trimmed, and empty pieces are dropped: "-g
                // a,,b -g ' c'" adds a, b and c.
                Arrays.stream(g.split(",")).map(String::trim).filter(StringUtils::isNotEmpty).forEach(user.groups::add);
            }
        }
        if (positional.length > 2) {
            user.passwordHash = UsersDAO.hashPassword(positional[2]);
        } else if (user.sourceType == UserSourceType.LOCAL) {
            System.err.println("A LOCAL user needs a password");
            return 1;
        }
        try (AnnotationConfigApplicationContext appContext = new AnnotationConfigApplicationContext()) {
            appContext.register(SpringUtils.class);
            appContext.register(UsersDAO.class);
            appContext.refresh();
            UsersDAO usersDAO = SpringUtils.getBean(UsersDAO.class);
            // Adding is refused when the login is already taken. The return inside the try still
            // closes the context.
            if (usersDAO.getUserOrNullUnsafe(user.login) != null) {
                System.err.println("User '" + user.login + "' already exists");
                return 1;
            }
            usersDAO.addUser(user);
        }
        System.out.println("User '" + user.login + "' created");
        return 0;
    }
}
