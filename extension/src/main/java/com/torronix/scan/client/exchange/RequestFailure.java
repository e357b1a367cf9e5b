package com.torronix.scan.client.exchange;

import com.torronix.scan.event.transport.PublishedScan;
import com.torronix.scan.eventmodel.Nullable;

/**
 * Exactly one of networkError (the request or the reading of the response failed), unexpectedResponse
 * (the server answered with something the reader does not understand) and cause (any other error
 * while reading the response) is set.
 */
public final class RequestFailure {

    public final RequestContext context;
    @Nullable
    public final ExceptionClassifier networkError;
    @Nullable
    public final UnexpectedResponse unexpectedResponse;
    @Nullable
    public final Exception cause;
    /**
     * A scan the server published although the request is reported as failed; none of the
     * factories here sets it.
     */
    @Nullable
    public final PublishedScan publishedScan;

    private RequestFailure(RequestContext context, @Nullable ExceptionClassifier networkError, @Nullable UnexpectedResponse unexpectedResponse, @Nullable Exception cause) {
        this.context = context;
        this.networkError = networkError;
        this.unexpectedResponse = unexpectedResponse;
        this.cause = cause;
        this.publishedScan = null;
    }

    public static RequestFailure of(RequestContext context, ExceptionClassifier networkError) {
        return new RequestFailure(context, networkError, null, null);
    }

    public static RequestFailure of(RequestContext context, UnexpectedResponse unexpectedResponse) {
        return new RequestFailure(context, null, unexpectedResponse, null);
    }

    public static RequestFailure of(RequestContext context, Exception cause) {
        return new RequestFailure(context, null, null, cause);
    }

    @Override
    public String toString() {
        return "RequestFailure{context=" + context
            + ", networkError=" + (networkError == null ? null : networkError.exception)
            + ", unexpectedResponse=" + unexpectedResponse
            + ", cause=" + cause + '}';
    }
}
