// Stand-in for the DIP platform's CodedException: an error raised with a stable code (any enum constant) next to its
// message. Nothing here reads the code back, so only the message is kept.
package com.daltetra.dip.exceptions;

public class CodedException extends Exception {
    public CodedException(Enum<?> code, String message) {
        super(message);
    }
}
