package com.torronix.maven.common.token;

import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.StringUtils;
import com.torronix.maven.extension.internal.dep.org.apache.http.Header;
import com.torronix.maven.extension.internal.dep.org.apache.http.HttpRequest;
import com.torronix.maven.extension.internal.dep.org.apache.http.HttpRequestInterceptor;
import com.torronix.maven.extension.internal.dep.org.apache.http.message.BasicHeader;
import com.torronix.maven.extension.internal.dep.org.apache.http.protocol.HttpContext;
import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion;

public class ClientDescriptorInterceptor implements HttpRequestInterceptor {

    private final Header clientDescriptor;

    public ClientDescriptorInterceptor() {
        String version = StringUtils.substringBefore(CurrentBuildAgentVersion.get().asString(), "-");
        this.clientDescriptor = new BasicHeader("X-Gradle-Client-Descriptor", "Gradle Enterprise Maven Extension/" + version);
    }

    @Override
    public void process(HttpRequest request, HttpContext context) {
        request.addHeader(clientDescriptor);
    }

}
