// Stand-in for the DIP platform's UnauthorizedException: the caller lacks a required permission.
package com.daltetra.dip.exceptions;

public class UnauthorizedException extends DKUSecurityException {
    public UnauthorizedException(String message) {
        super(message);
    }
}
