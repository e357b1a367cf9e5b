package com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.core;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;

/**
 * Abstract class that defines the interface for objects that can read and write
 * JSON content using the streaming API.
 */
public abstract class ObjectCodec extends TreeCodec
{
    /**
     * Protected so only subclasses can create codecs.
     */
    protected ObjectCodec() { }

    /**
     * Method to deserialize Json content into a Java type, reference
     * to which is passed as argument.
     *
     * @param <T> Nominal type parameter for value type to bind JSON to
     *
     * @param p Parser used for reading JSON content
     * @param valueTypeRef Type to use for binding
     *
     * @return Deserialized value
     */
    public abstract <T> T readValue(JsonParser p, TypeReference<?> valueTypeRef) throws IOException;

    /**
     * Method to deserialize Json content into a non-container Java type.
     *
     * @param <T> Nominal type parameter for value type to bind JSON to
     *
     * @param p Parser used for reading JSON content
     * @param valueType Type to deserialize json into
     *
     * @return Deserialized value
     */
    public abstract <T> T readValue(JsonParser p, Class<T> valueType) throws IOException;

    /**
     * Method to serialize given Java Object, using generator
     * provided.
     *
     * @param gen Generator used to output resulting Json content
     * @param value Java object to serialize
     */
    public abstract void writeValue(JsonGenerator gen, Object value) throws IOException;

    /**
     * @deprecated use {@link #getFactory} instead.
     *
     * @return {@link JsonFactory} associated with this codec
     */
    @Deprecated
    public JsonFactory getJsonFactory() {
        // Forwards to getFactory, so a subclass overriding only getFactory serves both getters;
        // overriding neither makes these two calls recurse until the stack overflows.
        return getFactory();
    }

    /**
     * @return {@link JsonFactory} associated with this codec
     */
    public JsonFactory getFactory() {
        // delegates to the deprecated getter; subclasses override one of the two
        return getJsonFactory();
    }
}
