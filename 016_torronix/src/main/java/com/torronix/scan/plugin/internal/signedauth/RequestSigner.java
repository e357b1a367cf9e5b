/*
 * Declares how an HTTP method, URI and instant become a signature for the token request, plus
 * access to the SigningConfig used; create returns SignedRequestSigner.
 */
package com.torronix.scan.plugin.internal.signedauth;

import com.torronix.maven.extension.internal.dep.com.authlete.hms.SigningInfo;
import com.torronix.scan.agent.network.config.request.HttpRequest.HttpMethod;

import java.net.URI;
import java.security.SignatureException;
import java.time.Instant;

interface RequestSigner {

    SigningInfo sign(HttpMethod method, URI uri, Instant now) throws SignatureException;

    SigningConfig getConfig();

    static RequestSigner create(SigningConfig signedRequestConfig) {
        return new SignedRequestSigner(signedRequestConfig);
    }

}
