// Stand-in for the DIP platform's DKUSecurityException: a checked refusal of an action for security reasons.
package com.daltetra.dip.exceptions;

public class DKUSecurityException extends Exception {
    public DKUSecurityException(String message) {
        super(message);
    }
}
