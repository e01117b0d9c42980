/*
 * A global API key that holds its own GroupPermissions instead of naming groups. Only its admin
 * flag decides isGlobalAdmin, and permissions set to null through the setter count as not admin.
 */
package com.daltetra.gh.security.model;

import com.daltetra.gh.dao.UsersDAO;

/**
 * A global key that carries its own permissions.
 */
public class LegacyGlobalScopePublicAPIKey extends AbstractGlobalScopePublicAPIKey {
    private UsersDAO.GroupPermissions globalPermissions = new UsersDAO.GroupPermissions();

    public UsersDAO.GroupPermissions getGlobalPermissions() {
        return globalPermissions;
    }

    public void setGlobalPermissions(UsersDAO.GroupPermissions globalPermissions) {
        this.globalPermissions = globalPermissions;
    }

    @Override
    public boolean isGlobalAdmin() {
        return globalPermissions != null && globalPermissions.isAdmin();
    }
}
