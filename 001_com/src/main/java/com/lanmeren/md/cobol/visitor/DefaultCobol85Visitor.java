/*
 * Walks a parsed Cobol85 tree and turns it into metadata. The program id paragraph names the
 * MetadataInstanceObject, and the data division is handed to a DataDivisionVisitor. The public
 * visit dispatches the root definition node and then runs extractValues, which maps each file
 * description to a MetadataEntityObject holding the attributes of its data entries. Callers read
 * the results afterwards through getInstance and getEntities.
 */
package com.lanmeren.md.cobol.visitor;

import com.lanmeren.common.log.Log;
import com.lanmeren.md.MetadataAttributeObject;
import com.lanmeren.md.MetadataEntityObject;
import com.lanmeren.md.MetadataInstanceObject;
import com.lanmeren.md.cobol.Cobol85Description;
import com.lanmeren.md.cobol.parser.Cobol85DefinitionNode;
import com.lanmeren.md.cobol.parser.Cobol85IdentityNode;
import com.lanmeren.md.cobol.visitor.data.DataDescriptionEntryVisitor;
import com.lanmeren.md.cobol.visitor.data.DataDivisionVisitor;
import com.lanmeren.md.cobol.visitor.data.FileDescriptionEntryVisitor;
import com.lanmeren.md.cobol.visitor.data.FileSectionVisitor;
import com.lanmeren.md.parser.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class DefaultCobol85Visitor extends Cobol85Visitor {

    private DataDivisionVisitor data;

    private MetadataInstanceObject instance = new MetadataInstanceObject();

    /**
     * A ConcurrentSkipListMap with no comparator, so MetadataEntityObject keys are kept in their
     * natural ordering, and keys that compare equal share one slot.
     */
    private Map<MetadataEntityObject, List<MetadataAttributeObject>> entities;


    public DefaultCobol85Visitor() {
        instance.setSourceDescription(new Cobol85Description());
        // Stays as the name only when no program id paragraph is visited.
        instance.setName("unknown");
        entities = new ConcurrentSkipListMap<>();
        data = new DataDivisionVisitor();
    }

    @Override
    protected void visitIdentity(Cobol85IdentityNode node) {
        switch (node.getToken()) {
            default:
                break;
        }
    }

    @Override
    protected void visitDefinition(Cobol85DefinitionNode node) {
        switch (node.getToken()) {
            case COBOL85: {
                // COBOL85 and identification division nodes are containers: the array visit
                // dispatches each child through visitTokenNode, which is how the data division and
                // the program id paragraph are reached.
                visit(node.getNodes());
                break;
            }
            case DEFINE_DATA_DIVISION:
                node.accept(data);
                break;
            case DEFINE_IDENTIFICATION_DIVISION: {
                visit(node.getNodes());
                break;
            }
            case DEFINE_PROGRAM_ID_PARAGRAPH: {
                ProgramIdVisitor visitor = new ProgramIdVisitor();
                node.accept(visitor);
                // The last string literal in the paragraph becomes the name; if none is found,
                // null is passed.
                instance.setName(visitor.getProgramId());
                break;
            }
            default:
                break;
        }
    }

    /**
     * Each FileSectionVisitor yields one entity named after its FD entry, with one attribute per
     * data description entry, kept in entry order.
     */
    private void extractValues() {
        if (null != this.data) {
            for (FileSectionVisitor fs : this.data.getVisitors()) {
                // Parse File Section
                FileDescriptionEntryVisitor description = fs.getFileDescriptionEntry();
                MetadataEntityObject entity = new MetadataEntityObject();
                entity.setName(description.getName());
                List<MetadataAttributeObject> attributes = new ArrayList<>();
                entities.put(entity, attributes);
                List<DataDescriptionEntryVisitor> dataList = fs.getDataEntries();
                for (DataDescriptionEntryVisitor data : dataList) {
                    MetadataAttributeObject object = data.getMetadataAttribute();
                    attributes.add(object);
                    if (debug) {
                        Log.debug(getClass(), data.getLevel() + ":" + data.getMetadataAttribute());
                    }
                }
            }
        }
    }

    @Override
    public void visit(Node node) {
        if (node instanceof Cobol85DefinitionNode) {
            Cobol85DefinitionNode src = Cobol85DefinitionNode.class.cast(node);
            // The root itself is dispatched here because the base visit only walks its children.
            // Nested visits use the array overload, so extractValues runs once per call.
            visitTokenNode(src);
            extractValues();
        } else {
            throw new IllegalArgumentException("incorrect node type: " + node);
        }
    }

    public MetadataInstanceObject getInstance() {
        return instance;
    }

    public Map<MetadataEntityObject, List<MetadataAttributeObject>> getEntities() {
        return entities;
    }
}
