/*
 * Writes multipart/form-data bodies. Each part prints its boundary line, its headers, a blank line
 * and its data, and sendParts writes all parts in order and then the closing boundary. Subclasses
 * supply the name, the optional content headers and the data, and file parts override the
 * disposition header.
 */
package com.meizu.statsapp.net.requestBody;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One part of a multipart/form-data post body. A subclass gives its name, content headers and
 * data; sendParts writes parts between boundary lines.
 */
public abstract class Part {

    /**
     * Header text and these separators are turned into bytes with the platform's default charset.
     */
    private static final byte[] CRLF = "\r\n".getBytes();
    private static final byte[] EXTRA = "--".getBytes();

    public abstract String getName();

    /** Null sends no Content-Type header. */
    public abstract String getContentType();

    /** Null sends no charset in the Content-Type header. */
    public abstract String getCharSet();

    /** Null sends no Content-Transfer-Encoding header. */
    public abstract String getTransferEncoding();

    protected abstract void sendData(OutputStream out) throws IOException;

    /**
     * Writes the Content-Disposition header; a file part adds its file name.
     */
    protected void sendDispositionHeader(OutputStream out) throws IOException {
        out.write(("Content-Disposition: form-data; name=\"" + getName() + "\"").getBytes());
    }

    public void send(OutputStream out, byte[] boundary) throws IOException {
        out.write(EXTRA);
        out.write(boundary);
        out.write(CRLF);
        // The disposition header comes straight after the boundary line and gets its own CRLF
        // here, since sendDispositionHeader writes none.
        sendDispositionHeader(out);
        out.write(CRLF);
        String contentType = getContentType();
        if (contentType != null) {
            String charSet = getCharSet();
            out.write(("Content-Type: " + contentType + (charSet != null ? "; charset=" + charSet : "")).getBytes());
            out.write(CRLF);
        }
        String transferEncoding = getTransferEncoding();
        if (transferEncoding != null) {
            out.write(("Content-Transfer-Encoding: " + transferEncoding).getBytes());
            out.write(CRLF);
        }
        // This empty line ends the part's headers; the data follows, and its closing CRLF comes
        // before the next boundary.
        out.write(CRLF);
        sendData(out);
        out.write(CRLF);
    }

    public static void sendParts(OutputStream out, Part[] parts, byte[] boundary) throws IOException {
        if (parts == null) {
            throw new IllegalArgumentException("Parts may not be null");
        }
        for (Part part : parts) {
            part.send(out, boundary);
        }
        // With boundary B, the body ends with the line --B--; an empty parts array writes only
        // that line.
        out.write(EXTRA);
        out.write(boundary);
        out.write(EXTRA);
        out.write(CRLF);
    }
}
