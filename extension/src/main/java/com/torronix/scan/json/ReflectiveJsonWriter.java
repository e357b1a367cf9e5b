/*
 * Serializes an object graph to a Jackson generator by reflection over public instance fields.
 * write dispatches on the runtime type: scalars, enums, lists, other collections, maps and byte
 * arrays become JSON values. Any other object is described once, cached per class, and written as
 * an object whose fields appear in name order. A type property taken from a @JsonTypeInfo
 * annotation on the class, an interface or a superclass is written first, and null fields and
 * false booleans are left out.
 */
package com.torronix.scan.json;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;

/**
 * This is a reflective JSON writer.
 * No special nomenclature and annotations are required to add new types to be written.
 *
 * Only public fields are handled.
 */
public final class ReflectiveJsonWriter {

    /**
     * Sorting by name gives a stable key order, since getFields returns fields in no particular
     * order.
     */
    private static final Comparator<Field> BY_FIELD_NAME = Comparator.comparing(Field::getName);

    private static final class ClassInfo {

        private final String typeProperty;

        private final Field[] fields;

        private ClassInfo(String typeProperty, Field[] fields) {
            this.typeProperty = typeProperty;
            this.fields = fields;
        }

    }

    /**
     * Both are set to true by the only constructor.
     */
    private final boolean omitNulls;
    private final boolean omitDefaultPrimitives;
    /**
     * Keyed by Class identity; holds only classes that reached describe, never scalars or
     * collections.
     */
    private final Map<Class<?>, ClassInfo> classInfoCache = new IdentityHashMap<>();

    public ReflectiveJsonWriter() {
        this.omitNulls = true;
        this.omitDefaultPrimitives = true;
    }

    public void write(Object o, JsonGenerator json) throws IOException {
        if (o == null) {
            json.writeNull();
            return;
        }
        // Cached bean classes are looked up first, so repeated objects of one type skip the
        // instanceof chain.
        ClassInfo classInfo = classInfoCache.get(o.getClass());
        if (classInfo != null) {
            writeFields(o, classInfo, json);
            return;
        }
        if (o instanceof String) {
            json.writeString((String) o);
        } else if (o instanceof Enum) {
            json.writeString(((Enum) o).name());
        } else if (o instanceof Long) {
            json.writeNumber((Long) o);
        } else if (o instanceof Integer) {
            json.writeNumber((Integer) o);
        } else if (o instanceof Double) {
            json.writeNumber((Double) o);
        } else if (o instanceof Float) {
            json.writeNumber((Float) o);
        } else if (o instanceof Short) {
            // Short and Byte are widened to int; Character becomes a one-character string.
            json.writeNumber(((Short) o).intValue());
        } else if (o instanceof Byte) {
            json.writeNumber(((Byte) o).intValue());
        } else if (o instanceof Character) {
            json.writeString(String.valueOf(o));
        } else if (o instanceof Boolean) {
            json.writeBoolean((Boolean) o);
        } else if (o instanceof List && o instanceof RandomAccess) {
            writeList((List<?>) o, json);
        } else if (o instanceof Collection) {
            writeCollection((Collection<?>) o, json);
        } else if (o instanceof Map) {
            writeMap((Map<?, ?>) o, json);
        } else if (o instanceof byte[]) {
            // Jackson writes this as base64 text in JSON, while Smile stores the bytes in its
            // binary form.
            json.writeBinary((byte[]) o);
        } else {
            // Anything else is treated as a bean: described once, cached, then written as an
            // object.
            classInfo = describe(o);
            classInfoCache.put(o.getClass(), classInfo);
            writeFields(o, classInfo, json);
        }
    }

