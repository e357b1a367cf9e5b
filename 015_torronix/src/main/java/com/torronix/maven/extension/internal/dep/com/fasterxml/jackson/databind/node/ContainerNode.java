package com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.node;

/**
 * Intermediate base class for node types that contain other nodes
 * (all collection types: arrays, objects)
 */
public abstract class ContainerNode<T extends ContainerNode<T>>
    extends BaseJsonNode
{
    /**
     * Factory used to construct value nodes.
     */
    protected final JsonNodeFactory _nodeFactory;

    /**
     * The factory given here backs nullNode(), so it must be non-null before that method is
     * called.
     */
    protected ContainerNode(JsonNodeFactory nc) {
        _nodeFactory = nc;
    }

    /**
     * A container has no scalar text of its own, so its text form is always the empty string.
     */
    @Override
    public String asText() {
        return "";
    }

    /**
     * Number of contained entries (for array nodes, number of elements,
     * for object nodes number of properties).
     */
    @Override
    public abstract int size();

    /*
    /**********************************************************
    /* Public API, constructing value nodes
    /**********************************************************
    */
    
    /**
     * Convenience for constructing null values
     * regardless of container type (note: works for both
     * arrays and objects)
     */
    public final NullNode nullNode() {
        return _nodeFactory.nullNode();
    }
}
