// Stand-in for the DIP platform's AuthCtxUsage: the authentication context of a call, held for the call's duration.
// Here a context holds nothing that needs releasing when the call ends.
package com.daltetra.dip.security.auth;

import com.daltetra.dip.security.AuthCtx;

public class AuthCtxUsage implements AutoCloseable {
    private final AuthCtx authCtx;

    public AuthCtxUsage(AuthCtx authCtx) {
        this.authCtx = authCtx;
    }

    public AuthCtx getAuthCtx() {
        return authCtx;
    }

    @Override
    public void close() {
    }
}
