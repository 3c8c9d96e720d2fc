/*
 * Gathers the picture, usage and sign clauses of one data description entry, each parsed by its
 * own sub-visitor created when the matching definition node is met. The getters forward to those
 * sub-visitors and fall back to neutral values when a clause is absent: an empty string, a null
 * token, JavaBasicType.UNKNOWN, zero or false. DataDescriptionEntryVisitor reads these values to
 * build its attribute.
 */
package com.lanmeren.md.cobol.visitor.data;

import com.lanmeren.md.JavaBasicType;
import com.lanmeren.md.cobol.parser.Cobol85DefinitionNode;
import com.lanmeren.md.cobol.parser.Cobol85IdentityToken;
import com.lanmeren.md.cobol.visitor.Cobol85Visitor;
import com.lanmeren.md.cobol.visitor.data.pic.DataPictureClauseVisitor;

public class DataDescriptionEntryClauseVisitor extends Cobol85Visitor {

    private DataPictureClauseVisitor picture;

    private DataUsageClauseVisitor usage;

    private DataSignClauseVisitor sign;

    /**
     * General flag to mark whether the entry is available
     */
    private boolean available = false;

    @Override
    protected void visitDefinition(Cobol85DefinitionNode node) {
        switch (node.getToken()) {
            case DEFINE_DATA_PICTURE_CLAUSE:
                // A repeated clause replaces the earlier sub-visitor, so only the last picture,
                // usage or sign clause counts.
                picture = new DataPictureClauseVisitor();
                node.accept(picture);
                // Any one of the three clauses sets this flag; when it stays false, the entry is
                // treated as a group item.
                available = true;
                break;
            case DEFINE_DATA_USAGE_CLAUSE:
                usage = new DataUsageClauseVisitor();
                node.accept(usage);
                available = true;
                break;
            case DEFINE_DATA_SIGN_CLAUSE:
                sign = new DataSignClauseVisitor();
                node.accept(sign);
                available = true;
                break;
            default:
                break;
        }
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean hasUsage() {
        return usage != null;
    }

    public String getUsage() {
        return hasUsage() ? usage.getUsage() : "";
    }

    public boolean hasPicture() {
        return picture != null;
    }

    public String getPhysicalDataType() {
        return hasPicture() ? picture.getPhysicalDataTypeWithCardinality() : "";
    }

    public Cobol85IdentityToken getUsageToken() {
        // Returns the last identity token the usage visitor saw, which need not be one of the
        // usage keywords.
        return hasUsage() ? usage.getIdnentityToken() : null;
    }

    public JavaBasicType getJavaType() {
        return hasPicture() ? picture.getJavaType() : JavaBasicType.UNKNOWN;
    }

    public long getSize() {
        return hasPicture() ? picture.getSize() : 0;
    }

    public long getDecimalDigit() {
        return hasPicture() ? picture.getDecimalDigit() : 0;
    }

    public boolean isExplicit() {
        // False without a picture clause; this value feeds the REAL_DECIMAL flag.
        return hasPicture() && picture.isExplicit();
    }

    public boolean hasSign() {
        return sign != null;
    }

    public boolean isSign() {
        return hasSign() && sign.isSign();
    }

    public boolean isLeading() {
        return hasSign() && sign.isLeading();
    }

    public boolean isTrailing() {
        return hasSign() && sign.isTrailing();
    }

    public boolean isSeparate() {
        return hasSign() && sign.isSeparate();
    }
}
