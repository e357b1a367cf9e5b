/*
 * Turns file notations into absolute files relative to a fixed base directory. resolveFile handles
 * a single notation, and resolveFiles resolves each element of an iterable, an array or a single
 * object the same way, returning an immutable list.
 */
package com.torronix.maven.extraction;

import com.torronix.maven.mojo.config.property.FileResolver;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Streams;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

final class PathFileResolver implements FileResolver {

    private final Path baseDir;

    PathFileResolver(Path baseDir) {
        this.baseDir = baseDir;
    }

    @Override
    public File resolveFile(Object notation) {
        File file = toFile(notation);
        // Absolute files are returned as given, without normalization; relative ones are joined to
        // the base and normalized, e.g. base /work/app and "target/../out" give /work/app/out.
        if (file.isAbsolute()) {
            return file;
        } else {
            return baseDir.resolve(file.getPath()).normalize().toFile();
        }
    }

    private static File toFile(Object elem) {
        if (elem instanceof String) {
            return new File((String) elem);
        } else if (elem instanceof java.nio.file.Path) {
            return ((Path) elem).toFile();
        } else if (elem instanceof URI) {
            // java.io.File accepts only an absolute file: URI here and throws
            // IllegalArgumentException otherwise.
            return new File((URI) elem);
        } else {
            // Any other notation must already be a File for this cast to succeed.
            return (File) elem;
        }
    }

    @Override
    public List<File> resolveFiles(Object notation) {
        return toStream(notation).map(this::resolveFile)
            .collect(ImmutableList.toImmutableList());
    }

    private static Stream<? > toStream(Object notation) {
        // Iterables are checked before arrays; elements are not flattened further, so each one
        // must be a single notation.
        if (notation instanceof Iterable<?>) {
            return Streams.stream((Iterable<?>) notation);
        } else if (notation.getClass().isArray()) {
            return Stream.of((Object[]) notation);
        } else {
            return Stream.of(notation);
        }
    }
}
