/*
 * Node for a definition token that also keeps the child nodes built for it; getNodes returns the
 * stored array itself.
 */
package com.lanmeren.md.parser;

public abstract class DefinitionNode<NODE_TYPE extends Node, TOKEN_TYPE extends DefinitionToken<NODE_TYPE>> extends TokenNode<TOKEN_TYPE> {

    protected TokenNode<? extends Token>[] nodes;

    public DefinitionNode(final TOKEN_TYPE token, final TokenNode<? extends Token>[] nodes) {
        super(token);
        this.nodes = nodes;
    }

    public TokenNode<? extends Token>[] getNodes() {
        return this.nodes;
    }
}
