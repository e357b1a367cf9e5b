/*
 * Request base that keeps its abort flag and its cancellable in atomic fields, so that different
 * threads can read and set them. A cancellable is recorded only while the request is not aborted.
 * Cloning replaces the header group and the params with copies of their own.
 */
package com.torronix.maven.extension.internal.dep.org.apache.http.client.methods;

import com.torronix.maven.extension.internal.dep.org.apache.http.HttpRequest;
import com.torronix.maven.extension.internal.dep.org.apache.http.client.utils.CloneUtils;
import com.torronix.maven.extension.internal.dep.org.apache.http.concurrent.Cancellable;
import com.torronix.maven.extension.internal.dep.org.apache.http.message.AbstractHttpMessage;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Abstract execution aware request.
 */
public abstract class AbstractExecutionAwareRequest extends AbstractHttpMessage implements Cloneable,
        HttpRequest, HttpExecutionAware {
    private final AtomicBoolean aborted = new AtomicBoolean(false);
    private final AtomicReference<Cancellable> cancellableRef = new AtomicReference<Cancellable>(null);

    protected AbstractExecutionAwareRequest() {
        super();
    }

    @Override
    public boolean isAborted() {
        return this.aborted.get();
    }

    @Override
    public void setCancellable(final Cancellable cancellable) {
        // Once the request is aborted, later cancellables are dropped instead of stored.
        if (!this.aborted.get()) {
            this.cancellableRef.set(cancellable);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        final AbstractExecutionAwareRequest clone = (AbstractExecutionAwareRequest) super.clone();
        // super.clone copies fields shallowly, so without these two lines the clone and the
        // original would share one header group and one params object.
        clone.headergroup = CloneUtils.cloneObject(this.headergroup);
        clone.params = CloneUtils.cloneObject(this.params);
        return clone;
    }

}
