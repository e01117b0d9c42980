package com.daltetra.gh.core.services.validation.errors;

/**
 * Invalid input from the caller; the web layer answers it with a 400.
 */
public class ValidationException extends IllegalArgumentException {
    public ValidationException(String message) {
        super(message);
    }
}
