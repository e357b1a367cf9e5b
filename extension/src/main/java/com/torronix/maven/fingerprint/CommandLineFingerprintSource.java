/*
 * Splits one command line argument into hashable pieces, separating plain text from file paths
 * under known root directories. The iterator alternates between two kinds of piece. First it emits
 * the text before the earliest known root, hashed as a string. Then it emits a check for the path
 * starting at that root, which ends at the next ',', '=', '?' or path separator. The check hashes
 * nothing; it marks the hasher invalid when the normalized path is not among the declared paths.
 */
package com.torronix.maven.fingerprint;

import com.torronix.maven.extension.internal.dep.com.google.common.base.CharMatcher;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.AbstractIterator;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

import org.gradle.internal.hash.Hashable;

class CommandLineFingerprintSource implements Iterable<Hashable> {

    private static final CharMatcher separatorMatcher = CharMatcher.anyOf(",=?").or(CharMatcher.is(File.pathSeparatorChar));
    private final String argument;
    private final Set<String> knownRoots;
    private final Set<String> declaredPaths;

    CommandLineFingerprintSource(String argument, Set<String> knownRoots, Set<String> declaredPaths) {
        this.argument = argument;
        this.knownRoots = knownRoots;
        this.declaredPaths = declaredPaths;
    }

    @Override
    public Iterator<Hashable> iterator() {
        return new AbstractIterator<Hashable>() {
            private int position = 0;
            private String pendingPath = null;

            @Override
            protected Hashable computeNext() {
                // A path found on the previous call is returned before any further scanning, so
                // text and path checks come out in argument order.
                if (pendingPath != null) {
                    final String token = pendingPath;
                    pendingPath = null;
                    return hasher -> {
                        if (!declaredPaths.contains(token)) {
                            hasher.markAsInvalid("'" + token + "' was used as a command line argument, but not declared as an input or output.");
                        }
                    };
                }
                if (position == argument.length()) {
                    return endOfData();
                }

                // Example: argument "-Dout=/w/t/x,y" with root "/w" gives start 6. The text
                // "-Dout=" is emitted, the pending path is "/w/t/x", and position moves to the ','
                // at 12. The next call returns the path check, and the one after emits ",y" and
                // ends.
                int start = nextPathStart();
                String token = textBefore(start);
                pendingPath = pathAt(start);
                // With no root left, the whole remainder was just emitted, so position jumps to
                // the end and the next call ends the data. An empty argument yields no elements at
                // all.
                position = pendingPath == null ? argument.length() : start + pendingPath.length();
                return hasher -> hasher.putString(token);
            }

            private int nextPathStart() {
                int start = -1;
                for (String path : knownRoots) {
                    int i = argument.indexOf(path, position);
                    // Keeps the smallest non-negative index over all roots. It stays -1 when no
                    // root occurs at or after position, including when knownRoots is empty.
                    if (start < 0 || (i >= 0 && i < start)) {
                        start = i;
                    }
                }
                return start;
            }

            private String textBefore(int nextPathStart) {
                if (nextPathStart < 0) {
                    return argument.substring(position);
                } else {
                    return argument.substring(position, nextPathStart);
                }
            }

            private String pathAt(int nextPathStart) {
                if (nextPathStart < 0) {
                    return null;
                }
                int separator = separatorMatcher.indexIn(argument, nextPathStart);
                int end = separator > 0 ? separator : argument.length();
                return normalize(argument.substring(nextPathStart, end));
            }

            private String normalize(String rawPath) {
                return new File(rawPath).getPath();
            }
        };
    }
}
