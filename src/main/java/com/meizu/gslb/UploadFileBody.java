package com.meizu.gslb;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.InputStreamBody;

/**
 * Upload body that reports progress, can be cancelled and can resume from an offset.
 */
public class UploadFileBody extends InputStreamBody {
    
    public interface OnProgressChangedListener {
        /**
         * Sizes are in bytes.
         */
        void onProgress(long donwloadedFileSize, long totalFileSize);
        void onCancel();
    }
    
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    private long mFileSize;
    private long mStartPos;
    
    private boolean mCanceled;
    private OnProgressChangedListener mOnProgressChangedListener;
    
    public UploadFileBody(InputStream in, String mimeType, String filename) {
        super(in, mimeType, filename);
    }
    
    public static UploadFileBody create(final Context context, String fileName, String uploadFileName) throws Exception {
        return create(context, fileName, null, uploadFileName);
    }
    
    public static UploadFileBody create(final Context context, String fileName, String mime, String uploadFileName) throws Exception {
        InputStream inputStream;
        long fileSize = 0;
        if (fileName.startsWith("file://")) {
            File file = new File(fileName.substring(7));
            inputStream = new FileInputStream(file);
            fileSize = file.length();
        } else if(fileName.startsWith("content:")){
            AssetFileDescriptor fileDescriptor = context.getContentResolver().openAssetFileDescriptor(Uri.parse(fileName), "r");
            if (fileDescriptor == null) {
                throw new Exception("fileDescriptor is null");
            }
            inputStream = fileDescriptor.createInputStream();
            // getLength may be unknown; then getContentLength falls back to the parent.
            fileSize = fileDescriptor.getLength();
        } else {
            File file = new File(fileName);
            inputStream = new FileInputStream(fileName);
            fileSize = file.length();
        }
        // The MIME type is guessed from the extension, then defaults to application/octet-stream.
        if (TextUtils.isEmpty(mime)) {
            String ext = MimeTypeMap.getFileExtensionFromUrl(fileName);
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (TextUtils.isEmpty(mime)) {
                mime = DEFAULT_MIME_TYPE;
            }
        }
        UploadFileBody uploadFileBody = new UploadFileBody(inputStream, mime, uploadFileName);
        uploadFileBody.setFileSize(fileSize);
        return uploadFileBody;
    }
    
    public void cancel() {
        mCanceled = true;
    }
    
    @Override
    public long getContentLength() {
        // Sends only the remaining bytes when resuming, e.g. size 1000 at start 400 gives 600.
        if (mFileSize > 0) {
            return mFileSize - mStartPos;
        }
        return super.getContentLength();
    }

    public void setFileSize(long fileSize) {
        this.mFileSize = fileSize;
    }
    
    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        mOnProgressChangedListener = listener;
    }

    public void setStartPos(long startPos) {
        this.mStartPos = startPos;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        InputStream in = getInputStream();
        try {
            long totalWriteSize = 0;
            long lastWriteSize = 0;
            if (mStartPos != 0) {
                // skip can return fewer bytes than asked, so the actual count replaces the start
                // position.
                mStartPos = in.skip(mStartPos);
                totalWriteSize += mStartPos;
                lastWriteSize = totalWriteSize;
            }
            byte[] tmp = new byte[4096];
            int readSize;
            while ((readSize = in.read(tmp)) != -1) {
                // Cancellation is checked once per 4 KB read, so a chunk already read is dropped.
                if (mCanceled) {
                    if (mOnProgressChangedListener != null) {
                        mOnProgressChangedListener.onCancel();
                    }
                    break;
                }
                // Stops at the known file size even if the stream holds more; with size 0 the
                // first read is cut to zero bytes.
                if (mFileSize >= 0 && totalWriteSize + readSize > mFileSize) {
                    readSize = (int) (mFileSize - totalWriteSize);
                    out.write(tmp, 0, readSize);
                    totalWriteSize += readSize;
                    // Progress is reported after roughly each 1% of the file, e.g. more than 10 KB
                    // for a 1 MB file.
                    if (totalWriteSize - lastWriteSize > (mFileSize/100) && mOnProgressChangedListener != null) {
                        mOnProgressChangedListener.onProgress(totalWriteSize, mFileSize);
                    }
                    break;
                }
                out.write(tmp, 0, readSize);
                totalWriteSize += readSize;
                if (totalWriteSize - lastWriteSize > (mFileSize/100)) {
                    if (mOnProgressChangedListener != null) {
                        mOnProgressChangedListener.onProgress(totalWriteSize, mFileSize);
                    }
                    lastWriteSize = totalWriteSize;
                }
            }
            out.flush();
        } finally {
            in.close();
        }
    }
    
}
