/*
 * Lookup hooks that map a requested type to a JsonDeserializer, with one method for each kind of
 * type: enums, tree nodes, beans, reference types, arrays, collections and maps, plus the looser
 * collection-like and map-like kinds. Every method receives the DeserializationConfig and a
 * BeanDescription. The reference and container methods also get the TypeDeserializer and
 * JsonDeserializer already chosen for their contents, and the map methods also get a
 * KeyDeserializer, so an implementation can build on those instead of resolving them itself. By
 * the Jackson convention, an implementation returns null for a type it does not handle, and the
 * caller then moves on to other sources.
 */
package com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.deser;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.BeanDescription;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.DeserializationConfig;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.JavaType;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.JsonDeserializer;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.JsonMappingException;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.JsonNode;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.KeyDeserializer;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.type.ArrayType;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.type.CollectionLikeType;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.type.CollectionType;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.type.MapLikeType;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.type.MapType;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.type.ReferenceType;

/**
 * API for finding deserializers for values of various kinds of types.
 */
public interface Deserializers
{
    /**
     * Takes a raw Class, not a JavaType, so no generic type information reaches an enum lookup.
     */
    JsonDeserializer<?> findEnumDeserializer(Class<?> type,
            DeserializationConfig config, BeanDescription originDesc)
        throws JsonMappingException;

    /**
     * The bound on nodeType lets a caller ask for a deserializer of one specific JsonNode
     * subclass.
     */
    JsonDeserializer<?> findTreeNodeDeserializer(Class<? extends JsonNode> nodeType,
            DeserializationConfig config, BeanDescription originDesc)
        throws JsonMappingException;

    /**
     * Receives the full JavaType, so the lookup can see the generic parameters of the bean type.
     */
    JsonDeserializer<?> findBeanDeserializer(JavaType type,
            DeserializationConfig config, BeanDescription originDesc)
        throws JsonMappingException;

    /**
     * The two content arguments belong to the referenced value, not to the reference wrapper
     * itself.
     */
    JsonDeserializer<?> findReferenceDeserializer(ReferenceType refType,
            DeserializationConfig config, BeanDescription beanDesc,
            TypeDeserializer contentTypeDeserializer, JsonDeserializer<?> contentDeserializer)
        throws JsonMappingException;

    /**
     * The element arguments apply to each array element.
     */
    JsonDeserializer<?> findArrayDeserializer(ArrayType type,
            DeserializationConfig config, BeanDescription beanDesc,
            TypeDeserializer elementTypeDeserializer, JsonDeserializer<?> elementDeserializer)
        throws JsonMappingException;

    /**
     * The element arguments apply to each collection element, and the returned deserializer builds
     * the whole collection.
     */
    JsonDeserializer<?> findCollectionDeserializer(CollectionType type,
            DeserializationConfig config, BeanDescription beanDesc,
            TypeDeserializer elementTypeDeserializer, JsonDeserializer<?> elementDeserializer)
        throws JsonMappingException;

    /**
     * Same contract as findCollectionDeserializer, for collection-like types that are not
     * CollectionType.
     */
    JsonDeserializer<?> findCollectionLikeDeserializer(CollectionLikeType type,
            DeserializationConfig config, BeanDescription beanDesc,
            TypeDeserializer elementTypeDeserializer, JsonDeserializer<?> elementDeserializer)
        throws JsonMappingException;

    /**
     * keyDeserializer handles the map keys, while the element arguments handle the values.
     */
    JsonDeserializer<?> findMapDeserializer(MapType mapType,
            DeserializationConfig config, BeanDescription beanDesc,
            KeyDeserializer keyDeserializer,
            TypeDeserializer elementTypeDeserializer, JsonDeserializer<?> elementDeserializer)
        throws JsonMappingException;

    /**
     * Map-like counterpart of findMapDeserializer, with the same split between key and value
     * arguments.
     */
    JsonDeserializer<?> findMapLikeDeserializer(MapLikeType type,
            DeserializationConfig config, BeanDescription beanDesc,
            KeyDeserializer keyDeserializer,
            TypeDeserializer elementTypeDeserializer, JsonDeserializer<?> elementDeserializer)
        throws JsonMappingException;
}
