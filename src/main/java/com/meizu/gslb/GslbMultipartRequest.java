/*
 * Carries an upload request whose body is a ready-made HTTP entity. The URL and headers go to the
 * simple request with no form params, and the entity supplies the Content-Type and writes the body
 * bytes.
 */
package com.meizu.gslb;

import org.apache.http.HttpEntity;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * A file-uploading request: its body is a multipart entity (e.g. built with httpmime and
 * {@link UploadFileBody}), always sent as POST.
 */
public class GslbMultipartRequest extends GslbSimpleRequest {

    private HttpEntity mEntity;

    public GslbMultipartRequest(String url, Map<String, String> headers, HttpEntity entity) {
        super(url, null, headers);
        mEntity = entity;
    }

    public String getContentType() {
        // Null when the entity carries no Content-Type header.
        return mEntity.getContentType() == null ? null : mEntity.getContentType().getValue();
    }

    public void writeTo(OutputStream out) throws IOException {
        mEntity.writeTo(out);
    }
}
