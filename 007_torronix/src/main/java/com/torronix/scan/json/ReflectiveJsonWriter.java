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

/*
  This writer uses reflection to serialize object graphs to JSON.
 */
public final class ReflectiveJsonWriter {

    private static final Comparator<Field> FIELD_NAME_ORDER = Comparator.comparing(Field::getName);

    private final boolean omitNulls = true;
    private final boolean omitDefaultPrimitives = true;

    private final static class ClassInfo {
        private final String typeProperty;
        private final Field[] fields;

        private ClassInfo(String typeProperty, Field[] fields) {
            this.typeProperty = typeProperty;
            this.fields = fields;
        }
    }

    private final Map<Class<?>, ClassInfo> classInfoCache = new IdentityHashMap<>();

    public void write(Object o, JsonGenerator json) throws IOException {
        if (o == null) {
            json.writeNull();
            return;
        }

        ClassInfo classInfo = classInfoCache.get(o.getClass());
        if (classInfo != null) {
            writeObject(o, classInfo, json);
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
        } else if (o instanceof Boolean) {
            json.writeBoolean((Boolean) o);
        } else if (o instanceof List && (o instanceof RandomAccess)) {
            writeList((List) o, json);
        } else if (o instanceof Collection) {
            writeCollection((Collection) o, json);
        } else if (o instanceof Map) {
            writeMap((Map<?, ?>) o, json);
        } else if (o instanceof byte[]) {
            byte[] bytes = (byte[]) o;
            json.writeBinary(bytes);
        } else {
            classInfo = describeClass(o);
            classInfoCache.put(o.getClass(), classInfo);
            writeObject(o, classInfo, json);
        }
    }

    private static ClassInfo describeClass(Object o) {
        String typeProperty = null;
        JsonTypeInfo typeInfoAnnot = findTypeInfo(o.getClass());
        if (typeInfoAnnot != null) {
            JsonTypeInfo.Id use = typeInfoAnnot.use();
            if (!use.equals(JsonTypeInfo.Id.NAME)) {
                throw new IllegalStateException("JsonTypeInfo id strategy must be NAME, found: " + use);
            }
            typeProperty = typeInfoAnnot.property();
        }

        Field[] fieldsArray = o.getClass().getFields();
        List<Field> fields = new ArrayList<>(fieldsArray.length);
        for (Field f : fieldsArray) {
            if (!f.isSynthetic() && !Modifier.isStatic(f.getModifiers())) {
                fields.add(f);
            }
        }

        // sort fields to get a consistent order
        Collections.sort(fields, FIELD_NAME_ORDER);
        return new ClassInfo(typeProperty, fields.toArray(new Field[0]));
    }

    private static JsonTypeInfo findTypeInfo(Class<?> clazz) {
        JsonTypeInfo typeInfoAnnot = clazz.getAnnotation(JsonTypeInfo.class);
        if (typeInfoAnnot == null) {
            for (Class<?> anInterface : clazz.getInterfaces()) {
                if (anInterface.isAnnotationPresent(JsonTypeInfo.class)) {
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
            } else {
                return findTypeInfo(superclass);
            }
        }
        return typeInfoAnnot;
    }

    private void writeObject(Object o, ClassInfo classInfo, JsonGenerator json) throws IOException {
        json.writeStartObject();
        if (classInfo.typeProperty != null) {
            json.writeStringField(classInfo.typeProperty, o.getClass().getSimpleName());
        }
        for (Field f : classInfo.fields) {
            try {
                Object value = f.get(o);
                if ((!omitNulls || value != null) && (!omitDefaultPrimitives || !isDefaultPrimitive(f, value))) {
                    json.writeFieldName(f.getName());
                    write(value, json);
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        json.writeEndObject();
    }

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
        for (int i = 0, size = list.size(); i < size; i++) {
            write(list.get(i), json);
        }
        json.writeEndArray();
    }

    private void writeMap(Map<?, ?> map, JsonGenerator json) throws IOException {
        json.writeStartObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object key = entry.getKey();
            json.writeFieldName(key.toString());
            write(entry.getValue(), json);
        }
        json.writeEndObject();
    }
}
