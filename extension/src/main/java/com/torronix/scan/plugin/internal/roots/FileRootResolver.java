/*
 * Maps a file to a path relative to one of several typed root directories, or to its absolute path
 * when no root contains it. The Builder collects roots in a TreeSet ordered longest path first and
 * copies them into an insertion-ordered map. As a result, resolvePath tries the most specific root
 * first. Subclasses turn the root type and relative path, or the absolute path, into their result
 * type M.
 */
package com.torronix.scan.plugin.internal.roots;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public abstract class FileRootResolver<R extends Comparable<R>, M> {

    private final Map<R, String> rootPaths;

    protected FileRootResolver(Map<R, String> rootPaths) {
        this.rootPaths = Collections.unmodifiableMap(rootPaths);
    }

    public final Map<R, String> getRootPaths() {
        return rootPaths;
    }

    public final M resolve(File file) {
        // Both file and roots use absolute paths, so a relative file resolves against the working
        // directory.
        return resolvePath(file.getAbsolutePath());
    }

    protected abstract M resolveRelative(R rootType, String relativePath);

    protected abstract M resolveAbsolute(String absolutePath);

    private M resolvePath(String filePath) {
        for (Map.Entry<R, String> fileRefRoot : rootPaths.entrySet()) {
            R rootType = fileRefRoot.getKey();
            String rootPath = fileRefRoot.getValue();
            // The root directory itself yields an empty relative path.
            if (filePath.equals(rootPath)) {
                return resolveRelative(rootType, "");
            }

            // Appending the separator keeps root /a from matching /ab/x. Example: with roots /a
            // and /a/b, file /a/b/c is tried against /a/b first and gives c.
            if (filePath.startsWith(rootPath + File.separator)) {
                // The extra 1 skips the separator after the root.
                return resolveRelative(rootType, filePath.substring(rootPath.length() + 1));
            }
        }

        return resolveAbsolute(filePath);
    }

    /**
     * S is the concrete builder type, returned by self so that addRoot calls can be chained; F is
     * the built product.
     */
    protected static abstract class Builder<R extends Comparable<R>, F, S extends Builder<R, F, S>>  {

        private final Set<RootEntry<R>> roots = new TreeSet<>();

        protected abstract S self();

        protected final S addRoot(R type, File file) {
            roots.add(new RootEntry<R>(type, file.getAbsolutePath()));
            return self();
        }

        protected abstract F create(Map<R, String> rootPaths);

        public final F build() {
            // LinkedHashMap keeps the TreeSet's ordering, which resolvePath relies on for picking
            // the most specific root.
            Map<R, String> map = new LinkedHashMap<R, String>(roots.size());
            for (RootEntry<R> root : roots) {
                map.put(root.type, root.path);
            }
            return create(Collections.unmodifiableMap(map));
        }

    }

    /**
     * Implements raw Comparable so that TreeSet can order entries; compareTo casts and delegates
     * to compareEntries.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static final class RootEntry<R extends Comparable<R>> implements Comparable {

        public final R type;
        public final String path;

        RootEntry(R type, String path) {
            this.type = type;
            this.path = path;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            RootEntry<R> entry = (RootEntry<R>) o;
            return type == entry.type && path.equals(entry.path);
        }

        @Override
        public int hashCode() {
            int result = type.hashCode();
            result = 31 * result + path.hashCode();
            return result;
        }

        @Override
        public int compareTo(Object o) {
            return compareEntries((RootEntry<R>) o);
        }

        // Longer paths sort first so the most specific root matches
        public int compareEntries(RootEntry<R> o) {
            // A difference of lengths, not a comparison of text. Equal lengths fall back to the
            // root types' natural order.
            int r = o.path.length() - path.length();
            if (r == 0) {
                return type.compareTo(o.type);
            } else {
                return r;
            }
        }

    }

}
