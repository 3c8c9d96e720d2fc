/*
 * Exercises the rule language that TRParserNew compiles into a TRExpression. It covers column
 * references by the names in META, functions, operators, block code with variables, loops and
 * goto, aggregates with a second phase, and the errors raised for faulty rules. Almost every rule
 * is parsed against the two columns name and qty and evaluated on a single record built by run.
 */
package com.lanmeren.dm.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformerException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TRParserNewTest {

	/**
	 * Column metadata shared by all tests: position 0 is name and position 1 is qty, matching the
	 * order in which run adds the fields.
	 */
	private static final List<DMMetaColumn> META = new ArrayList<DMMetaColumn>();
	static {
		for (String name : new String[] { "name", "qty" }) {
			DMMetaColumn c = new DMMetaColumn();
			c.columnName = name;
			META.add(c);
		}
	}

	/**
	 * Builds a two-field record, parses the rule with no lookups and empty maps, and returns the
	 * evaluated result as text. qty arrives as a string, yet the rules use it as a number, so "3"
	 * times 2 gives "6".
	 */
	private static String run(String rule, String name, String qty) throws DMTransformerException {
		DMRecord record = new DMRecord(2);
		record.addData(name);
		record.addData(qty);
		TRExpression expr = TRParserNew.parse(0, rule, META, null, new HashMap<>(), new HashMap<>());
		return expr.doExpress(record).toString();
	}

	@Test
	void rulesTransformTheColumns() throws Exception {
		assertEquals("ab cd", run("lower(name)", "AB cd", "1"));
		assertEquals("6", run("qty * 2", "x", "3"));
		assertEquals("x-3", run("concat(name, \"-\", qty)", "x", "3"));
	}

	@Test
	void blockCodeRunsItsStatements() throws Exception {
		// With qty 3, @x is 30, which is greater than 20, so the result is "big". With qty 1, @x
		// is 10, so the result is "small".
		String ifRule = "{ var @x @= qty * 10; if (@x > 20) { return \"big\"; } else { return \"small\"; } }";
		assertEquals("big", run(ifRule, "x", "3"));
		assertEquals("small", run(ifRule, "x", "1"));
		// The for loop runs qty = 3 times and adds 2 each time, so @s ends at 6. The block's last
		// expression gives the value.
		assertEquals("6", run("{ var @s @= 0; for (var @i @= 0; @i < qty; @i += 1) { @s += 2; } @s; }", "x", "3"));
		// continue skips 2, break leaves the loop: 1 + 3 + 4
		assertEquals("8", run("{ var @s @= 0; var @i @= 0; while (true) { @i += 1; if (@i == 2) { continue; } "
				+ "if (@i > 4) { break; } @s += @i; } @s; }", "x", "0"));
		// The goto jumps back to the label while @s is below 5, so @s is incremented five times in
		// all.
		assertEquals("5", run("{ var @s @= 0; label :top; @s += 1; if (@s < 5) goto :top; @s; }", "x", "0"));
	}

	@Test
	void andOrInsideALargerConditionSkipTheirWholeRightSide() throws Exception {
		// && binds tighter than ||, and qty > 5 is false for qty 1, so the whole && part is
		// skipped and qty == 1 decides the result.
		assertEquals("true", run("qty > 5 && name == \"a\" || qty == 1", "x", "1"));
		// qty < 5 is true, so || skips the name test, and the parenthesised part is true for the
		// && with qty == 1.
		assertEquals("true", run("(qty < 5 || name == \"a\") && qty == 1", "x", "1"));
		// the skipped right side is not run
		assertEquals("false", run("qty != 0 && 10 / qty > 1", "x", "0"));
	}

	@Test
	void wholeNumbersCompareWithDecimalsByValue() throws Exception {
		// The whole number 10 compares greater than the decimal 9.5. In the block, qty * 1 equals
		// 10.0 by value, not by text.
		assertEquals("true", run("qty > 9.5", "x", "10"));
		assertEquals("true", run("{ var @x @= qty * 1; return @x == 10.0; }", "x", "10"));
	}

	@Test
	void addtodateAddsDaysForTheDayUnit() throws Exception {
		// "day" and "days" both add one day, and a two-digit year stays two digits in the result.
		assertEquals("2024-01-16", run("addtodate(\"2024-01-15\", \"day\", 1)", "x", "1"));
		assertEquals("24-01-16", run("addtodate(\"24-01-15\", \"days\", 1)", "x", "1"));
	}

	@Test
	void addtodateKeepsTheYearWidthOfTheDate() throws Exception {
		// Adding one year with "yy" or with "year" keeps the four- or two-digit year form of the
		// input date.
		assertEquals("2025-01-15", run("addtodate(\"2024-01-15\", \"yy\", 1)", "x", "1"));
		assertEquals("25-01-15", run("addtodate(\"24-01-15\", \"year\", 1)", "x", "1"));
	}

	@Test
	void aggregatesInsideConcatAndEvalGiveTheGroupTotalInTheSecondPhase() throws Exception {
		// as the aggregator runs them: the group key is the record's last field, then the second
		// phase runs over the same records again; the lookup misses, so concat gets a null
		Map<String, Map<String, String>> lookups = new HashMap<>();
		// The lookup table named codes is empty, so every lookup misses.
		lookups.put("codes", new HashMap<String, String>());
		TRExpression concat = TRParserNew.parse(0, "concat(count(), lookup(\"codes\", name))", META, lookups, new HashMap<>(), new HashMap<>());
		TRExpression eval = TRParserNew.parse(0, "eval(count())", META, lookups, new HashMap<>(), new HashMap<>());
		// Wrapping count() in eval still marks the expression as an aggregation.
		assertTrue(eval.isAggregation());
		List<DMRecord> records = new ArrayList<DMRecord>();
		for (String name : new String[] { "a", "b" }) {
			DMRecord record = new DMRecord(3);
			record.addData(name);
			record.addData("1");
			record.addData("*");
			records.add(record);
			// In the first phase both records go through both expressions. They share the group
			// key "*", so the count for that group reaches 2.
			concat.doExpress(record);
			eval.doExpress(record);
		}
		// After the switch, both expressions return the finished group total of 2 for every
		// record. concat shows "2" because the missed lookup's null is left out.
		concat.setSecondPhase(true);
		eval.setSecondPhase(true);
		for (DMRecord record : records) {
			assertEquals("2", concat.doExpress(record).toString());
			assertEquals("2", eval.doExpress(record).toString());
		}
	}

	@Test
	void faultyRulesAreRefused() {
		// The missing close parenthesis, the unknown function, the undeclared @y and the goto to
		// an absent label each raise DMTransformerException. Two of the messages name the
		// offending rule or variable.
		assertThrows(DMTransformerException.class, () -> run("lower(name", "x", "1"));
		DMTransformerException e = assertThrows(DMTransformerException.class, () -> run("nosuchrule(name)", "x", "1"));
		assertTrue(e.getMessage().contains("Unknown transform rule"));
		e = assertThrows(DMTransformerException.class, () -> run("{ @y @= 1; }", "x", "1"));
		assertTrue(e.getMessage().contains("@y"));
		assertThrows(DMTransformerException.class, () -> run("{ var @s @= 0; goto :nowhere; @s; }", "x", "1"));
	}
}
