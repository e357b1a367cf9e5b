package com.torronix.maven.scan.extension.test.event.internal;

import java.util.Objects;

/**
 * A descriptor without a parent, as the listeners create it in the test JVM.
 */
public final class DefaultTestDescriptor implements TestDescriptor {

    private static final long serialVersionUID = 1;

    private final Long id;
    private final String className;
    private final String name;

    public DefaultTestDescriptor(Long id, String className, String name) {
        this.id = id;
        this.className = className;
        this.name = name;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getClassName() {
        return className;
    }

    @Override
    public TestDescriptor getParent() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DefaultTestDescriptor that = (DefaultTestDescriptor) o;
        return Objects.equals(id, that.id) && Objects.equals(className, that.className) && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, className, name);
    }

    @Override
    public String toString() {
        return "DefaultTestDescriptor{id=" + id + ", className='" + className + "', name='" + name + "'}";
    }
}
