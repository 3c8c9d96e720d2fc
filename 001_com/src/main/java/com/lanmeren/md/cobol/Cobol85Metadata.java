/*
 * Turns COBOL 85 source text into metadata. The read method parses and analyses the content into a
 * node tree, walks that tree with a DefaultCobol85Visitor, and keeps the visitor's instance and
 * its map of entities to attribute lists. Until a read call succeeds, both getters return null.
 */
package com.lanmeren.md.cobol;

import com.lanmeren.common.log.Log;
import com.lanmeren.md.MetadataAttributeObject;
import com.lanmeren.md.MetadataEntityObject;
import com.lanmeren.md.MetadataInstanceObject;
import com.lanmeren.md.cobol.parser.Cobol85Parser;
import com.lanmeren.md.cobol.visitor.DefaultCobol85Visitor;
import com.lanmeren.md.parser.Node;

import java.util.List;
import java.util.Map;

public class Cobol85Metadata {

	private MetadataInstanceObject instance;

	private Map<MetadataEntityObject, List<MetadataAttributeObject>> entities;

	public void read(String content) {

		// Declared outside the first try block so the second stage can use the tree that the first
		// stage built.
		Node node = null;
		try {
			Cobol85Parser parser = new Cobol85Parser();
			node = parser.parse(content).analyse();
		} catch (Exception e) {

			Log.debug(getClass(), "cannot parse cobol content:\n" + content, e);
			// The cause is logged only at debug level together with the full content. The
			// exception thrown here carries just a message, so the original error appears only in
			// the log.
			throw new RuntimeException("parse cobol content error");
		}

		// A separate try block gives visitor failures their own message, kept apart from parse
		// failures.
		try {
			DefaultCobol85Visitor visitor = new DefaultCobol85Visitor();
			node.accept(visitor);
			// Each field is assigned only after accept returns, so a visitor failure leaves both
			// fields as they were before the call.
			instance = visitor.getInstance();
			entities = visitor.getEntities();
		} catch (Exception e) {
			Log.debug(getClass(), "cannot extract cobol metadata:\n" + content, e);
			throw new RuntimeException("translate cobol to metadata error");
		}
	}

	public MetadataInstanceObject getInstance() {
		return instance;
	}

	public Map<MetadataEntityObject, List<MetadataAttributeObject>> getEntities() {
		return entities;
	}
}
