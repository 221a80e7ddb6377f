package com.meizu.gslb;

import com.meizu.gslb.network.CustomException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class GslbSimpleHttpClient implements GslbHttpClient<GslbSimpleResponse, GslbSimpleRequest> {

    private boolean mIsAutoClose = true;
    private GslbUrlConnHttpClient mGslbUrlConnHttpClient = new GslbUrlConnHttpClient();

    public GslbSimpleHttpClient() {
        super();
    }

    public GslbSimpleHttpClient(boolean isAutoClose) {
        this();
        mIsAutoClose = isAutoClose;
    }

    /**
     * Rejoins lines with "\n" but drops the final line break; a null stream yields "".
     */
    private String readString(InputStream is) throws IOException {
        StringBuffer responseStringBuffer = new StringBuffer();
        if (is != null) {
            // Decodes with the platform default charset.
            BufferedReader responseBufferedReader = new BufferedReader(new InputStreamReader(is));
            String temp ;
            temp = responseBufferedReader.readLine() ;
            while( temp != null){
                responseStringBuffer.append(temp);
                // The next line is read before appending the separator, so no trailing newline is
                // added.
                if ((temp = responseBufferedReader.readLine()) != null) {
                    responseStringBuffer.append("\n");
                }

            }
        }
        return responseStringBuffer.toString();
    }

    public void close() {
        mGslbUrlConnHttpClient.close();
    }

    /**
     * With auto-close the connection is disconnected even when reading fails; without it the
     * caller must call close().
     */
    @Override
    public GslbSimpleResponse performRequest(GslbRequestProxy<GslbSimpleRequest> proxy) throws IOException, CustomException {
        try {
            GslbUrlConnResponse gslbUrlConnResponse = mGslbUrlConnHttpClient.performRequest(proxy);
            HttpURLConnection connection = gslbUrlConnResponse.getRealResponse();
            int code = connection.getResponseCode();
            Map<String, List<String>> headers = connection.getHeaderFields();
            // getInputStream throws IOException for error status codes, so such responses never
            // reach GslbSimpleResponse.
            String body = readString(connection.getInputStream());
            return new GslbSimpleResponse(code, headers, body);
        } finally {
            if (mIsAutoClose) {
                mGslbUrlConnHttpClient.close();
            }
        }
    }

}
