/*
 * Wraps another descriptor and adds a parent to it. The id, name and class name come from the
 * wrapped descriptor, while getParent returns the parent given to the constructor. Equality and
 * hash code combine the wrapped descriptor and the parent, so two wrappers around one descriptor
 * with different parents are unequal.
 */
package com.torronix.maven.scan.extension.test.event.internal;

import javax.annotation.Nullable;

public final class ParentAwareTestDescriptor implements TestDescriptor {

    private static final long serialVersionUID = 1;

    private final TestDescriptor delegate;
    private final TestDescriptor parent;

    public ParentAwareTestDescriptor(TestDescriptor delegate, TestDescriptor parent) {
        this.delegate = delegate;
        this.parent = parent;
    }

    /**
     * Returns the wrapped descriptor without the parent that was added to it.
     */
    public TestDescriptor getDescriptor() {
        return delegate;
    }


    @Override
    public Long getId() {
        return delegate.getId();
    }

    @Nullable
    @Override
    public String getName() {
        return delegate.getName();
    }

    @Nullable
    @Override
    public String getClassName() {
        return delegate.getClassName();
    }

    @Nullable
    @Override
    public TestDescriptor getParent() {
        return parent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ParentAwareTestDescriptor that = (ParentAwareTestDescriptor) o;

        if (!delegate.equals(that.delegate)) return false;
        // Both fields are dereferenced here and in hashCode, so equals and hashCode work only when
        // the delegate and the parent are both non-null.
        return parent.equals(that.parent);
    }

    @Override
    public int hashCode() {
        int result = delegate.hashCode();
        result = 31 * result + parent.hashCode();
        return result;
    }
}
