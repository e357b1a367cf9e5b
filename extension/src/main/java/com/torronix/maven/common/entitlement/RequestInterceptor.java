/*
 * Adds one fixed client-descriptor header, built once at construction, to each HTTP request this
 * interceptor processes.
 */
package com.torronix.maven.common.entitlement;

import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.StringUtils;
import com.torronix.maven.extension.internal.dep.org.apache.http.Header;
import com.torronix.maven.extension.internal.dep.org.apache.http.HttpRequest;
import com.torronix.maven.extension.internal.dep.org.apache.http.HttpRequestInterceptor;
import com.torronix.maven.extension.internal.dep.org.apache.http.message.BasicHeader;
import com.torronix.maven.extension.internal.dep.org.apache.http.protocol.HttpContext;
import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion;

public class RequestInterceptor implements HttpRequestInterceptor {

    private final Header clientDescriptor;

    public RequestInterceptor() {
        // Keeps only the text before the first "-", so "1.2.3-rc1" becomes "1.2.3"; a version
        // without a hyphen is kept whole.
        String version = StringUtils.substringBefore(CurrentBuildAgentVersion.get(), "-");
        this.clientDescriptor = new BasicHeader("X-Gradle-Client-Descriptor", "Gradle Enterprise Maven Extension/" + version);
    }

    @Override
    public void process(HttpRequest request, HttpContext context) {
        // addHeader appends rather than replaces, so a request processed twice would carry the
        // header twice.
        request.addHeader(clientDescriptor);
    }

}
