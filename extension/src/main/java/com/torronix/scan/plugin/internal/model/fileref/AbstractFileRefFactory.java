package com.torronix.scan.plugin.internal.model.fileref;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Makes references to files: relative to the deepest known root that holds the file, else absolute.
 *
 * @param <K> the root type
 * @param <R> the file reference
 */
public abstract class AbstractFileRefFactory<K extends Comparable<K>, R> {

    private final Map<K, String> rootPaths;

    protected AbstractFileRefFactory(Map<K, String> rootPaths) {
        this.rootPaths = Collections.unmodifiableMap(new LinkedHashMap<>(rootPaths));
    }

    /**
     * The absolute path of each root, by root type.
     */
    public Map<K, String> rootPaths() {
        return rootPaths;
    }

    /**
     * A file under a root becomes a path relative to it with '/' separators, e.g. "src/main/java/A.java".
     */
    public R create(File file) {
        Path path = file.getAbsoluteFile().toPath().normalize();
        K bestRoot = null;
        Path bestRootPath = null;
        for (Map.Entry<K, String> root : rootPaths.entrySet()) {
            Path rootPath = new File(root.getValue()).toPath().normalize();
            if (path.startsWith(rootPath) && (bestRootPath == null || rootPath.getNameCount() > bestRootPath.getNameCount())) {
                bestRoot = root.getKey();
                bestRootPath = rootPath;
            }
        }
        if (bestRoot == null) {
            return newAbsoluteFileRef(path.toString());
        }
        return newFileRef(bestRoot, bestRootPath.relativize(path).toString().replace(File.separatorChar, '/'));
    }

    protected abstract R newFileRef(K rootType, String path);

    protected abstract R newAbsoluteFileRef(String filePath);

    public abstract static class Builder<K extends Comparable<K>, R> {

        private final Map<K, String> rootPaths = new LinkedHashMap<>();

        protected Builder<K, R> withRoot(K rootType, File root) {
            rootPaths.put(rootType, root.getAbsoluteFile().toPath().normalize().toString());
            return getSelf();
        }

        public Object create() {
            return newFactory(new LinkedHashMap<>(rootPaths));
        }

        protected abstract Builder<K, R> getSelf();

        protected abstract Object newFactory(Map<K, String> rootPaths);
    }

}
