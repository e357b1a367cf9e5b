package com.torronix.maven.buildcache.fingerprint;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Function;

/**
 * Uses the delegate cache only for paths below the base directory; everything else is hashed directly.
 */
class PathScopedFingerprintCache implements org.a.a.a.a.a.e {

    private final Path basedir;
    private final org.a.a.a.a.a.e delegate;

    public PathScopedFingerprintCache(Path basedir, org.a.a.a.a.a.e delegate) {
        this.basedir = basedir;
        this.delegate = delegate;
    }

    @Override
    public org.a.c.c.c a(String absolutePath, org.a.c.c.c key, Function<org.a.c.c.c, org.a.c.c.c> hasher) {
        // Path.startsWith compares whole name elements, so "/repo2/x" is not under "/repo". The
        // check is lexical and resolves neither ".." nor symlinks.
        if (Paths.get(absolutePath).startsWith(basedir)) {
            return delegate.a(absolutePath, key, hasher);
        } else {
            return hasher.apply(key);
        }
    }
}
