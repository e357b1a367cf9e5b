/*
 * Base for JSON container nodes that keeps the node factory used to create child nodes; containers
 * report empty text and leave their size to subclasses.
 */
package com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.node;

/**
 * Intermediate base class for JSON container nodes.
 *
 */
@SuppressWarnings("serial")
public abstract class ContainerNode<T extends ContainerNode<T>>
    extends BaseJsonNode
{
    protected final JsonNodeFactory _nodeFactory;

    protected ContainerNode(JsonNodeFactory nc) { _nodeFactory = nc; }
    protected ContainerNode() { _nodeFactory = null; }

    @Override
    public String asText() { return ""; }

    @Override
    public abstract int size();

    public final NullNode nullNode() {
        return _nodeFactory.nullNode();
    }
}
