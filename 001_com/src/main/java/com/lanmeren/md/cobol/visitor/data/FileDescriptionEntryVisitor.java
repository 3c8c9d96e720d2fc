/*
 * Reads the file name of an FD entry. Each StringNode with a LITERAL_STRING token overwrites name,
 * so the last one wins and name stays null if none is seen; DefaultCobol85Visitor uses it as the
 * entity name.
 */
package com.lanmeren.md.cobol.visitor.data;

import com.lanmeren.md.cobol.parser.Cobol85IdentityNode;
import com.lanmeren.md.cobol.parser.StringNode;
import com.lanmeren.md.cobol.visitor.Cobol85Visitor;

public class FileDescriptionEntryVisitor extends Cobol85Visitor {

    /**
     * Definition file name
     */
    private String name;

    @Override
    protected void visitIdentity(Cobol85IdentityNode node) {
        switch (node.getToken()) {
            case LITERAL_STRING:
                if (node instanceof StringNode) {
                    name = StringNode.class.cast(node).getValue();
                }
                break;
            default:
                break;
        }

    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

}
