package com.torronix.scan.client.exchange;

import com.torronix.enterprise.agent.common.InvalidStateAccessException;

/**
 * Outcome of one request: the value the response reader produced, or the failure. The context is
 * that of the last attempt in both cases.
 */
public final class ExchangeResult<T> {

    public final RequestContext context;
    private final T value;
    private final RequestFailure failure;

    private ExchangeResult(RequestContext context, T value, RequestFailure failure) {
        this.context = context;
        this.value = value;
        this.failure = failure;
    }

    public static <T> ExchangeResult<T> of(RequestContext context, T value) {
        return new ExchangeResult<>(context, value, null);
    }

    public static <T> ExchangeResult<T> of(RequestFailure failure) {
        return new ExchangeResult<>(failure.context, null, failure);
    }

    public boolean isFailure() {
        return failure != null;
    }

    public RequestFailure getFailure() {
        if (!isFailure()) {
            throw new InvalidStateAccessException();
        }
        return failure;
    }

    public T getValue() {
        if (isFailure()) {
            throw new InvalidStateAccessException();
        }
        return value;
    }

    @Override
    public String toString() {
        return "ExchangeResult{context=" + context + ", value=" + value + ", failure=" + failure + '}';
    }
}
