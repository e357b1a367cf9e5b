/*
 * Gives JUnit 4 descriptions, each paired with an optional failure, long ids by delegating to a
 * hash-based id mapper. The hash covers the class and method names and whether the node is a test.
 * It then adds each child recursively and, last, the failure: its class, message, annotation
 * names, stack frames and causes. Collisions are handled by the underlying mapper.
 */
package com.torronix.maven.scan.extension.test.listener.junit4;

import com.torronix.hashing.HashIdMapper;
import com.torronix.hashing.HashSink;
import com.torronix.hashing.Hasher;
import com.torronix.hashing.IdMapper;
import com.torronix.maven.scan.extension.test.listener.mapping.TypedIdMapper;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.runner.Description;

public final class DescriptionIdMapper implements TypedIdMapper<DescriptionWithFailure, Long> {

    private static final Hasher<DescriptionWithFailure> DESCRIPTION_HASHER = new Hasher<DescriptionWithFailure>() {
        @Override
        public void hash(DescriptionWithFailure input, HashSink spec) {
            spec.put(DescriptionNames.className(input.description));
            spec.put(DescriptionNames.methodName(input.description));
            spec.put(input.description.isTest());
            for (Description child : input.description.getChildren()) {
                // Children are hashed without a failure, so only the top-level failure enters the
                // hash.
                DESCRIPTION_HASHER.hash(DescriptionWithFailure.of(child), spec);
            }
            hashFailure(spec, input.failure);
        }

        private void hashFailure(HashSink spec, Throwable failure) {
            if (failure != null) {
                spec.put(failure.getClass().getName());
                // Goes through safeMessage so that a getMessage which throws does not abort
                // hashing.
                spec.put(safeMessage(failure));
                spec.put(annotationNames(failure.getClass()));
                for (StackTraceElement stackTraceElement : failure.getStackTrace()) {
                    spec.put(stackTraceElement.getClassName());
                    spec.put(stackTraceElement.getMethodName());
                    spec.put(stackTraceElement.getFileName());
                    // Each frame adds class, method, file and line, so the same failure thrown
                    // from another line gives a different hash.
                    spec.put(stackTraceElement.getLineNumber());
                }
                if (failure.getCause() != null) {
                    // Each cause is appended after the frames of the throwable that wraps it.
                    hashFailure(spec, failure.getCause());
                }
            }
        }
    };

    private final IdMapper<DescriptionWithFailure> idMapper;

    public DescriptionIdMapper() {
        this.idMapper = HashIdMapper.create(DESCRIPTION_HASHER);
    }

    @Override
    public Long assign(DescriptionWithFailure input) {
        return idMapper.assign(input);
    }

    @Override
    public Long getOrAssign(DescriptionWithFailure input) {
        return idMapper.getOrAssign(input);
    }

    @Override
    public Long get(DescriptionWithFailure input) {
        return idMapper.get(input);
    }

    @Override
    public Long release(DescriptionWithFailure input) {
        return idMapper.release(input);
    }

    private static String safeMessage(Throwable t) {
        try {
            return t.getMessage();
        } catch (RuntimeException rex) {
            // Returns null when getMessage throws a runtime exception, and null is what gets
            // hashed.
            return null;
        }
    }

    private static List<String> annotationNames(Class<?> cls) {
        Set<String> anns = new HashSet<>();
        for (Annotation annotation : cls.getAnnotations()) {
            anns.add(annotation.annotationType().getName());
        }
        // The set drops duplicate names. The list follows the set's iteration order, not the
        // declaration order.
        return new ArrayList<>(anns);
    }
}
