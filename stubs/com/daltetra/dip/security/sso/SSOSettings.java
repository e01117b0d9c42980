// Stand-in for the DIP platform's SSO settings ("ssoSettings" in general-settings.json), read by
// the sign-on stand-ins of this package. Login remapping rules apply to every protocol.
package com.daltetra.dip.security.sso;

import java.util.ArrayList;
import java.util.List;

public class SSOSettings {
    public enum Protocol { SAML, OPENID, SPNEGO }

    public boolean enabled;
    public Protocol protocol = Protocol.SAML;
    public SAMLParams samlParams = new SAMLParams();
    public OpenIDParams openIDParams = new OpenIDParams();
    public List<RemappingRule> remappingRules = new ArrayList<>();
    /** An SSO login that matches no user creates one (no password, source LOCAL_NO_AUTH) in these groups. */
    public boolean autoProvisionUsers;
    public List<String> autoProvisionGroups = new ArrayList<>();

    public static class SAMLParams {
        /** The identity provider's sign-on URL (HTTP-Redirect binding). */
        public String idpSSOURL;
        public String spEntityId;
        /** This server's assertion consumer service URL: .../api/saml-callback */
        public String acsURL;
        /** Attribute holding the login; the NameID when empty. */
        public String loginAttribute;
        public String displayNameAttribute;
        public String emailAttribute;
    }

    public static class OpenIDParams {
        public String clientId;
        /** Encrypted with the platform's password encryption service. */
        public String clientSecret;
        public String scope = "openid";
        public String authorizationEndpoint;
        public String tokenEndpoint;
        /** Asked when the id_token lacks the identifier claim; optional. */
        public String userinfoEndpoint;
        public String claimKeyIdentifier = "sub";
        public boolean usePKCE = true;
    }

    /** A login matching the regular expression "ruleFrom" as a whole becomes "ruleTo" ($1... refer to its groups). */
    public static class RemappingRule {
        public String ruleFrom;
        public String ruleTo;
    }
}
