package com.torronix.maven.common.ids.scope;

/**
 * The id of a scope a build runs in, such as its workspace.
 */
public abstract class ScopeId {

    public final UniqueId id;

    protected ScopeId(UniqueId id) {
        this.id = id;
    }

    public String asString() {
        return id.asString();
    }

}
