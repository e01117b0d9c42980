// Stand-in for the DIP platform's SSORedirectURL: the identity provider URL the browser is sent to.
package com.daltetra.dip.security.sso;

public class SSORedirectURL {
    public String url;

    public SSORedirectURL(String url) {
        this.url = url;
    }
}
