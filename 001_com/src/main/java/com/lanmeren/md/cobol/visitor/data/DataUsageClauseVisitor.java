package com.lanmeren.md.cobol.visitor.data;

import com.lanmeren.md.cobol.parser.Cobol85IdentityNode;
import com.lanmeren.md.cobol.parser.Cobol85IdentityToken;
import com.lanmeren.md.cobol.visitor.Cobol85Visitor;

/**
 * Usage Clause Example: ... COMP.
 * <p>
 * DataUsageClause[0..N] ::= { COMP COMP-1 COMP-2 COMP-3 COMP-4 COMP-5 BINARY }
 */
public class DataUsageClauseVisitor extends Cobol85Visitor {

    /**
     * Last visited identity token.
     */
    private Cobol85IdentityToken token;

    private String usage;

    @Override
    protected void visitIdentity(Cobol85IdentityNode node) {
        // Recorded before the switch, so this holds the last identity of any kind, not only a
        // usage keyword.
        token = node.getToken();
        switch (node.getToken()) {
            case COMP:
            case COMP_1:
            case COMP_2:
            case COMP_3:
            case COMP_4:
            case COMP_5:
            case BINARY:
                // Keeps the last usage keyword; stays null when the clause has none.
                usage = String.valueOf(node.getToken().getNameCharArray());
                break;
            default:
                break;
        }
    }

    /**
     * Name of the usage token, set for COMP, COMP-1 to COMP-5 and BINARY.
     *
     * @return the usage
     */
    String getUsage() {
        return usage;
    }

    /**
     * Last visited identity token.
     *
     * @return the token
     */
    Cobol85IdentityToken getIdnentityToken() {
        return token;
    }

}
