// Stand-in for the DIP platform's AuthCtxUsage: the authentication context of a call, held for the call's duration.
package com.daltetra.dip.security.auth;

import com.daltetra.dip.security.AuthCtx;

public class AuthCtxUsage implements AutoCloseable {
    private final AuthCtx authCtx;
    private final Runnable onClose;

    public AuthCtxUsage(AuthCtx authCtx, Runnable onClose) {
        this.authCtx = authCtx;
        this.onClose = onClose;
    }

    public AuthCtx getAuthCtx() {
        return authCtx;
    }

    @Override
    public void close() {
        if (onClose != null) {
            onClose.run();
        }
    }
}
