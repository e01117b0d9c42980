// Stand-in for the DIP platform's CodedException: an error carrying a stable code (any enum constant) next to its message.
package com.daltetra.dip.exceptions;

public class CodedException extends Exception {
    private final Enum<?> code;

    public CodedException(Enum<?> code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code == null ? null : code.name();
    }
}
