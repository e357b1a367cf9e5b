package com.torronix.scan.upload;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

@SuppressFBWarnings(value = {"SECWHV", "SECWTM"}, justification = "Using untrusted SSL is an explict opt-in")
public final class TlsConfigurer {

    private final SSLSocketFactory socketFactory;
    private final boolean allowUntrusted;

    private static TlsConfigurer insecureInstance;
    private static TlsConfigurer secureInstance;

    public static TlsConfigurer getInsecure() throws NoSuchAlgorithmException, KeyManagementException {
        if (insecureInstance == null) {
            insecureInstance = new TlsConfigurer(true);
        }
        return insecureInstance;
    }

    public static TlsConfigurer getSecure() throws NoSuchAlgorithmException, KeyManagementException {
        if (secureInstance == null) {
            secureInstance = new TlsConfigurer(false);
        }
        return secureInstance;
    }

    private TlsConfigurer(boolean allowUntrusted) throws NoSuchAlgorithmException, KeyManagementException {
        this.allowUntrusted = allowUntrusted;

        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, this.allowUntrusted ? trustAllManagers : null, null);
        socketFactory = sc.getSocketFactory();
    }

    public void configure(HttpURLConnection connection) throws NoSuchAlgorithmException, KeyManagementException {
        if (connection instanceof HttpsURLConnection) {
            configureHttps((HttpsURLConnection) connection);
        }
    }

    public void configureHttps(HttpsURLConnection connection) throws NoSuchAlgorithmException, KeyManagementException {
        connection.setSSLSocketFactory(socketFactory);

        if (allowUntrusted) {
            connection.setHostnameVerifier(allowAllHostnames);
        }
    }

    private static final TrustManager[] trustAllManagers = new TrustManager[]{
            new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                }
            }
    };

    private static final HostnameVerifier allowAllHostnames = (hostname, session) -> true;

}
