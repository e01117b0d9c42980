// Stand-in for the DIP platform's UserNotFoundException: no user matches the login given.
package com.daltetra.dip.security.auth;

public class UserNotFoundException extends UserAuthenticationException {
    public UserNotFoundException(String message) {
        super(message);
    }
}
