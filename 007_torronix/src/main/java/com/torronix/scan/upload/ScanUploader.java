package com.torronix.scan.upload;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.core.JsonParser;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.dataformat.smile.SmileFactory;

import com.torronix.scan.result.ScanResult;
import com.torronix.scan.result.ResponseInfo;
import com.torronix.scan.json.JsonMapReader;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public final class ScanUploader {

    public static final class ProxyConfig {

        public static final ProxyConfig NONE = new ProxyConfig(Proxy.NO_PROXY, null, null);

        private final Proxy proxy;
        private final String username;
        private final String password;

        public ProxyConfig(Proxy proxy, String username, String password) {
            this.proxy = proxy;
            this.username = username;
            this.password = password;
        }

        private boolean hasCredentials() {
            return username != null && password != null;
        }
    }

    // disable HTTP keep-alive
    static {
        System.setProperty("http.keepAlive", "false");
    }

    private static final Charset charset = Charset.forName("UTF-8");

    private static Integer getConnectTimeout() {
        return Integer.valueOf(System.getProperty("com.torronix.scans.timeout.connect", "3000"));
    }

    private static Integer getReadTimeout() {
        return Integer.valueOf(System.getProperty("com.torronix.scans.timeout.read", "30000"));
    }

    public ScanResult upload(URL destination, ProxyConfig proxyConnector, boolean allowUntrusted, RequestBody bytes) throws Exception {
        return uploadWithRedirects(destination, proxyConnector, allowUntrusted, Collections.emptyMap(), bytes);
    }

    private ScanResult uploadWithRedirects(URL destination,
                                           ProxyConfig proxyConnector,
                                           boolean allowUntrusted,
                                           Map<String, String> headers, RequestBody last) throws Exception {
        URL nextDestination = destination;
        final int maxRedirects = 5;
        int i = 0;
        String requestId = null;
        while (i < maxRedirects) {
            requestId = UUID.randomUUID().toString();
            try {
                return sendRequest(nextDestination, proxyConnector, allowUntrusted, requestId, headers, last);
            } catch (HttpRetryException ex) {
                String locationHeader = ex.getLocation();
                if (locationHeader == null) {
                    return ScanResult.of(requestId, nextDestination.toString(), ScanResult.Failure.of(new IOException("Response was a redirect without a location header")));
                }

                try {
                    nextDestination = new URL(nextDestination, locationHeader);
                } catch (MalformedURLException e) {
                    return ScanResult.of(requestId, nextDestination.toString(), ScanResult.Failure.of(e));
                }
            }
            i++;
        }
        return ScanResult.of(requestId, nextDestination.toString(), ScanResult.Failure.of(new IOException("Maximum number of redirects reached following " + destination.toString())));
    }

    @SuppressFBWarnings
    private ScanResult sendRequest(URL destination,
                                   ProxyConfig proxyConnector,
                                   boolean allowUntrusted,
                                   String requestId,
                                   Map<String, String> headers, RequestBody last) throws Exception {
        String requestUrl = destination.toString();
        HttpURLConnection con = null;
        try {
            URLConnection urlConnection = destination.openConnection(proxyConnector.proxy);
            if (!(urlConnection instanceof HttpURLConnection)) {
                throw new IllegalArgumentException("Build scan server endpoint must be a HTTP(S) URL (value: " + requestUrl + ")");
            }
            con = (HttpURLConnection) urlConnection;

            TlsConfigurer configurer = allowUntrusted
                    ? TlsConfigurer.getInsecure()
                    : TlsConfigurer.getSecure();
            configurer.configure(con);

            con.setInstanceFollowRedirects(true);
            con.setConnectTimeout(getConnectTimeout());
            con.setReadTimeout(getReadTimeout());
            con.setUseCaches(false);

            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setFixedLengthStreamingMode(last.contentLength());

            con.addRequestProperty("X-Request-ID", requestId);
            con.addRequestProperty("Content-Type", "application/vnd.gradle.scan");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                con.addRequestProperty(header.getKey(), header.getValue());
            }
            if (!Proxy.NO_PROXY.equals(proxyConnector.proxy) && proxyConnector.hasCredentials()) {
                byte[] base64Creds = Base64.getEncoder().encode((proxyConnector.username + ":" + proxyConnector.password).getBytes());
                con.addRequestProperty("Proxy-Authorization", "Basic " + new String(base64Creds, StandardCharsets.UTF_8));
            }

            con.connect();

            OutputStream os = con.getOutputStream();
            try {
                last.writeTo(os);
            } catch (Exception ex) {
                try {
                    os.close();
                } catch (IOException ignore) {
                }
                throw ex;
            }
            os.close();

            int responseCode = con.getResponseCode();
            if (isRedirectStatus(responseCode)) {
                throw new HttpRetryException(
                        con.getResponseMessage(),
                        responseCode,
                        con.getHeaderField("Location")
                );
            }

            String responseContentType = con.getContentType() != null ? con.getContentType().split(";")[0].trim() : null;
            if ("application/vnd.gradle.scan-ack".equals(responseContentType)) {
                return readAckResponse(requestId, requestUrl, con);
            } else if ("text/vnd.gradle.scan-error".equals(responseContentType)) {
                InputStream errorStream = con.getErrorStream();
                String message;
                try {
                    message = readErrorMessage(errorStream);
                } finally {
                    try {
                        errorStream.close();
                    } catch (IOException ignore) {
                    }
                }
                return ScanResult.of(requestId, requestUrl, message);
            } else {
                return ScanResult.of(requestId, requestUrl, readResponseInfo(con));
            }
        } catch (HttpRetryException ex) {
            throw ex;
        } catch (IOException ex) {
            return ScanResult.of(requestId, requestUrl, ScanResult.Failure.of(ex, isTransientError(ex)));
        } finally {
            if (con != null) {
                try {
                    con.disconnect();
                } catch (Exception ignore) {
                }
            }
        }

    }

    private static boolean isRedirectStatus(int responseCode) {
        return responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                responseCode == HttpURLConnection.HTTP_SEE_OTHER || responseCode == 307 || responseCode == 308;
    }

    private ScanResult readAckResponse(String requestId, String requestUrl, HttpURLConnection con) throws IOException {
        InputStream inputStream = new GZIPInputStream(con.getInputStream());
        JsonParser parser = new SmileFactory().createParser(inputStream);
        try {
            Map<String, String> map = JsonMapReader.readStringMap(parser);
            String scanId = map.get("id");
            if (scanId == null) {
                throw new IllegalStateException("Response from the build scan server did not include 'id' key");
            }
            String scanUrl = map.get("scanUrl");
            if (scanUrl == null) {
                throw new IllegalStateException("Response from the build scan server did not include 'scanUrl' key");
            }
            return ScanResult.of(requestId, requestUrl, scanId, scanUrl, map.get("message"));
        } finally {
            try {
                inputStream.close();
            } catch (Exception ignore) {
            }
            try {
                parser.close();
            } catch (Exception ignore) {
            }
        }
    }

    private ResponseInfo readResponseInfo(HttpURLConnection con) throws IOException {
        int responseStatusCode = con.getResponseCode();
        String responseContentType = con.getContentType();
        String responseServerHeader = con.getHeaderField("Server");
        return new ResponseInfo(responseStatusCode, responseContentType, responseServerHeader);
    }

    private String readErrorMessage(InputStream errorStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read = errorStream.read(buffer);
        while (read > 0) {
            baos.write(buffer, 0, read);
            read = errorStream.read(buffer);
        }
        return baos.toString(charset.name());
    }

    private static boolean isTransientError(Exception ex) {
        return (ex instanceof SocketException) || (ex instanceof SocketTimeoutException) ||
                (ex instanceof IOException && "Error writing request body to server".equals(ex.getMessage()));
    }

}
