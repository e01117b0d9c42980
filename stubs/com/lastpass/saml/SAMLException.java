// Stand-in for the lastpass SAML SDK's SAMLException, thrown by the dip SAMLHelper stand-in.
package com.lastpass.saml;

public class SAMLException extends Exception {
    public SAMLException(String message) {
        super(message);
    }

    public SAMLException(String message, Throwable cause) {
        super(message, cause);
    }
}
