package org.gradle.caching.internal;

import java.io.File;

import org.gradle.internal.file.TreeType;

/**
 * Something whose output trees can be stored in and restored from the cache.
 */
public interface CacheableEntity {
    String getIdentity();

    String getDisplayName();

    void visitTrees(CacheableTreeVisitor visitor);

    interface CacheableTreeVisitor {
        /**
         * The root is null when the tree has no location.
         */
        void visitTree(String name, TreeType type, File root);
    }
}
