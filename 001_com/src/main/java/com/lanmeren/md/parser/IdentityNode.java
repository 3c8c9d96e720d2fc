/*
 * Base node for an identity token, which carries a name.
 */
package com.lanmeren.md.parser;

public abstract class IdentityNode<T extends IdentityToken> extends TokenNode<T> {

    public IdentityNode(final T token) {
        super(token);
    }
}
