/*
 * Works out the combined permissions that group names grant by handing them to UsersDAO. It does
 * so for a user's own groups or for any collection of names, such as the groups of an API key.
 */
package com.daltetra.gh.security;

import com.daltetra.gh.dao.UsersDAO;

import java.io.IOException;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The permissions that group membership gives.
 */
@Service
public class UserBasicService {
    @Autowired
    private UsersDAO usersDAO;

    public UsersDAO.GroupPermissions getUserEffectiveGroupPermissions(UsersDAO.User user) throws IOException {
        return getEffectiveGroupPermissions(user.groups);
    }

    public UsersDAO.GroupPermissions getEffectiveGroupPermissions(Collection<String> groups) throws IOException {
        return usersDAO.getEffectiveGroupPermissions(groups);
    }
}
