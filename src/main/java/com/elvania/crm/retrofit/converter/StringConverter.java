/*
 * Retrofit converter that reads the whole response body as text and returns it in a Result with
 * the success code, while toBody sends a String as the request body. The charset defaults to
 * UTF-8, unless the body's MIME type declares one.
 */
package com.elvania.crm.retrofit.converter;

import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Result;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;
import retrofit.mime.TypedString;

/**
 * 　* <p/>　* 描述: 默认返回的结果（String）设定<br/>
 * 　*
 */
public class StringConverter implements Converter {

    private String charset;

    /**
     * Create an instance using UTF-8 encoding.
     */
    public StringConverter() {
        this("UTF-8");
    }

    /**
     * Create an instance using the supplied {@code charset} for conversion.
     */
    public StringConverter(String charset) {
        this.charset = charset;
    }

    @Override
    public Result<String> fromBody(TypedInput body, Type type) throws ConversionException {
        String charset = this.charset;
        // parseCharset takes the charset parameter from the content type, so "text/plain;
        // charset=ISO-8859-1" selects ISO-8859-1, and otherwise it keeps the default.
        if (body.mimeType() != null) {
            charset = MimeUtil.parseCharset(body.mimeType(), charset);
        }
        InputStreamReader isr = null;
        Result<String> result = null;
        try {
            // An unknown charset name throws UnsupportedEncodingException, which is an IOException
            // and so becomes a ConversionException.
            isr = new InputStreamReader(body.in(), charset);
            StringBuffer sb = new StringBuffer();
            BufferedReader br = new BufferedReader(isr);
            String read = null;
            // readLine drops line terminators and lines are joined with no separator, so a body
            // "a\nb" becomes "ab".
            while ((read = br.readLine()) != null) {
                sb.append(read);
            }
            result = new Result<String>();
            result.setData(sb.toString());
            // Always SUCCESS_OK; this converter does not inspect the text for error codes carried
            // inside the payload.
            result.setResultCode(Common.HttpStatusCode.SUCCESS_OK.getValue());
        } catch (IOException e) {
            throw new ConversionException(e);
        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException ignored) {
                }
            }
        }
        return result;
    }

    @Override
    public TypedOutput toBody(Object object) {
        return new TypedString((String) object);
    }

}
