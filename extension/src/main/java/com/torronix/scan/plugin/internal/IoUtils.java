/*
 * Static helpers shared across the plugin code: collection conversion, string joining, stream
 * copying and reading, exception propagation, byte-array list comparison and plugin artifact
 * naming. No instance state is kept, and the only shared value is the platform line separator that
 * join uses. transform, keyList and valueList return an immutable empty list for empty input and a
 * new mutable list otherwise. Callers should therefore not add to such a result unless the input
 * was non-empty.
 */
package com.torronix.scan.plugin.internal;

import com.torronix.maven.extension.internal.dep.com.google.common.base.Preconditions;
import com.torronix.scan.eventmodel.Nullable;
import com.torronix.scan.version.BuildToolType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.function.Function;

public final class IoUtils {

    /**
     * Read from the running system, so joined text uses different line endings on different
     * platforms.
     */
    public static final String LINE_SEPARATOR = System.lineSeparator();

    /**
     * Empty input returns an immutable empty list. Any other input returns a new ArrayList in the
     * collection's iteration order. A null collection throws.
     */
    public static <I, O> List<O> transform(Collection<? extends I> in, Function<? super I, ? extends O> f) {
        if (in.isEmpty()) {
            return Collections.emptyList();
        }

        List<O> out = new ArrayList<>(in.size());
        in.forEach(i -> out.add(f.apply(i)));
        return out;
    }

    public static boolean isNullOrEmpty(@Nullable String str) {
        return str == null || str.isEmpty();
    }

    public static String join(String... arguments) {
        return join(Arrays.asList(arguments));
    }

    public static String join(Collection<String> arguments) {
        return join(arguments, null);
    }

    public static String join(Collection<String> arguments, @Nullable String indentation) {
        return joinLines(arguments, indentation, LINE_SEPARATOR);
    }

    public static String joinWithSeparator(Collection<String> arguments, String separator) {
        return joinLines(arguments, null, separator);
    }

    /**
     * When indentation is given it prefixes every element, and the separator goes only between
     * elements. So ["a","b"] with indentation "  " and separator "," gives "  a,  b". The
     * single-element branch produces the same text the loop would.
     */
    private static String joinLines(Collection<String> arguments,
                                    @Nullable String indentation,
                                    String separator) {
        if (arguments.isEmpty()) {
            return "";
        }
        if (arguments.size() == 1) {
            return (indentation != null ? indentation : "") + arguments.iterator().next();
        } else {
            StringBuilder builder = new StringBuilder();
            int size = arguments.size();
            int i = 0;
            for (String argument : arguments) {
                if (indentation != null) {
                    builder.append(indentation);
                }
                builder.append(argument);
                i++;
                if (i < size) {
                    builder.append(separator);
                }
            }
            return builder.toString();
        }
    }

