package com.lanmeren.jcs.server.postcondition;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.util.Iterator;
import java.util.Map;

import javax.script.ScriptException;

/**
 * A step's postcondition, a Groovy script. The object that runs it is bound as "thisClass" (the
 * script's prelude delegates its navigation and export calls to it), the step's variables are bound
 * by name, and the result is the final value of one of them, the step index that the script chose.
 */
public class PostconditionScript {

	private final Binding binding = new Binding();
	private final String text;

	private PostconditionScript(Object owner, String text) {
		this.text = text;
		binding.setVariable("thisClass", owner);
	}

	public static PostconditionScript create(Object owner, String text) {
		return new PostconditionScript(owner, text);
	}

	public void setVariable(String name, Object value) {
		binding.setVariable(name, value);
	}

	/** Runs the script; returns the value of resultName, which starts as initialValue. */
	public Object execute(StringBuffer output, Map variables, String resultName, Object initialValue) throws ScriptException {
		for (Iterator it = variables.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			binding.setVariable(String.valueOf(e.getKey()), e.getValue());
		}
		binding.setVariable(resultName, initialValue);
		try {
			Script script = new GroovyShell(PostconditionScript.class.getClassLoader(), binding).parse(text);
			script.run();
		} catch (Exception e) {
			ScriptException se = new ScriptException(String.valueOf(e.getMessage()));
			se.initCause(e);
			throw se;
		}
		return binding.getVariable(resultName);
	}
}
