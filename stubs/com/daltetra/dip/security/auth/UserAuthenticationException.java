// Stand-in for the DIP platform's UserAuthenticationException: the credentials given do not authenticate a user.
package com.daltetra.dip.security.auth;

public class UserAuthenticationException extends Exception {
    public UserAuthenticationException(String message) {
        super(message);
    }
}
