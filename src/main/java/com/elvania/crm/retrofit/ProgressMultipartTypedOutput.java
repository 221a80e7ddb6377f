package com.elvania.crm.retrofit;

import java.io.IOException;
import java.io.OutputStream;

import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedOutput;

/**
 * A multipart/form-data body with the boundary the request's Content-Type names, which reports to
 * its listener how many bytes have been written. When a file field name is given, every file part
 * is sent under that name (the name the server's upload action reads).
 */
public class ProgressMultipartTypedOutput extends MultipartTypedOutput {

    private static final int CHUNK = 4096;

    private final String fileFieldName;
    private final ProgressListener listener;

    public ProgressMultipartTypedOutput(String boundary, String fileFieldName, ProgressListener listener) {
        super(boundary);
        this.fileFieldName = fileFieldName;
        this.listener = listener;
    }

    public ProgressMultipartTypedOutput(String boundary, ProgressListener listener) {
        this(boundary, null, listener);
    }

    @Override
    public void addPart(String name, String transferEncoding, TypedOutput body) {
        String partName = fileFieldName != null && body instanceof TypedFile ? fileFieldName : name;
        super.addPart(partName, transferEncoding, body);
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(new CountingStream(out, length()));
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
                int chunk = Math.min(left, CHUNK);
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
