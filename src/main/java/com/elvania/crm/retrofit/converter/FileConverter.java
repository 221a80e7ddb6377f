/*
 * Retrofit converter that streams a download body into one fixed destination file and returns a
 * Result wrapping that File with the success code. An optional ProgressListener receives the
 * running byte count after every chunk. Each instance is bound to a single destFile, so reusing it
 * overwrites the same file. toBody wraps a File as an upload body.
 */
package com.elvania.crm.retrofit.converter;

import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.ProgressListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public class FileConverter implements Converter {

    private File destFile;

    private ProgressListener progressListener;

    public FileConverter(File destFile) {
        this(destFile, null);
    }

    public FileConverter(File destFile, ProgressListener progressListener) {
        this.destFile = destFile;
        this.progressListener = progressListener;
    }

    @Override
    public Result<File> fromBody(TypedInput body, Type type) throws ConversionException {
        InputStream in = null;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        Result<File> result = null;
        byte buffer[] = new byte[4096];
        long total = 0;
        int length = -1;
        try {
            // The output file is opened, and created or truncated, before the body is read; if it
            // cannot be opened, the FileNotFoundException becomes a ConversionException.
            fos = new FileOutputStream(destFile);
            in = body.in();
            bis = new BufferedInputStream(in);
            while ((length = bis.read(buffer)) != -1) {
                fos.write(buffer, 0, length);
                total += length;
                if (progressListener != null) {
                    // Reports the cumulative total against body.length(); a 10000-byte body read
                    // in full 4096-byte chunks reports 4096, 8192 and then 10000.
                    progressListener.transferred(total, body.length());
                }
            }
            fos.flush();
            result = new Result<File>();
            result.setData(destFile);
            // The result code is always SUCCESS_OK here, because any read or write error leaves
            // the method by exception instead.
            result.setResultCode(Common.HttpStatusCode.SUCCESS_OK.getValue());
        } catch (FileNotFoundException e) {
            throw new ConversionException(e);
        } catch (IOException e) {
            throw new ConversionException(e);
        } finally {
            // Closing the buffered stream also closes the body stream beneath it; errors while
            // closing are swallowed so they cannot replace the result or an earlier exception.
            try {
                if (bis != null)
                    bis.close();
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
            }
        }
        return result;
    }

    @Override
    public TypedOutput toBody(Object object) {
        // Any argument that is not a File fails this cast with ClassCastException.
        return new TypedFile((File) object);
    }

}
