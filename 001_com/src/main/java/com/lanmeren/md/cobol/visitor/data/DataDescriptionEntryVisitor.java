/*
 * Reads one data description entry. This visitor walks the level number clause itself to pick up
 * the level, the data name and FILLER, and delegates the entry clause to a
 * DataDescriptionEntryClauseVisitor. getMetadataAttribute then combines both into a new
 * MetadataAttributeObject, deriving a physical type string, Java type, size and decimal digits
 * from the picture, usage and sign clauses. FileSectionVisitor creates one instance per entry.
 */
package com.lanmeren.md.cobol.visitor.data;

import com.lanmeren.md.JavaBasicType;
import com.lanmeren.md.MetadataAttributeObject;
import com.lanmeren.md.cobol.parser.Cobol85DefinitionNode;
import com.lanmeren.md.cobol.parser.Cobol85IdentityNode;
import com.lanmeren.md.cobol.parser.IntegerNode;
import com.lanmeren.md.cobol.parser.StringNode;
import com.lanmeren.md.cobol.visitor.Cobol85Visitor;

public class DataDescriptionEntryVisitor extends Cobol85Visitor {

	/**
	 * Stays -1 when no integer level number node is visited.
	 */
	private int level = -1;

	private String levelString;

	private String name;

	private boolean filler = false;

	private DataDescriptionEntryClauseVisitor entry = new DataDescriptionEntryClauseVisitor();

	@Override
	protected void visitIdentity(Cobol85IdentityNode node) {
		switch (node.getToken()) {
		case FILLER:
			filler = true;
			break;
		case LEVEL_NUMBER:
			if (node instanceof IntegerNode) {
				IntegerNode intNode = IntegerNode.class.cast(node);
				level = intNode.getValue();
				levelString = intNode.getValueString();
			}
			break;
		// Any string literal this visitor sees becomes the name, so the last one wins.
		case LITERAL_STRING:
			if (node instanceof StringNode) {
				name = StringNode.class.cast(node).getValue();
			}
			break;
		default:
			break;
		}

	}

	@Override
	protected void visitDefinition(Cobol85DefinitionNode node) {
		switch (node.getToken()) {
		case DEFINE_DATA_DESCRIPTION_LEVEL_NUMBER_CLAUSE: {
			// Level number clause
			visit(node.getNodes());
			break;
		}
		case DEFINE_DATA_DESCRIPTION_ENTRY_CLAUSE:
			// Entry clause
			node.accept(entry);
			break;
		default:
			break;
		}
	}

	/**
	 * @return the level
	 */
	public int getLevel() {
		return level;
	}

	/**
	 * Builds a fresh object on each call. LEVEL_NUMBER holds the literal text of the level, which
	 * is null if no level was read.
	 */
	public MetadataAttributeObject getMetadataAttribute() {
		MetadataAttributeObject object = new MetadataAttributeObject();
		object.addAttribute("LEVEL_NUMBER", levelString);
		// FILLER entries get no name, type or size.
		if (filler) {
			object.addAttribute("FILLER", Boolean.TRUE.toString());
		} else {
			object.setName(name);
			if (!entry.isAvailable()) {
				// No picture, usage or sign clause: the entry is a group item
				object.addAttribute("GROUP", Boolean.TRUE.toString());
			} else {
				long size = 0;
				long digit = 0;
				JavaBasicType javaType = JavaBasicType.UNKNOWN;
				// PHYSICAL_DATA_TYPE
				StringBuilder physicalDataType = new StringBuilder();
				boolean realDecimal = false;
				if (entry.hasPicture()) {
					// The physical type has three semicolon-terminated parts: picture, usage and
					// sign flags. With a picture and COMP-3 usage it reads as <picture>;<usage
					// name>; while BINARY or any other usage token leaves the middle part empty.
					physicalDataType.append(entry.getPhysicalDataType()).append(';');
					if (entry.hasUsage()) {
						// Append usage if needed
						switch (entry.getUsageToken()) {
						case COMP:
						case COMP_1:
						case COMP_2:
						case COMP_3:
						case COMP_4:
						case COMP_5:
							physicalDataType.append(entry.getUsage());
							break;
						default:
							break;
						}
					}
					physicalDataType.append(';');
					javaType = entry.getJavaType();
					// Only known types carry size and decimal digit
					switch (javaType) {
					case UNKNOWN:
						break;
					default:
						size = entry.getSize();
						digit = entry.getDecimalDigit();
						break;
					}
					realDecimal = entry.isExplicit();
				} else if (entry.hasUsage()) {
					object.addAttribute("USAGE", entry.getUsage());
					if (null != entry.getUsageToken()) {
						// Get POJO type from usage
						switch (entry.getUsageToken()) {
						case COMP_1:
							javaType = JavaBasicType.FLOAT;
							physicalDataType.append(';').append(entry.getUsage()).append(';');
							size = 4;
							break;
						case COMP_2:
							javaType = JavaBasicType.DOUBLE;
							physicalDataType.append(';').append(entry.getUsage()).append(';');
							size = 8;
							break;
						default:
							break;
						}
					}
				}

				/*
				 * Set sign attribute and change size if separate
				 */
				if (entry.hasSign()) {
					StringBuilder usageFlag = new StringBuilder();
					// Add sign flag if any
					if (entry.isSign()) {
						usageFlag.append("SIGNED,");
					}
					if (entry.isLeading()) {
						usageFlag.append("LEADING_SIGN,");
					}
					if (entry.isTrailing()) {
						usageFlag.append("TRAILING_SIGN,");
					}
					if (entry.isSeparate()) {
						// Separate sign will occupy an additional size
						size = size + 1;
						usageFlag.append("SEPARATE_SIGN,");
					}
					// REAL_DECIMAL is recorded only when a sign clause is present.
					if (realDecimal) {
						usageFlag.append("REAL_DECIMAL,");
					}
					if (usageFlag.length() > 0) {
						usageFlag.setLength(usageFlag.length() - 1);
					}
					object.addAttribute("SIGN", usageFlag.toString());
					physicalDataType.append(usageFlag.toString()).append(';');
				}
				object.setSourceDataType(physicalDataType.toString());
				object.setJavaBasicType(javaType);
				object.setSize(size);
				object.setDecimalDigit(digit);
			}
		}
		return object;
	}

}
