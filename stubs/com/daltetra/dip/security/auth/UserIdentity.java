// Stand-in for the DIP platform's UserIdentity: who a trusted source (SSO) says the caller is.
package com.daltetra.dip.security.auth;

public class UserIdentity {
    public UserSourceType sourceType;
    public String login;
    public String displayName;
    public String email;

    public UserIdentity(UserSourceType sourceType, String login) {
        this.sourceType = sourceType;
        this.login = login;
    }

    @Override
    public String toString() {
        return "UserIdentity[sourceType=" + sourceType + ", login=" + login + ", displayName=" + displayName
                + ", email=" + email + "]";
    }
}
