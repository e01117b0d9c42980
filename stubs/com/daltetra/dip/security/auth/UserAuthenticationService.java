// Stand-in for the DIP platform's UserAuthenticationService: the base of the product's login service, with the
// disabled-user exception and the helpers that turn authentication failures into messages safe to show.
package com.daltetra.dip.security.auth;

public abstract class UserAuthenticationService {
    public static class UserDisabledException extends Exception {
        public UserDisabledException(String message) {
            super(message);
        }
    }

    /** A message that does not tell whether the login exists or which check failed */
    public static String getDesensitizedMessageForUserAuthenticationException(Exception e) {
        if (e instanceof UserDisabledException) {
            return "User is disabled";
        }
        if (e instanceof UserAuthenticationException || e instanceof SecurityException) {
            return "Authentication failed";
        }
        return "Internal error during authentication";
    }

    public static Exception getDesensitizedExceptionForUserAuthenticationException(Exception e) {
        return new UserAuthenticationException(getDesensitizedMessageForUserAuthenticationException(e));
    }
}
