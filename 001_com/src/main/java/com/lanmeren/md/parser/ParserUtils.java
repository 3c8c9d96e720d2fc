/*
 * Static helpers for building token arrays. They join arrays, drop unwanted tokens, and wrap the
 * remaining tokens in rows marked optional.
 */
package com.lanmeren.md.parser;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ParserUtils {
    public static <T extends Token> T castToken(final Class<T> clz, final Token token) {
        return clz.cast(token);
    }

    /**
     * Copies source and then each target into one new array in argument order. For example, a
     * source of length 2 and targets of lengths 3 and 1 give length 6, with the targets written at
     * offsets 2 and 5.
     */
    public static Token[] concat(final Token[] source, final Token[]... targets) {
        int sourceLength = source.length;
        int targetLength = 0;
        for(final Token[] target : targets) {
            targetLength += target.length;
        }
        final Token[] finalArray = (Token[]) Array.newInstance(Token.class, sourceLength + targetLength);
        System.arraycopy(source, 0, finalArray, 0, sourceLength);
        for(final Token[] target : targets) {
            // sourceLength is reused as the write offset, so each target lands right after the
            // previous one.
            System.arraycopy(target, 0, finalArray, sourceLength, target.length);
            sourceLength += target.length;
        }
        return finalArray;
    }

    /**
     * removeAll drops every element of source that is equal to any exclude, duplicates included.
     * The remaining tokens keep their order.
     */
    public static Token[] exclude(final Token[] source, final Token... excludes) {
        final List<Token> list = new ArrayList<>(Arrays.asList(source));
        list.removeAll(Arrays.asList(excludes));
        return list.toArray(new Token[list.size()]);
    }

    /**
     * Builds one two-element row per remaining token, with RULE_OPTIONAL first. For example,
     * source {A,B,C} with excludes {B} gives {{RULE_OPTIONAL,A},{RULE_OPTIONAL,C}}. If every token
     * is excluded, the result is an empty array.
     */
    public static Token[][] createExcludeTokenArray(final Token[] source, final Token... excludes) {
        final List<Token> list = new ArrayList<>(Arrays.asList(source));
        list.removeAll(Arrays.asList(excludes));
        final Token[][] optionalTokens = new Token[list.size()][2];
        for(int i = 0; i < list.size(); i++) {
            optionalTokens[i][0] = RuleToken.RULE_OPTIONAL;
            optionalTokens[i][1] = list.get(i);
        }
        return optionalTokens;
    }
}
