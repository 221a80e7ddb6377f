package com.elvania.crm.retrofit;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import retrofit.mime.TypedFile;
import retrofit.mime.TypedOutput;

/**
 * A multipart/form-data body with a given boundary that reports to its listener how many bytes
 * have been written. When a file field name is given, every file part is sent under that name
 * (the name the server's upload action reads).
 */
public class ProgressMultipartTypedOutput implements TypedOutput {

    private static final int BUFFER_SIZE = 4096;

    private final String boundary;
    private final String fileFieldName;
    private final ProgressListener listener;
    private final List<Part> parts = new ArrayList<Part>();

    public ProgressMultipartTypedOutput(String boundary, String fileFieldName, ProgressListener listener) {
        this.boundary = boundary == null ? UUID.randomUUID().toString() : boundary;
        this.fileFieldName = fileFieldName;
        this.listener = listener;
    }

    public ProgressMultipartTypedOutput(String boundary, ProgressListener listener) {
        this(boundary, null, listener);
    }

    public void addPart(String name, TypedOutput body) {
        addPart(name, "binary", body);
    }

    public void addPart(String name, String transferEncoding, TypedOutput body) {
        if (name == null) {
            throw new NullPointerException("Part name must not be null.");
        }
        if (body == null) {
            throw new NullPointerException("Part body must not be null.");
        }
        String partName = fileFieldName != null && body instanceof TypedFile ? fileFieldName : name;
        parts.add(new Part(header(partName, transferEncoding, body), body));
    }

    public int getPartCount() {
        return parts.size();
    }

    private byte[] header(String name, String transferEncoding, TypedOutput body) {
        StringBuilder builder = new StringBuilder();
        builder.append("--").append(boundary).append("\r\n");
        builder.append("Content-Disposition: form-data; name=\"").append(name).append('"');
        if (body.fileName() != null) {
            builder.append("; filename=\"").append(body.fileName()).append('"');
        }
        builder.append("\r\nContent-Type: ").append(body.mimeType());
        long length = body.length();
        if (length != -1) {
            builder.append("\r\nContent-Length: ").append(length);
        }
        builder.append("\r\nContent-Transfer-Encoding: ").append(transferEncoding).append("\r\n\r\n");
        return bytes(builder.toString());
    }

    private static byte[] bytes(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private byte[] footer() {
        return bytes("--" + boundary + "--\r\n");
    }

    @Override
    public String fileName() {
        return null;
    }

    @Override
    public String mimeType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public long length() {
        long length = 0;
        for (Part part : parts) {
            long bodyLength = part.body.length();
            if (bodyLength < 0) {
                return -1;
            }
            length += part.header.length + bodyLength + 2;
        }
        return length + footer().length;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        final long total = length();
        CountingStream counting = new CountingStream(out, total);
        for (Part part : parts) {
            counting.write(part.header);
            part.body.writeTo(counting);
            counting.write(bytes("\r\n"));
        }
        counting.write(footer());
        counting.flush();
    }

    private static class Part {
        final byte[] header;
        final TypedOutput body;

        Part(byte[] header, TypedOutput body) {
            this.header = header;
            this.body = body;
        }
    }

    /**
     * Passes the bytes on and reports the running count.
     */
    private class CountingStream extends OutputStream {
        private final OutputStream out;
        private final long total;
        private long written;

        CountingStream(OutputStream out, long total) {
            this.out = out;
            this.total = total;
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            progress(1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            int offset = off;
            int left = len;
            while (left > 0) {
                int chunk = Math.min(left, BUFFER_SIZE);
                out.write(b, offset, chunk);
                offset += chunk;
                left -= chunk;
                progress(chunk);
            }
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }

        private void progress(long count) {
            written += count;
            if (listener != null) {
                listener.transferred(written, total);
            }
        }
    }
}
