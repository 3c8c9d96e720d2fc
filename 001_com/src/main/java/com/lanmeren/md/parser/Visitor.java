/*
 * Callback that receives each node passed to it.
 */
package com.lanmeren.md.parser;

public interface Visitor {
    void visit(final Node node);
}
