/*
 * Produces HTTP message signatures for the token request using the JOSE-based signer from the
 * bundled message-signature library. sign computes an expiry from the configured validity and
 * builds metadata that lists the covered components. SignatureBaseBuilder then asks the inner
 * SignatureComponentContext for each component's value, and the resulting base is signed with the
 * configured key and algorithm. Component values come from the call's method, URI and instants or
 * from SigningConfig.
 */
package com.torronix.scan.plugin.internal.signedauth;

import com.torronix.maven.extension.internal.dep.com.authlete.hms.ComponentIdentifier;
import com.torronix.maven.extension.internal.dep.com.authlete.hms.ComponentIdentifierParameters;
import com.torronix.maven.extension.internal.dep.com.authlete.hms.SignatureBase;
import com.torronix.maven.extension.internal.dep.com.authlete.hms.SignatureBaseBuilder;
import com.torronix.maven.extension.internal.dep.com.authlete.hms.SignatureContext;
import com.torronix.maven.extension.internal.dep.com.authlete.hms.SignatureMetadata;
import com.torronix.maven.extension.internal.dep.com.authlete.hms.SignatureMetadataParameters;
import com.torronix.maven.extension.internal.dep.com.authlete.hms.SigningInfo;
import com.torronix.maven.extension.internal.dep.com.authlete.hms.impl.JoseHttpSigner;
import com.torronix.nullability.Nullable;
import com.torronix.scan.agent.network.config.request.HttpRequest.HttpMethod;

import java.net.URI;
import java.security.SignatureException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

final class SignedRequestSigner implements RequestSigner {

    private static final ComponentIdentifier METHOD = new ComponentIdentifier("@method");
    private static final ComponentIdentifier TARGET_URI = new ComponentIdentifier("@target-uri");
    private static final ComponentIdentifier PATH = new ComponentIdentifier("@path");
    private static final ComponentIdentifier QUERY = new ComponentIdentifier("@query");
    /**
     * created and expires carry the tr parameter; their values are the epoch seconds of the
     * signing instant and of the expiry.
     */
    private static final ComponentIdentifier CREATED = new ComponentIdentifier("created", new ComponentIdentifierParameters()
        .setTr(true));
    private static final ComponentIdentifier EXPIRES = new ComponentIdentifier("expires", new ComponentIdentifierParameters()
        .setTr(true));
    private static final ComponentIdentifier CLIENT_CERT = new ComponentIdentifier("client-cert");
    private static final ComponentIdentifier HOST_HEADER = new ComponentIdentifier("x-develocity-host");

    private final SigningConfig config;

    SignedRequestSigner(SigningConfig signedRequestConfig) {
        this.config = signedRequestConfig;
    }

    @Override
    public SigningInfo sign(HttpMethod method, URI uri, Instant now) throws SignatureException {
        // Example: with now at epoch second 1000 and a 300-second validity, created is 1000 and
        // expires is 1300 in both the metadata and the component values. now already includes any
        // clock offset the caller applied.
        Instant expiry = now.plus(config.signatureValidity);
        SignatureBase base = buildSignatureBase(method.name(), uri, now, expiry);
        byte[] signature = signBase(base);
        // The returned SigningInfo carries key, base and signature; the caller reads the
        // serialized signature and signature-input values from it.
        return new SigningInfo().setSigningKey(config.signingKey).setSignatureBase(base).setSignature(signature);
    }

    private byte[] signBase(SignatureBase base) throws SignatureException {
        return base.sign(new JoseHttpSigner(config.signingKey, config.algorithm));
    }

    private SignatureBase buildSignatureBase(String method, URI uri, Instant now, Instant expiry) throws IllegalStateException, SignatureException {
        SignatureMetadata signatureMetadata = buildMetadata(now, expiry);
        SignatureContext signatureComponentContext = new SignatureComponentContext(method, uri, now, expiry);
        return new SignatureBaseBuilder(signatureComponentContext).build(signatureMetadata);
    }

    private SignatureMetadata buildMetadata(Instant now, Instant expiry) {
        // The order of this list sets the order of the covered components, and each listed
        // identifier has a matching branch in getComponentValue.
        List<ComponentIdentifier> params = new ArrayList<>();
        params.add(METHOD);
        params.add(PATH);
        params.add(QUERY);
        params.add(CREATED);
        params.add(EXPIRES);
        params.add(CLIENT_CERT);
        params.add(HOST_HEADER);
        SignatureMetadataParameters metadataParameters = new SignatureMetadataParameters();
        // The alg parameter names the same algorithm the JoseHttpSigner uses, so the metadata and
        // the actual signature agree.
        metadataParameters.setAlg(config.algorithm.getName());
        metadataParameters.setTag("develocity-request");
        metadataParameters.setCreated(now);
        metadataParameters.setExpires(expiry);
        return new SignatureMetadata(params, metadataParameters);
    }

    @Override
    public SigningConfig getConfig() {
        return config;
    }

    /**
     * A non-static inner class so it can read config for the client-cert and host values.
     */
    private final class SignatureComponentContext implements SignatureContext {

        private final String method;
        private final URI uri;
        private final Instant now;
        private final Instant expiry;

        SignatureComponentContext(String method, URI uri, Instant now, Instant expiry) {
            this.method = method;
            this.uri = uri;
            this.now = now;
            this.expiry = expiry;
        }

        @Override
        @Nullable
        public String getComponentValue(SignatureMetadata factors, ComponentIdentifier componentIdentifier) {
            // Identifiers are compared with equals against the shared constants; anything
            // unmatched gets null.
            if (componentIdentifier.equals(METHOD)) {
                return method;
            }
            if (componentIdentifier.equals(TARGET_URI)) {
                return uri.toASCIIString();
            }
            if (componentIdentifier.equals(PATH)) {
                // Raw forms keep percent-encoding exactly as it appears in the URI.
                return uri.getRawPath();
            }
            if (componentIdentifier.equals(QUERY)) {
                // A URI without a query yields just ?, and one with a=1 yields ?a=1.
                return uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "?";
            }
            if (componentIdentifier.equals(CREATED)) {
                return Long.toString(now.getEpochSecond());
            }
            if (componentIdentifier.equals(EXPIRES)) {
                return Long.toString(expiry.getEpochSecond());
            }
            if (componentIdentifier.equals(CLIENT_CERT)) {
                return config.clientCertHeader;
            }
            if (componentIdentifier.equals(HOST_HEADER)) {
                return config.signatureHost;
            }
            return null;
        }

    }

}
