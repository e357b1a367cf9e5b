/*
 * Base HTTP request that can be aborted. The executing code registers a Cancellable through
 * setCancellable. abort flips a flag once and cancels whichever Cancellable is registered at that
 * moment.
 */
package com.torronix.maven.extension.internal.dep.org.apache.http.client.methods;

import com.torronix.maven.extension.internal.dep.org.apache.http.HttpRequest;
import com.torronix.maven.extension.internal.dep.org.apache.http.client.utils.CloneUtils;
import com.torronix.maven.extension.internal.dep.org.apache.http.concurrent.Cancellable;
import com.torronix.maven.extension.internal.dep.org.apache.http.message.AbstractHttpMessage;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Abstract execution aware HTTP request. This class can be used as a base
 * class for implementing {@link HttpRequest} and {@link HttpExecutionAware}
 * interfaces.
 */
public abstract class AbstractExecutionAwareRequest extends AbstractHttpMessage
        implements HttpRequest, HttpExecutionAware, Cloneable {

    private final AtomicBoolean aborted;
    private final AtomicReference<Cancellable> cancellableRef;

    protected AbstractExecutionAwareRequest() {
        super();
        this.aborted = new AtomicBoolean(false);
        this.cancellableRef = new AtomicReference<Cancellable>(null);
    }

    public void abort() {
        // compareAndSet lets only the first abort call proceed. getAndSet(null) detaches the
        // registered cancellable, so it is cancelled once.
        if (this.aborted.compareAndSet(false, true)) {
            final Cancellable cancellable = this.cancellableRef.getAndSet(null);
            if (cancellable != null) {
                cancellable.cancel();
            }
        }
    }

    public boolean isAborted() {
        return this.aborted.get();
    }

    public void setCancellable(final Cancellable cancellable) {
        // After an abort, new cancellables are ignored and isAborted keeps returning true.
        if (!this.aborted.get()) {
            this.cancellableRef.set(cancellable);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so the header group and params are cloned
        // separately. The final aborted flag and cancellable reference stay shared with the
        // original.
        final AbstractExecutionAwareRequest clone = (AbstractExecutionAwareRequest) super.clone();
        clone.headergroup = CloneUtils.cloneObject(this.headergroup);
        clone.params = CloneUtils.cloneObject(this.params);
        return clone;
    }
}
