/*
 * Splits one file description paragraph into its FD entry and its data description entries. A
 * single FileDescriptionEntryVisitor reads the FD entry, and each data entry is read by a new
 * DataDescriptionEntryVisitor kept in source order.
 */
package com.lanmeren.md.cobol.visitor.data;

import com.lanmeren.md.cobol.parser.Cobol85DefinitionNode;
import com.lanmeren.md.cobol.visitor.Cobol85Visitor;

import java.util.ArrayList;
import java.util.List;

public class FileSectionVisitor extends Cobol85Visitor {

	private FileDescriptionEntryVisitor fileDescriptionEntry = new FileDescriptionEntryVisitor();
	private List<DataDescriptionEntryVisitor> dataEntries = new ArrayList<>();
	
	@Override
	protected void visitDefinition(Cobol85DefinitionNode node) {
		switch (node.getToken()) {
		case DEFINE_FD_DESCRIPTION_ENTRY: 
			// The FD visitor is shared, so a second FD entry in the same paragraph overwrites the
			// name read from the first.
			node.accept(fileDescriptionEntry);
			break;
		case DEFINE_DATA_DESCRIPTION_ENTRY: {
			DataDescriptionEntryVisitor visitor = new DataDescriptionEntryVisitor();
			node.accept(visitor);
			dataEntries.add(visitor);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * @return the fileDescriptionEntry
	 */
	public FileDescriptionEntryVisitor getFileDescriptionEntry() {
		return fileDescriptionEntry;
	}

	/**
	 * @return the dataEntries
	 */
	public List<DataDescriptionEntryVisitor> getDataEntries() {
		return dataEntries;
	}

}
