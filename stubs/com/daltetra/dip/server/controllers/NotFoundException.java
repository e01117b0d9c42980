// Stand-in for the DIP platform's NotFoundException: the requested object does not exist (answered as 404 by the controllers).
package com.daltetra.dip.server.controllers;

public class NotFoundException extends RuntimeException {
    public NotFoundException(String message) {
        super(message);
    }
}
