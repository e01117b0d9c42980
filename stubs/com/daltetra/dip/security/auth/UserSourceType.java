// Stand-in for the DIP platform's UserSourceType: where a user account comes from and how it authenticates.
package com.daltetra.dip.security.auth;

public enum UserSourceType {
    /** Authenticates with the password stored for it */
    LOCAL,
    /** Has no password; logs in only through a trusted source (SSO) or the no-login mode */
    LOCAL_NO_AUTH
}
