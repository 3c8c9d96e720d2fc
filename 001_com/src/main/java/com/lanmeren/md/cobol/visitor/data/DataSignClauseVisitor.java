package com.lanmeren.md.cobol.visitor.data;

import com.lanmeren.md.cobol.parser.Cobol85IdentityNode;
import com.lanmeren.md.cobol.visitor.Cobol85Visitor;

/**
 * Sign Clause Example: ... SIGN IS LEADING. ...
 * <p>
 * SEPARATE
 * <p>
 * DisplayNumeric[0..N][] ::= { SIGN IS LEADING SEPARATE }
 */
public class DataSignClauseVisitor extends Cobol85Visitor {

    /**
     * Flags only ever turn on, and a fresh visitor per clause keeps them from leaking between
     * entries. Leading and trailing are recorded independently, so both can be true if both tokens
     * appear.
     */
    private boolean sign = false;

    private boolean leading = false;

    private boolean trailing = false;

    private boolean separate = false;

    @Override
    protected void visitIdentity(Cobol85IdentityNode node) {
        switch (node.getToken()) {
            case SIGN:
                sign = true;
                break;
            case LEADING:
                leading = true;
                break;
            case TRAILING:
                trailing = true;
                break;
            case SEPARATE:
                separate = true;
                break;
            default:
                break;
        }
    }

    /**
     * Whether SIGN was found in the clause.
     *
     * @return True if found
     */
    public boolean isSign() {
        return sign;
    }

    /**
     * Whether LEADING was found in the clause.
     *
     * @return True if found
     */
    public boolean isLeading() {
        return leading;
    }

    /**
     * Whether TRAILING was found in the clause.
     *
     * @return True if found
     */
    public boolean isTrailing() {
        return trailing;
    }

    /**
     * Whether SEPARATE was found in the clause.
     *
     * @return True if found
     */
    public boolean isSeparate() {
        return separate;
    }
}
