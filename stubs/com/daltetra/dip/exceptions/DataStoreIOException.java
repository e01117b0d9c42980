// Stand-in for the DIP platform's DataStoreIOException: an I/O failure of the backing data store.
package com.daltetra.dip.exceptions;

import java.io.IOException;

public class DataStoreIOException extends IOException {
    public DataStoreIOException(String message) {
        super(message);
    }

    public DataStoreIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