    private static ClassInfo describe(Object o) {
        String typeProperty = null;
        JsonTypeInfo typeInfoAnnot = findTypeInfo(o.getClass());
        if (typeInfoAnnot != null) {
            JsonTypeInfo.Id use = typeInfoAnnot.use();
            // The type value written later is always the simple class name, so other id strategies
            // are rejected here.
            if (!use.equals(JsonTypeInfo.Id.NAME)) {
                throw new IllegalStateException("JsonTypeInfo id strategy must be NAME, found: " + use);
            }
            typeProperty = typeInfoAnnot.property();
        }
        // getFields includes inherited public fields; synthetic and static ones are dropped below.
        Field[] fieldsArray = o.getClass().getFields();
        List<Field> fields = new ArrayList<>(fieldsArray.length);
        for (Field f : fieldsArray) {
            if (!f.isSynthetic() && !Modifier.isStatic(f.getModifiers())) {
                fields.add(f);
            }
        }
        Collections.sort(fields, BY_FIELD_NAME);
        return new ClassInfo(typeProperty, fields.<Field>toArray(new Field[0]));
    }

    /**
     * Looks at the class itself, then at its directly implemented interfaces, then recurses up the
     * superclass chain, returning null at Object.
     */
    private static JsonTypeInfo findTypeInfo(Class<?> clazz) {
        JsonTypeInfo typeInfoAnnot = clazz.getAnnotation(JsonTypeInfo.class);
        if (typeInfoAnnot == null) {
            for (Class<?> anInterface : clazz.getInterfaces()) {
                if (anInterface.isAnnotationPresent(JsonTypeInfo.class)) {
                    // Two annotated interfaces on the same class are ambiguous and throw.
                    if (typeInfoAnnot != null) {
                        throw new IllegalStateException("JsonTypeInfo is declared in more than one implemented interface for class " + clazz.getSimpleName());
                    }
                    typeInfoAnnot = anInterface.getAnnotation(JsonTypeInfo.class);
                }
            }
        }

        if (typeInfoAnnot == null) {
            Class<?> superclass = clazz.getSuperclass();
            if (superclass.equals(Object.class)) {
                return null;
            }
            return findTypeInfo(superclass);
        }
        return typeInfoAnnot;
    }

    @SuppressWarnings("deprecation")
    private void writeFields(Object o, ClassInfo classInfo, JsonGenerator json) throws IOException {
        json.writeStartObject();
        if (classInfo.typeProperty != null) {
            // E.g. property "type" on class Foo starts the object as {"type":"Foo", before the
            // sorted fields.
            json.writeStringField(classInfo.typeProperty, o.getClass().getSimpleName());
        }
        for (Field f : classInfo.fields) {
            try {
                Object value = f.get(o);
                // Null fields are skipped rather than written as null.
                if (omitNulls && value == null) {
                    continue;
                }
                if (omitDefaultPrimitives && isDefaultPrimitive(f, value)) {
                    continue;
                }
                json.writeFieldName(f.getName());
                write(value, json);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        json.writeEndObject();
    }

    /**
     * Only a primitive boolean field holding false counts: an int field holding 0 boxes to Integer
     * 0, which never equals Boolean.FALSE, so it is still written.
     */
    private static boolean isDefaultPrimitive(Field field, Object value) throws IllegalAccessException {
        return field.getType().isPrimitive() && Boolean.FALSE.equals(value);
    }

    private void writeCollection(Collection<?> list, JsonGenerator json) throws IOException {
        json.writeStartArray();
        for (Object o : list) {
            write(o, json);
        }
        json.writeEndArray();
    }

    private void writeList(List<?> list, JsonGenerator json) throws IOException {
        json.writeStartArray();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            write(list.get(i), json);
        }
        json.writeEndArray();
    }

    @SuppressWarnings("unchecked")
    private void writeMap(Map<?, ?> map, JsonGenerator json) throws IOException {
        json.writeStartObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object key = entry.getKey();
            // Keys are written via toString and follow the map's iteration order; values recurse
            // through write.
            json.writeFieldName(key.toString());
            write(entry.getValue(), json);
        }
        json.writeEndObject();
    }

}
