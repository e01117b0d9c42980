/*
 * Decides whether a caller may act as a Govern architect. An unauthenticated context is refused
 * first, and admins pass next. Any other caller passes only through the group permissions of a
 * GHAuthCtx whose source is not CONFIGURABLE_API_KEY_PROJECT and that has governArchitect on.
 */
package com.daltetra.gh.security;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.dao.UsersDAO;

import org.springframework.stereotype.Service;

@Service
public class PermissionsService implements IPermissionsService {
    @Override
    public void checkIsGovernArchitect(AuthCtx authCtx) throws DKUSecurityException {
        if (authCtx == null || authCtx.getAuthSource() == AuthCtx.AuthSource.NONE) {
            throw new UnauthorizedException("Action forbidden: not authenticated");
        }
        if (authCtx.isAdmin()) {
            return;
        }
        if (authCtx instanceof GHAuthCtx ghAuthCtx && ghAuthCtx.getAuthSource() != AuthCtx.AuthSource.CONFIGURABLE_API_KEY_PROJECT) {
            UsersDAO.GroupPermissions permissions = ghAuthCtx.getPermissions();
            if (permissions.governArchitect) {
                return;
            }
        }
        throw new UnauthorizedException("Action forbidden: you need to be a Govern architect or an administrator");
    }
}
