/*
 * Tree element that takes a visitor through accept.
 */
package com.lanmeren.md.parser;

public interface Node {
    void accept(final Visitor visitor);
}
