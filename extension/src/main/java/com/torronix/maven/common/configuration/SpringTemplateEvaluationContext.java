package com.torronix.maven.common.configuration;

import com.torronix.maven.extension.internal.dep.org.apache.commons.codec.binary.Hex;
import com.torronix.scan.eventmodel.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.maven.project.MavenProject;

public interface SpringTemplateEvaluationContext extends MavenTemplateEvaluationContext {

    @Nullable
    MavenProject getPom();

    Map<String, String> getEnv();

    @Nullable
    String getUsername();

    @Nullable
    List<String> getIpAddresses();

    /**
     * {@code true} if the given argument is "false", "0", "0.0", or "null"; otherwise, {@code false}.
     */
    default boolean isFalse(@Nullable Object arg) {
        // String.valueOf turns null into "null", so a null argument counts as false.
        String str = String.valueOf(arg);
        // Matching ignores case but not whitespace. "FALSE" is false, while " false" and "0.00"
        // are true.
        return Stream.of("false", "0", "0.0", "null").anyMatch(it -> it.equalsIgnoreCase(str));
    }

    /**
     * {@code true} if the given argument is not "false", "0", "0.0", or "null"; otherwise, {@code false}.
     */
    default boolean isTrue(@Nullable Object arg) {
        return !isFalse(arg);
    }

    /**
     * Returns the hex-encoded SHA-512 hash of the given string.
     * If the argument is a list, then a list will be returned containing the hex encoded values.
     */
    @Nullable
    default Object sha512(@Nullable Object value) {
        // Null stays null, and null list elements stay null in the returned list.
        if (value == null) {
            return null;
        }
        if (value instanceof List) {
            //noinspection unchecked,rawtypes
            return ((List) value).stream().map(this::sha512).collect(Collectors.<String>toList());
        }
        String str = value.toString();
        try {
            // The digest is 64 bytes, so the lowercase hex string always has 128 characters.
            byte[] digest = MessageDigest.getInstance("SHA-512").digest(str.getBytes(StandardCharsets.UTF_8));
            return Hex.encodeHexString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

}
