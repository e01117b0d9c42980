/*
 * Passes user lookups to UsersDAO and effective group permissions to UserBasicService. Each call
 * goes straight through, and nothing is added on top.
 */
package com.daltetra.gh.server.services;

import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.security.UserBasicService;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Users as the server's authentication sees them: those stored in users.json.
 */
@Service
public class UsersService {
    @Autowired
    private UsersDAO usersDAO;

    @Autowired
    private UserBasicService userBasicService;

    public UsersDAO.User getInternalUserOrNullUnsafe(String login) throws IOException {
        return usersDAO.getUserOrNullUnsafe(login);
    }

    public UsersDAO.GroupPermissions getUserEffectiveGroupPermissions(UsersDAO.User user) throws IOException {
        return userBasicService.getUserEffectiveGroupPermissions(user);
    }
}
