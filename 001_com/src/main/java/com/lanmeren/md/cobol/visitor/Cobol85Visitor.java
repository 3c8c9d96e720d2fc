package com.lanmeren.md.cobol.visitor;

import com.lanmeren.common.log.Log;
import com.lanmeren.md.cobol.parser.Cobol85DefinitionNode;
import com.lanmeren.md.cobol.parser.Cobol85IdentityNode;
import com.lanmeren.md.parser.Node;
import com.lanmeren.md.parser.RuleToken;
import com.lanmeren.md.parser.Token;
import com.lanmeren.md.parser.TokenNode;
import com.lanmeren.md.parser.Visitor;

/**
 * Base Cobol85 visitor for all other visitors.
 * <p>
 * This visitor defines the event handlers of identity and definition for the Cobol tree visitor.
 * <p>
 * This class should be superclass for every Cobol85 visitor. Subclasses override the event handlers to handle the
 * tokens they are interested in.
 */
public abstract class Cobol85Visitor implements Visitor {

    /**
     * Debug flag for all parsing
     */
    protected boolean debug = false;

    /**
     * Cobol Identity event.
     *
     * @param node
     */
    protected void visitIdentity(Cobol85IdentityNode node) {
        // No-op by default. Subclasses override it to react to the identity tokens they care
        // about.
        switch (node.getToken()) {
            default:
                break;
        }
    }

    /**
     * Cobol Definition event.
     *
     * @param node
     */
    protected void visitDefinition(Cobol85DefinitionNode node) {
        // No-op by default. Subclasses override it to pick the definition tokens they handle.
        switch (node.getToken()) {
            default:
                break;
        }
    }

    /**
     * Event handler to start parsing the parser node tree by type, which holds the main information of parsed token.
     *
     * @param node
     */
    protected void visitTokenNode(TokenNode<? extends Token> node) {
        // Only IDENTITY and DEFINITION nodes are dispatched; every other token type is skipped.
        switch (node.getToken().getType()) {
            case IDENTITY:
                visitIdentity(node.cast(Cobol85IdentityNode.class, node));
                break;
            case DEFINITION:
                visitDefinition(node.cast(Cobol85DefinitionNode.class, node));
                break;
            default:
                break;
        }
    }

    /**
     * Visits the nodes in array order. A null element stops the walk with an exception naming the
     * node before it, or null when the first node is missing. Always returns true when it
     * finishes.
     */
    protected boolean visit(TokenNode<? extends Token>[] nodes) {
        int length = nodes.length;
        for (int pos = 0; pos < length; pos++) {
            if (null == nodes[pos]) {
                throw new IllegalArgumentException("node cannot be null, previous node=" + (pos > 0 ? nodes[pos - 1] : null));
            }
            visit(nodes[pos], pos);
        }
        return true;
    }

    /**
     * index is the position in the sibling array and is used only for the debug line.
     */
    protected void visit(TokenNode<? extends Token> tokenNode, int index) {
        if (debug) {
            Log.debug(getClass(), index + ":" + tokenNode);
        }
        visitTokenNode(tokenNode);
    }

    /**
     * Returns the first RULE token in rules, or RULE_MUST when there is none, including for an
     * empty array.
     */
    protected RuleToken getCriteria(Cobol85DefinitionNode node, Token[] rules) {
        RuleToken criteria = RuleToken.RULE_MUST;
        for (int pos = 0; pos < rules.length; pos++) {
            switch (rules[pos].getType()) {
                case RULE:
                    criteria = node.cast(RuleToken.class, rules[pos]);
                    return criteria;
            }
        }
        return criteria;

    }

    /**
     * Get the definition and start parsing the node tree.
     *
     * @param node
     * @see com.lanmeren.md.parser.Visitor#visit(com.lanmeren.md.parser.Node)
     */
    @Override
    public void visit(Node node) {
        // Only definition nodes are accepted. The node's own token is not dispatched, only its
        // children.
        if (node instanceof Cobol85DefinitionNode) {
            Cobol85DefinitionNode definitionNode = Cobol85DefinitionNode.class.cast(node);
            visit(definitionNode.getNodes());
        } else {
            throw new IllegalArgumentException("incorrect node type: " + node);
        }
    }

    protected void printOut(Token[] rules, int index) {
        if (debug) {
            Log.debug(getClass(), getPrintString(rules, index));
        }
    }

    /**
     * For rules [A, B] and index 2 this yields "visit([2]):[A,B]"; an empty array yields
     * "visit([2]):[]".
     */
    private String getPrintString(Token[] rules, int index) {
        StringBuilder builder = new StringBuilder();
        builder.append("visit([").append(index).append("]):[");
        for (Token token : rules) {
            builder.append(token.toString()).append(",");
        }
        // Drops the trailing comma. Skipped for an empty array, which has no comma.
        if (rules.length > 0) {
            builder.setLength(builder.length() - 1);
        }
        builder.append("]");
        return builder.toString();
    }
}
