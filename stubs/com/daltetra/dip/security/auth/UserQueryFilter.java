// Stand-in for the DIP platform's UserQueryFilter: a filter on the users list. The product only loads the class.
package com.daltetra.dip.security.auth;

public class UserQueryFilter {
}
