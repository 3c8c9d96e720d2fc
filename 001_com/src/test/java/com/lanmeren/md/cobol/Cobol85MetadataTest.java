/*
 * Feeds small COBOL 85 sources to Cobol85Metadata.read and checks what getInstance and getEntities
 * then report. The PROGRAM-ID becomes the instance name, the FD file becomes an entity, and its
 * record and fields become attributes whose Java type, size and decimal digits follow their PIC
 * clauses. Text that cannot be parsed must make read throw.
 */
package com.lanmeren.md.cobol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanmeren.md.JavaBasicType;
import com.lanmeren.md.MetadataAttributeObject;
import com.lanmeren.md.MetadataEntityObject;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class Cobol85MetadataTest {

	@Test
	void readsACopybookIntoMetadata() {
		// Each line starts with seven spaces so the code begins at column 8, as fixed-format COBOL
		// needs; the last empty string ends the text with a newline.
		String src = String.join("\n",
				"       IDENTIFICATION DIVISION.",
				"       PROGRAM-ID. CUST.",
				"       DATA DIVISION.",
				"       FILE SECTION.",
				"       FD  CUSTOMER-FILE.",
				"       01  CUSTOMER-REC.",
				"           05 CUST-ID      PIC 9(5).",
				"           05 CUST-NAME    PIC X(20).",
				"           05 BALANCE      PIC S9(7)V99 COMP-3.",
				"");
		Cobol85Metadata metadata = new Cobol85Metadata();
		metadata.read(src);
		assertEquals("CUST", metadata.getInstance().getName());
		Map<MetadataEntityObject, List<MetadataAttributeObject>> entities = metadata.getEntities();
		assertEquals(1, entities.size());
		MetadataEntityObject file = entities.keySet().iterator().next();
		assertEquals("CUSTOMER-FILE", file.getName());
		List<MetadataAttributeObject> fields = entities.get(file);
		// Four attributes: the 01 record at index 0, then CUST-ID, CUST-NAME and BALANCE in source
		// order.
		assertEquals(4, fields.size());
		// PIC 9(5) has five digits and no decimals, hence INTEGER; S9(7)V99 has an implied point V
		// before two digits, hence BIG_DECIMAL with 2 decimal digits.
		assertEquals(JavaBasicType.INTEGER, fields.get(1).getJavaType());
		assertEquals(20, fields.get(2).getSize());
		assertEquals(JavaBasicType.BIG_DECIMAL, fields.get(3).getJavaType());
		assertEquals(2, fields.get(3).getDecimalDigit());
	}

	@Test
	void readsAProgramWithLinkageSection() {
		// A LINKAGE SECTION after the file section must leave the program name and the file entity
		// as they were read.
		String src = String.join("\n",
				"       IDENTIFICATION DIVISION.",
				"       PROGRAM-ID. CUST.",
				"       DATA DIVISION.",
				"       FILE SECTION.",
				"       FD  CUSTOMER-FILE.",
				"       01  CUSTOMER-REC.",
				"           05 CUST-ID      PIC 9(5).",
				"       LINKAGE SECTION.",
				"       01  LK-AREA.",
				"           05 LK-CODE      PIC X(2).",
				"");
		Cobol85Metadata metadata = new Cobol85Metadata();
		metadata.read(src);
		assertEquals("CUST", metadata.getInstance().getName());
		assertEquals("CUSTOMER-FILE", metadata.getEntities().keySet().iterator().next().getName());
	}

	@Test
	void textThatIsNoCobolIsRefused() {
		// Any RuntimeException passes, so the test does not pin which parse error is raised.
		assertThrows(RuntimeException.class, () -> new Cobol85Metadata().read("THIS IS NOT ( COBOL"));
	}
}
