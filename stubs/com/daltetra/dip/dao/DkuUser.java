// Stand-in for the DIP platform's DkuUser: a user account as the platform sees it. The product's stored user
// (UsersDAO.User) extends it.
package com.daltetra.dip.dao;

import com.daltetra.dip.security.auth.UserSourceType;

import java.util.ArrayList;
import java.util.List;

public class DkuUser {
    public String login;
    public String displayName;
    public String email;
    public UserSourceType sourceType = UserSourceType.LOCAL;
    public boolean enabled = true;
    public List<String> groups = new ArrayList<>();
    public String userProfile;

    public String getLogin() {
        return login;
    }
}
