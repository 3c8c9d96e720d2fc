/*
 * Runs PostconditionScript against a map of step variables. A script that assigns the result
 * variable returns that value. One that never assigns it returns the given default. Calling an
 * undefined function surfaces as a ScriptException.
 */
package com.lanmeren.jcs.server.postcondition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptException;

import org.junit.jupiter.api.Test;

class PostconditionScriptTest {

	@Test
	void scriptReadsStepVariablesAndChoosesTheStep() throws Exception {
		Map vars = new HashMap();
		vars.put("STEPSTATUS", "E");
		PostconditionScript script = PostconditionScript.create(new Object(),
				"if (STEPSTATUS == 'E') STEPFINALIDX = -2");
		assertEquals(-2, script.execute(new StringBuffer(), vars, "STEPFINALIDX", -3));
		// The script only defines another variable, so the default -3 comes back.
		assertEquals(-3, PostconditionScript.create(new Object(), "def x = 1").execute(new StringBuffer(), vars, "STEPFINALIDX", -3));
	}

	@Test
	void failingScriptIsAScriptException() {
		assertThrows(ScriptException.class, () -> PostconditionScript.create(new Object(), "undefinedCall()")
				.execute(new StringBuffer(), new HashMap(), "STEPFINALIDX", -3));
	}
}