    /**
     * Neither stream is flushed or closed here, so the caller keeps ownership of both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = in.read(buffer)) != -1) {
            out.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Only Exceptions are swallowed; Errors still propagate.
     */
    public static void closeQuietly(@Nullable AutoCloseable resource) {
        if (resource != null) {
            try {
                resource.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * This method also closes the input stream, so the caller gives up ownership of it. An
     * existing destination file is overwritten. Because the flush runs inside the try, write
     * errors propagate, while failures on close are dropped.
     */
    public static void copy(InputStream in, File dst) throws IOException {
        BufferedOutputStream rw = null;
        try {
            rw = new BufferedOutputStream(new FileOutputStream(dst));
            IoUtils.copy(in, rw);
            rw.flush();
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(rw);
        }
    }

    @Nullable
    public static <T> List<T> nullIfEmpty(List<T> list) {
        // A null list throws instead of returning null.
        return list.isEmpty() ? null : list;
    }

    @Nullable
    public static <K, V> Map<K, V> nullIfEmpty(Map<K, V> map) {
        return map.isEmpty() ? null : map;
    }

    public static <K> List<K> keyList(@Nullable Map<K, ?> map) {
        if (map == null || map.isEmpty()) {
            return Collections.emptyList();
        }
        // Returns a new modifiable copy in the map's iteration order. Null or empty maps get the
        // shared immutable empty list.
        return new ArrayList<>(map.keySet());
    }

    public static <V> List<V> valueList(@Nullable Map<?, V> map) {
        if (map == null || map.isEmpty()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(map.values());
    }

    public static boolean isEmpty(@Nullable Collection<?> list) {
        return list == null || list.isEmpty();
    }

    public static <E> ArrayList<E> newArrayList(E... elements) {
        //noinspection ConstantConditions
        Preconditions.checkNotNull(elements);

        // Avoid integer overflow when a large array is passed in
        int capacity = capacityFor(elements.length);
        // For 100 elements the capacity is 5 + 100 + 10 = 115, and an empty array gives 5.
        ArrayList<E> list = new ArrayList<>(capacity);
        Collections.addAll(list, elements);
        return list;

    }

    public static <T> List<T> appendTo(@Nullable List<T> list, T instance) {
        // The given list is changed in place, so it must be modifiable. Either that same list or
        // the new one is returned.
        list = list == null ? new ArrayList<>() : list;
        list.add(instance);
        return list;
    }

    private static int capacityFor(int arraySize) {
        Preconditions.checkArgument(arraySize >= 0, "arraySize");

        // Avoid integer overflow when a large array is passed in
        return toIntSaturated(5L + arraySize + (arraySize / 10));
    }

    private static int toIntSaturated(long value) {
        if (value > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        if (value < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) value;
    }

    /**
     * Arrays are compared by content, so this matches byteArrayListHashCode, which hashes content.
     */
    public static boolean byteArrayListsEqual(@Nullable List<byte[]> l,
                                          @Nullable List<byte[]> r) {
        // The same reference counts as equal, which includes both lists being null. Otherwise
        // sizes are compared first, then each pair of arrays by content, in order.
        if (l == r) {
            return true;
        } else if (l == null || r == null) {
            return false;
        }

        if (l.size() != r.size()) {
            return false;
        }

        for (int i = 0; i < l.size(); i++) {
            // Elements may be null, which Arrays.equals handles
            if (!Arrays.equals(l.get(i), r.get(i))) {
                return false;
            }
        }
        return true;

    }

    /**
     * Uses the List.hashCode formula on array contents, so lists equal under byteArrayListsEqual hash
     * alike.
     */
    public static int byteArrayListHashCode(List<byte[]> list) {
        int result = 1;
        for (byte[] e : list) {
            // For a list holding one array {1}, Arrays.hashCode gives 31 + 1 = 32, so the result
            // is 31 * 1 + 32 = 63. A null list throws.
            result = 31 * result + (e == null ? 0 : Arrays.hashCode(e));
        }
        return result;
    }


    /**
     * Errors are thrown, never returned. Callers write "throw propagate(e)" so the compiler sees
     * the method exit.
     */
    public static RuntimeException propagate(Throwable exception) {
        // Checked exceptions are wrapped with the original as the cause. Runtime exceptions are
        // returned unchanged.
        if (exception instanceof Error) {
            throw (Error) exception;
        }
        if (exception instanceof RuntimeException) {
            return (RuntimeException) exception;
        }
        return new RuntimeException(exception);
    }

    public static <T> Map<T, Integer> indexMap(List<T> list) {
        if (list.isEmpty()) {
            return Collections.emptyMap();
        }

        ListIterator<T> it = list.listIterator();

        Map<T, Integer> indexMap = new HashMap<>(list.size());
        while (it.hasNext()) {
            // previousIndex, read right after next, is the index of the element just returned.
            // putIfAbsent keeps the first index for duplicates, so ["a","b","a"] maps a to 0 and b
            // to 1.
            indexMap.putIfAbsent(it.next(), it.previousIndex());
        }
        return indexMap;
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN")
    public static File childFile(File parentFile, String childPath) {
        return new File(parentFile, childPath);
    }

    public static String readToString(InputStream inputStream) {
        // Bytes are decoded as UTF-8. Closing the reader also closes inputStream, and read errors
        // are rethrown as UncheckedIOException.
        try (Reader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[8192];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, read);
            }
            return builder.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String pluginArtifactName(BuildToolType buildToolType) {
        String prefix = buildToolType.id();
        // GRADLE and SBT share the "-plugin" suffix, and MAVEN uses "-extension". Any other build
        // tool type falls through to an empty string.
        switch (buildToolType) {
            case GRADLE:
            case SBT:
                return prefix + "-plugin";
            case MAVEN:
                return prefix + "-extension";
        }
        return "";
    }

}
