// Stand-in for the DIP platform's NotLoggedInException: the call carries no valid session or key (answered 401).
package com.daltetra.dip.security.auth;

public class NotLoggedInException extends SecurityException {
    public NotLoggedInException(String message) {
        super(message);
    }
}
