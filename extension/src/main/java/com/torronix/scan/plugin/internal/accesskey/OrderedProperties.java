/*
 * Reads and writes the properties format while keeping entries in insertion order, backed by a
 * String-to-String map. load and loadFromReader wrap that map in a MapBackedProperties, so the
 * standard Properties parser puts each entry straight into it. store writes through the same
 * wrapper, optionally via HeaderCommentWriter to leave out the date line. The public constructor
 * uses a LinkedHashMap, so file order survives a load-and-store round trip, but comments in the
 * source text are not kept.
 */
package com.torronix.scan.plugin.internal.accesskey;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public final class OrderedProperties implements Serializable {

    public static final class Builder {
        private Comparator<? super String> comparator;
        private boolean suppressDate;


        public Builder withSuppressDate(boolean suppressDate) {
            this.suppressDate = suppressDate;
            return this;
        }

        public OrderedProperties build() {
            // A TreeMap ordered by the comparator replaces insertion order only when a comparator
            // has been set.
            Map<String, String> properties = (comparator != null) ? new TreeMap<>(comparator) : new LinkedHashMap<>();
            return new OrderedProperties(properties, suppressDate);
        }
    }

    private Map<String, String> entries;
    private boolean suppressDate;

    public OrderedProperties() {
        this(new LinkedHashMap<>(), false);
    }

    private OrderedProperties(Map<String, String> properties, boolean suppressDate) {
        this.entries = properties;
        this.suppressDate = suppressDate;
    }


    public String put(String key, String value) {
        return entries.put(key, value); // delegate
    }


    public String remove(String key) {
        return entries.remove(key); // delegate
    }


    // copy
    public Set<Map.Entry<String, String>> entrySet() {
        // The returned set keeps the map's entry order, and adding to or removing from it does not
        // change this object.
        return new LinkedHashSet<>(entries.entrySet());
    }


    public void load(InputStream inputStream) throws IOException {
        MapBackedProperties customProperties = new MapBackedProperties(entries);
        customProperties.load(inputStream);
    }


    public void loadFromReader(Reader reader) throws IOException {
        MapBackedProperties customProperties = new MapBackedProperties(entries);
        customProperties.load(reader);
    }

    public void store(OutputStream outputStream, String comment) throws IOException {
        MapBackedProperties customProperties = new MapBackedProperties(entries);
        // With the date suppressed, output goes through a writer using ISO-8859-1, the same
        // encoding store(OutputStream) uses. With a null comment the file then gets no header
        // lines at all.
        if (suppressDate) {
            // the writer leaves out the date comment line that store() writes
            customProperties.store(new HeaderCommentWriter(new OutputStreamWriter(outputStream, "8859_1")), comment);
        } else {
            customProperties.store(outputStream, comment);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        OrderedProperties that = (OrderedProperties) obj;
        // Entries are compared position by position, so the same pairs in a different order make
        // two objects unequal. hashCode follows the same order so it stays consistent with equals.
        return Arrays.equals(entries.entrySet().toArray(), that.entries.entrySet().toArray());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(entries.entrySet().toArray());
    }

    @Override
    public String toString() {
        return entries.toString();
    }


    // Properties that reads and writes through to the given map
    private static final class MapBackedProperties extends Properties {

        /**
         * Overriding put is what routes Properties.load into the target map. keys, keySet and
         * entrySet are overridden so that reading for store sees the target map rather than the
         * empty table this object inherits.
         */
        private final Map<String, String> target;

        private MapBackedProperties(Map<String, String> targetProperties) {
            this.target = targetProperties;
        }

        @Override
        public Object get(Object key) {
            return target.get(key); // delegate
        }

        @Override
        public Object put(Object key, Object value) {
            return target.put((String) key, (String) value); // delegate
        }

        @Override
        public String getProperty(String key) {
            return target.get(key); // delegate
        }

        @Override
        public Enumeration<Object> keys() {
            return new Vector<Object>(target.keySet()).elements();
        }

        @Override
        public Set<Object> keySet() {
            return new LinkedHashSet<>(target.keySet()); // copy
        }

        @Override
        @SuppressWarnings("unchecked")
        public Set<Map.Entry<Object, Object>> entrySet() {
            return (Set) target.entrySet(); // delegate
        }
    }

    // Holds back each comment line until the next one is complete, so the last one is never written.
    private static final class HeaderCommentWriter extends BufferedWriter {

        private static final String LINE_SEPARATOR = System.getProperty("line.separator");

        /**
         * buffer is non-null while a comment line is being collected. pendingComment holds the
         * last complete comment line, which is written only once another complete comment line
         * follows it.
         */
        private StringBuilder buffer;
        private String pendingComment;

        private HeaderCommentWriter(Writer out) {
            super(out);
        }

        @Override
        public void write(String string) throws IOException {
            if (buffer != null) {
                buffer.append(string);
                if (string.endsWith(LINE_SEPARATOR)) {
                    if (pendingComment != null) {
                        super.write(pendingComment); // delegate
                    }
                    pendingComment = buffer.toString();
                    buffer = null;
                }
            } else if (string.startsWith("#")) {
                buffer = new StringBuilder(string);
            } else {
                super.write(string); // delegate
            }
        }
    }
}
