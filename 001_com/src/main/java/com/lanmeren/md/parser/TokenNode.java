/*
 * Base node that keeps the token it was built from. The cast helpers narrow tokens or nodes
 * through Class.cast, which throws ClassCastException when the type does not match.
 */
package com.lanmeren.md.parser;

public abstract class TokenNode<T extends Token> implements Node {

    protected T token;

    public TokenNode(final T token) {
        this.token = token;
    }

    public <C extends Token> C cast(final Class<C> clz, final Token source) {
        return clz.cast(source);
    }

    public <C extends TokenNode<? extends Token>> C cast(final Class<C> clz, final TokenNode<? extends Token> source) {
        return clz.cast(source);
    }

    public T getToken() {
        return this.token;
    }

    /**
     * Does nothing, so a subclass that does not override it never calls the visitor.
     */
    @Override
    public void accept(final Visitor visitor) {
    }

    /**
     * getCanonicalName returns null for anonymous or local classes, so those print "null" here.
     */
    @Override public String toString() {
        return String.format(
           "%s [token=%s]",
           this.getClass().getCanonicalName(),
           this.token
        );
    }
}
