package com.daltetra.gh.security;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;

/**
 * Checks throw instead of returning a boolean, so a failed check cannot be ignored.
 */
public interface IPermissionsService {
    /**
     * Passes for admins and for callers whose groups grant the Govern architect permission; throws otherwise.
     */
    void checkIsGovernArchitect(AuthCtx authCtx) throws DKUSecurityException;
}
