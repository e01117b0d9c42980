// Stand-in for the common server library's CountingHttpServletResponseWrapper: counts the bytes of the body written
// to the response, through its output stream or its writer.
package com.daltetra.common.server;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicLong;

public class CountingHttpServletResponseWrapper extends HttpServletResponseWrapper {
    private final AtomicLong byteCount = new AtomicLong();
    private ServletOutputStream outputStream;
    private PrintWriter writer;

    public CountingHttpServletResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    public long getByteCount() {
        return byteCount.get();
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        if (outputStream == null) {
            ServletOutputStream inner = super.getOutputStream();
            outputStream = new ServletOutputStream() {
                @Override
                public boolean isReady() {
                    return inner.isReady();
                }

                @Override
                public void setWriteListener(WriteListener writeListener) {
                    inner.setWriteListener(writeListener);
                }

                @Override
                public void write(int b) throws IOException {
                    inner.write(b);
                    byteCount.incrementAndGet();
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    inner.write(b, off, len);
                    byteCount.addAndGet(len);
                }

                @Override
                public void flush() throws IOException {
                    inner.flush();
                }

                @Override
                public void close() throws IOException {
                    inner.close();
                }
            };
        }
        return outputStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            PrintWriter inner = super.getWriter();
            Charset charset = Charset.forName(getCharacterEncoding());
            writer = new PrintWriter(new Writer() {
                @Override
                public void write(char[] cbuf, int off, int len) {
                    inner.write(cbuf, off, len);
                    byteCount.addAndGet(new String(cbuf, off, len).getBytes(charset).length);
                }

                @Override
                public void flush() {
                    inner.flush();
                }

                @Override
                public void close() {
                    inner.close();
                }
            });
        }
        return writer;
    }

    @Override
    public void flushBuffer() throws IOException {
        if (writer != null) {
            writer.flush();
        }
        super.flushBuffer();
    }
}
