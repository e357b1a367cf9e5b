/*
 * Immutable settings shared by every request built with them: timeouts, retry count and listener,
 * access key lookup, proxy and HTTPS trust. Instances come only from the Builder, which starts
 * from defaults and copies its current values on each build, so one builder can produce several
 * configs.
 */
package com.torronix.scan.client.transport;

import java.time.Duration;

public final class ClientConfig {

    public final Duration connectTimeout;

    public final Duration readTimeout;

    /**
     * Extra tries after the first, used by the executor only for failures holding a retryable
     * network error.
     */
    public final int retries;

    public final RetryListener retryListener;

    public final AccessKeyProvider accessKeyProvider;

    public final ProxyConnector proxyConnector;

    /**
     * True selects TlsMode.REQUIRED; false lets HTTPS connections accept any certificate and
     * hostname.
     */
    public final boolean httpsRequiresTrust;

    private ClientConfig(Duration connectTimeout,
                         Duration readTimeout,
                         int retries,
                         RetryListener retryListener,
                         AccessKeyProvider accessKeyProvider,
                         ProxyConnector proxyConnector,
                         boolean httpsRequiresTrust) {

        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.retries = retries;
        this.retryListener = retryListener;
        this.accessKeyProvider = accessKeyProvider;
        this.proxyConnector = proxyConnector;
        this.httpsRequiresTrust = httpsRequiresTrust;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Read from a system property each time a Builder is created, falling back to 3000 ms; a
     * non-numeric value throws NumberFormatException from the Builder constructor.
     */
    private static Duration defaultConnectTimeout() {
        return Duration.ofMillis(Long.parseLong(System.getProperty("com.torronix.enterprise.http.timeout.connectMillis", "3000")));
    }

    /**
     * Same rules as the connect timeout, falling back to 5000 ms.
     */
    private static Duration defaultReadTimeout() {
        return Duration.ofMillis(Long.parseLong(System.getProperty("com.torronix.enterprise.http.timeout.readMillis", "5000")));
    }

    public static final class Builder {

        /**
         * Left at the int default of 0, so without setRetries a request is tried once.
         */
        private int retries;

        private Duration connectTimeout;

        private Duration readTimeout;

        private RetryListener retryListener;

        private AccessKeyProvider accessKeyProvider;

        private ProxyConnector proxyConnector;

        private boolean httpsRequiresTrust;

        /**
         * The connect timeout is set only here, from the property-derived default.
         */
        public Builder() {
            this.connectTimeout = ClientConfig.defaultConnectTimeout();
            this.readTimeout = ClientConfig.defaultReadTimeout();
            this.retryListener = RetryListener.NONE;
            this.accessKeyProvider = AccessKeyProvider.EMPTY;
            this.proxyConnector = ProxyConnector.DEFAULT;
            this.httpsRequiresTrust = true;
        }

        public Builder setAccessKeyProvider(AccessKeyProvider accessKeyProvider) {
            this.accessKeyProvider = accessKeyProvider;
            return this;
        }

        public Builder setRetries(int retries) {
            this.retries = retries;
            return this;
        }

        public Builder setReadTimeout(Duration readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public Builder setRetryListener(RetryListener retryListener) {
            this.retryListener = retryListener;
            return this;
        }

        public Builder setProxyConnector(ProxyConnector proxyConnector) {
            this.proxyConnector = proxyConnector;
            return this;
        }

        public Builder setHttpsRequiresTrust(boolean httpsRequiresTrust) {
            this.httpsRequiresTrust = httpsRequiresTrust;
            return this;
        }

        /**
         * Later setter calls on this builder do not change configs already built.
         */
        public ClientConfig build() {
            return new ClientConfig(
                connectTimeout,
                readTimeout,
                retries,
                retryListener,
                accessKeyProvider,
                proxyConnector,
                httpsRequiresTrust);
        }
    }
}
