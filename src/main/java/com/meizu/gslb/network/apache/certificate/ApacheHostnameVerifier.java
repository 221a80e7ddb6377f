/*
 * Adapts the original-host check to Apache HttpClient's verifier interface and builds a socket
 * factory that uses it. Every overload ignores the host argument HttpClient passes and checks the
 * stored original host instead. The session overloads defer to CustomHostnameVerifier, while the
 * certificate overload collects DNS names and common names from the certificate and matches them
 * itself.
 */
package com.meizu.gslb.network.apache.certificate;

import com.meizu.gslb.network.CustomHostnameVerifier;
import com.meizu.gslb.util.GslbLog;

import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * Apache HttpClient verifier that checks the certificate against the original host.
 */
public class ApacheHostnameVerifier implements X509HostnameVerifier {

    private CustomHostnameVerifier mVerifier;

    public ApacheHostnameVerifier(CustomHostnameVerifier verifier) {
        mVerifier = verifier;
    }

    /**
     * A socket factory with the default trust store whose host check is the given verifier; null
     * when the default trust store can't be loaded.
     */
    public static SSLSocketFactory getHostnameVerifierSocketFactory(CustomHostnameVerifier verifier) {
        try {
            // A null KeyStore makes the factory use the system's default trusted certificates.
            SSLSocketFactory factory = new SSLSocketFactory((KeyStore) null);
            factory.setHostnameVerifier(new ApacheHostnameVerifier(verifier));
            return factory;
        } catch (Exception e) {
            // Any failure while building the factory is logged and turned into null, so callers
            // must handle a null factory.
            GslbLog.e("create ssl socket factory fail: " + e);
            return null;
        }
    }

    @Override
    public boolean verify(String host, SSLSession session) {
        return mVerifier.verify(session);
    }

    @Override
    public void verify(String host, SSLSocket ssl) throws IOException {
        // This socket overload reports a mismatch by throwing SSLException rather than by
        // returning false.
        if (!mVerifier.verify(ssl.getSession())) {
            throw new SSLException("hostname not verified: " + mVerifier.getHost());
        }
    }

    @Override
    public void verify(String host, X509Certificate cert) throws SSLException {
        List<String> names = new ArrayList<String>();
        try {
            Collection<List<?>> alts = cert.getSubjectAlternativeNames();
            if (alts != null) {
                for (List<?> alt : alts) {
                    // type 2 is a DNS name
                    if (alt.size() > 1 && Integer.valueOf(2).equals(alt.get(0))) {
                        names.add(String.valueOf(alt.get(1)));
                    }
                }
            }
        } catch (CertificateParsingException e) {
            throw new SSLException(e);
        }
        List<String> cns = new ArrayList<String>();
        // Splits the subject's name on commas and keeps the text after each CN= prefix; for
        // example, CN=a.b.c gives a.b.c.
        for (String rdn : cert.getSubjectX500Principal().getName().split(",")) {
            if (rdn.trim().startsWith("CN=")) {
                cns.add(rdn.trim().substring(3));
            }
        }
        verify(host, cns.toArray(new String[0]), names.toArray(new String[0]));
    }

    /**
     * The original host must equal one of the names, or match a "*." name one label deep.
     */
    @Override
    public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
        // Names are compared in lower case under Locale.US, so case never matters.
        String expected = mVerifier.getHost() == null ? "" : mVerifier.getHost().toLowerCase(Locale.US);
        // Subject alternative names win whenever there is at least one; common names are used only
        // when there are none.
        String[] names = subjectAlts != null && subjectAlts.length > 0 ? subjectAlts : cns;
        if (names != null) {
            for (String name : names) {
                String n = name.toLowerCase(Locale.US);
                if (n.equals(expected)) {
                    return;
                }
                // Worked example of the wildcard rule: the name *.b.c against host a.b.c matches,
                // because the host ends with .b.c, its first dot is at index 1, and 5 - 5 + 1 = 1.
                // For x.a.b.c the first dot is also at 1, but 7 - 5 + 1 = 3, so it fails.
                if (n.startsWith("*.") && expected.endsWith(n.substring(1))
                        && expected.indexOf('.') == expected.length() - n.length() + 1) {
                    return;
                }
            }
        }
        throw new SSLException("hostname not verified: " + expected);
    }
}
