// Stand-in for the DIP platform's ErrorContext: builds the exceptions for invalid arguments.
package com.daltetra.dip.utils;

public class ErrorContext {
    public static IllegalArgumentException iae(String message) {
        return new IllegalArgumentException(message);
    }

    public static IllegalArgumentException iaef(String format, Object... args) {
        return new IllegalArgumentException(String.format(format, args));
    }
}
