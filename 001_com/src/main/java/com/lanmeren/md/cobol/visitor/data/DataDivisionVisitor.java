/*
 * Collects the file sections of a data division. The file section paragraph is walked through the
 * base visit(Node), which dispatches its children, and each file description paragraph found gets
 * its own FileSectionVisitor, appended in order. Other definitions are ignored.
 */
package com.lanmeren.md.cobol.visitor.data;

import com.lanmeren.md.cobol.parser.Cobol85DefinitionNode;
import com.lanmeren.md.cobol.visitor.Cobol85Visitor;

import java.util.ArrayList;
import java.util.List;

public class DataDivisionVisitor extends Cobol85Visitor {

    private List<FileSectionVisitor> visitors = new ArrayList<>();

    @Override
    protected void visitDefinition(Cobol85DefinitionNode node) {
        switch (node.getToken()) {
            case DEFINE_FILE_SECTION_PARAGRAPH:
                visit(node);
                break;
            case DEFINE_FILE_SECTION_DESCRIPTION_PARAGRAPH: {
                FileSectionVisitor visitor = new FileSectionVisitor();
                node.accept(visitor);
                visitors.add(visitor);
                break;
            }
            default:
                break;
        }


    }

    /**
     * @return the visitors
     */
    public List<FileSectionVisitor> getVisitors() {
        return visitors;
    }

}
