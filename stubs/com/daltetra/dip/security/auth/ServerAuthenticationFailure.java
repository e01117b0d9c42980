// Stand-in for the DIP platform's ServerAuthenticationFailure: authentication could not be carried out
// (a fault of the server or of a user source, not of the credentials).
package com.daltetra.dip.security.auth;

public class ServerAuthenticationFailure extends Exception {
    public ServerAuthenticationFailure(String message, Throwable cause) {
        super(message, cause);
    }
}
