/*
 * Fluent contract for configuring an HTTP cache client: every setter and add method returns the
 * builder so calls chain, and build produces a CacheClient for one CacheAddress.
 */
package com.torronix.enterprise.agent.http.cache;

import com.torronix.annotations.Nullable;
import com.torronix.maven.extension.internal.dep.org.apache.http.HttpRequestInterceptor;
import com.torronix.maven.extension.internal.dep.org.apache.http.HttpResponseInterceptor;
import com.torronix.scan.agent.common.http.CacheAddress;
import com.torronix.scan.agent.common.http.proxy.ProxyConfig;

import java.util.List;
import java.util.function.BiFunction;

public interface HttpCacheClientBuilder {

    HttpCacheClientBuilder setAllowUntrustedServer(boolean allowUntrustedServer);

    HttpCacheClientBuilder setAllowInsecureProtocol(boolean allowInsecureProtocol);

    HttpCacheClientBuilder setUseExpectContinue(boolean useExpectContinue);

    HttpCacheClientBuilder setProxies(List<ProxyConfig> proxies);

    HttpCacheClientBuilder setExceptionFactory(BiFunction<String, Throwable, ? extends RuntimeException> exceptionFactory);

    HttpCacheClientBuilder setUserAgent(String userAgent);

    HttpCacheClientBuilder addRequestInterceptor(HttpRequestInterceptor interceptor);

    HttpCacheClientBuilder addResponseInterceptor(HttpResponseInterceptor interceptor);

    /**
     * In the implementation shown, this and setBearerToken replace each other, so only the last
     * one called takes effect.
     */
    HttpCacheClientBuilder setCredentials(String username, String password);

    HttpCacheClientBuilder setBearerToken(String token);

    HttpCacheClientBuilder setProjectId(@Nullable String projectId);

    /**
     * May be called more than once; the implementation shown starts from a new HTTP client builder
     * each time.
     */
    CacheClient build(CacheAddress endpoint);

}
