/*
 * Abstract root for concrete JSON tree nodes that adds serialization through JsonSerializable. It
 * answers numberType with null by default, so a node that is not numeric can inherit that answer.
 * It leaves serialize abstract, so every concrete node must write itself to a JsonGenerator.
 */
package com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.node;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.core.JsonGenerator;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.core.JsonParser;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.core.JsonProcessingException;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.JsonNode;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.JsonSerializable;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public abstract class BaseJsonNode extends JsonNode
    implements JsonSerializable
{
    /**
     * Protected and empty because the class holds no state and only subclasses construct it.
     */
    protected BaseJsonNode() { }
    
    /*
    /**********************************************************
    /* Default implementations
    /**********************************************************
     */
    
    @Override
    public JsonParser.NumberType numberType() { return null; }

    /*
    /**********************************************************
    /* Serialization
    /**********************************************************
     */

    @Override
    public abstract void serialize(JsonGenerator jg, SerializerProvider provider)
        throws IOException, JsonProcessingException;
}
