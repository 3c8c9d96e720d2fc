/*
 * Collects the program id from a program id paragraph. Each LITERAL_STRING identity node that is a
 * StringNode overwrites programId, so the last one visited wins, and programId stays null when
 * none appears.
 */
package com.lanmeren.md.cobol.visitor;

import com.lanmeren.md.cobol.parser.Cobol85IdentityNode;
import com.lanmeren.md.cobol.parser.StringNode;

public class ProgramIdVisitor extends Cobol85Visitor {

    /**
     * Traced program id
     */
    private String programId;

    @Override
    protected void visitIdentity(Cobol85IdentityNode node) {
        switch (node.getToken()) {
            case LITERAL_STRING:
                if (node instanceof StringNode) {
                    programId = StringNode.class.cast(node).getValue();
                }
                break;
            default:
                break;
        }
    }

    /**
     * @return the programId
     */
    public String getProgramId() {
        return programId;
    }

}
