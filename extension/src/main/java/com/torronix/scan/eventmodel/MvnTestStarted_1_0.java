package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

@MavenVersion
@MavenExtensionVersion
public class MvnTestStarted_1_0 implements EventData {
    public final long goalId;
    public final long id;
    public final String name;
    public final String className;

    @JsonCreator
    public MvnTestStarted_1_0(
        long goalId,
        long id,
        String name,
        String className
    ) {
        this.goalId = goalId;
        this.id = id;
        this.name = Preconditions.checkNotNull(name);
        this.className = Preconditions.checkNotNull(className);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MvnTestStarted_1_0 that = (MvnTestStarted_1_0) o;

        if (goalId != that.goalId) return false;
        if (id != that.id) return false;
        if (!name.equals(that.name)) return false;
        return className.equals(that.className);
    }

    @Override
    public int hashCode() {
        int result = (int) (goalId ^ (goalId >>> 32));
        result = 31 * result + (int) (id ^ (id >>> 32));
        result = 31 * result + name.hashCode();
        result = 31 * result + className.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "MvnTestStarted_1_0{" +
            "goalId=" + goalId +
            ", id=" + id +
            ", name=" + name +
            ", className=" + className +
            '}';
    }
}
