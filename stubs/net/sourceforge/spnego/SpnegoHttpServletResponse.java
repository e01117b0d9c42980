// Stand-in for the SPNEGO library's SpnegoHttpServletResponse: the response wrapper through which
// the dip SpnegoHelper stand-in sends its Negotiate challenge.
package net.sourceforge.spnego;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;

public class SpnegoHttpServletResponse extends HttpServletResponseWrapper {
    public SpnegoHttpServletResponse(HttpServletResponse response) {
        super(response);
    }

    /** Sets the status and, when immediate, commits the response with the headers set so far. */
    public void setStatus(int status, boolean immediate) throws IOException {
        setStatus(status);
        if (immediate) {
            flushBuffer();
        }
    }
}
