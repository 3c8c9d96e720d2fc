/*
 * Holds the keyword tables of the dependency rule language, filled once by the static initializer.
 * The lists group accepted words by role in upper and lower case: logical operators, comparison
 * operators, status attributes, date functions, and THIS/TX references. Separate lists hold the
 * characters used for tokenizing. The two maps translate rule words into Java expression text,
 * with operators becoming Java operators and attributes becoming jd.* names that match
 * JobDependencyExplain's methods. Every collection is a mutable static field shared by all code
 * that reads it.
 */
package com.lanmeren.trinity.dao.impl.dependency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class JobDependencySyntax {
	/**
	 * Union of the logical words and the comparison symbols.
	 */
	static List<String> operators = new ArrayList<String>();
	/**
	 * Logical connectives only.
	 */
	static List<String> parserOperators=new ArrayList<String>();
	/**
	 * Comparison symbols only; "!=" is not listed here, though convertOpratMap handles it.
	 */
	static List<String> parserOperators2=new ArrayList<String>();
	/**
	 * Status attributes, matching the eight status checks.
	 */
	static List<String> parserAttributes = new ArrayList<String>();
	/**
	 * Date functions that take a date and an offset.
	 */
	static List<String> parserAttributes2 = new ArrayList<String>();

	/**
	 * References to the job's own date.
	 */
	static List<String> parserAttributes3 = new ArrayList<String>();
	/**
	 * References to a dependency's date.
	 */
	static List<String> parserAttributes4 = new ArrayList<String>();
	/**
	 * Union of the four parser attribute lists, in both cases.
	 */
	static List<String> attributes = new ArrayList<String>();
	/**
	 * Every attribute that is not a date function, which is exactly attributes minus dateattri.
	 */
	static List<String> uidattri = new ArrayList<String>();
	/**
	 * Same entries as parserAttributes2.
	 */
	static List<String> dateattri = new ArrayList<String>();
	
	static List<String> spechar = new ArrayList<String>();
	/**
	 * The converter ends a token at any of these characters, except that a '!' directly followed
	 * by '=' is kept inside the token.
	 */
	static List<String> cutchar = new ArrayList<String>();
	/**
	 * Filled by the loops below with 62 single-character strings: a-z, A-Z and 0-9.
	 */
	static List<String> validchar = new ArrayList<String>();
	
	/**
	 * Keys are rule operator words and symbols. The rule's "=" becomes Java "==", while "!" and
	 * "!=" map to themselves.
	 */
	static HashMap<String,String> convertOpratMap = new HashMap<String,String>();
	/**
	 * THIS and THISTD map to complete calls with "()". The other attributes map to a bare "jd.X"
	 * name and keep the parentheses and argument from the rule text, so "S(uid)" becomes
	 * "jd.S(uid)".
	 */
	static HashMap<String,String> convertAttriMap = new HashMap<String,String>();
	
	static{
		spechar.add("(");
		spechar.add(")");
		spechar.add(" ");
		spechar.add(">");
		spechar.add("<");
		spechar.add("=");
		spechar.add("!");
		
		cutchar.add("(");
		cutchar.add(")");
		cutchar.add(" ");
		cutchar.add(",");
		cutchar.add("\r");
		cutchar.add("\n");
		cutchar.add("\t");
		cutchar.add("!");
		
		operators.add("AND");
		operators.add("OR");
		operators.add("and");
		operators.add("or");
		operators.add("=");
		operators.add(">");
		operators.add("<");
		operators.add(">=");
		operators.add("<=");
		
		parserOperators.add("AND");
		parserOperators.add("OR");
		parserOperators.add("and");
		parserOperators.add("or");
		
		parserOperators2.add("=");
		parserOperators2.add(">");
		parserOperators2.add("<");
		parserOperators2.add(">=");
		parserOperators2.add("<=");
		
		parserAttributes.add("S");
		parserAttributes.add("LS");
		parserAttributes.add("F");
		parserAttributes.add("D");
		parserAttributes.add("R");
		parserAttributes.add("W");
		parserAttributes.add("SW");
		parserAttributes.add("DW");
		parserAttributes.add("s");
		parserAttributes.add("ls");
		parserAttributes.add("f");
		parserAttributes.add("d");
		parserAttributes.add("r");
		parserAttributes.add("w");
		parserAttributes.add("sw");
		parserAttributes.add("dw");
		
		parserAttributes2.add("MONBEGIN");
		parserAttributes2.add("MONEND");
		parserAttributes2.add("WEEKBEGIN");
		parserAttributes2.add("WEEKEND");
		parserAttributes2.add("DATEDIFF");
		parserAttributes2.add("monbegin");
		parserAttributes2.add("monend");
		parserAttributes2.add("weekbegin");
		parserAttributes2.add("weekend");
		parserAttributes2.add("datediff");
		
		parserAttributes3.add("THIS");
		parserAttributes3.add("this");
		parserAttributes3.add("THISTD");
		parserAttributes3.add("thistd");
		
		parserAttributes4.add("TX");
		parserAttributes4.add("tx");
		parserAttributes4.add("TD");
		parserAttributes4.add("td");
		
		
		attributes.add("S");
		attributes.add("LS");
		attributes.add("F");
		attributes.add("D");
		attributes.add("R");
		attributes.add("W");
		attributes.add("SW");
		attributes.add("DW");
		attributes.add("TX");
		attributes.add("MONBEGIN");
		attributes.add("MONEND");
		attributes.add("WEEKBEGIN");
		attributes.add("WEEKEND");
		attributes.add("DATEDIFF");
		attributes.add("s");
		attributes.add("ls");
		attributes.add("f");
		attributes.add("d");
		attributes.add("r");
		attributes.add("w");
		attributes.add("sw");
		attributes.add("dw");
		attributes.add("tx");
		attributes.add("monbegin");
		attributes.add("monend");
		attributes.add("weekbegin");
		attributes.add("weekend");
		attributes.add("datediff");
		attributes.add("THIS");
		attributes.add("this");
		attributes.add("THISTD");
		attributes.add("thistd");
		attributes.add("TD");
		attributes.add("td");
		
		uidattri.add("S");
		uidattri.add("LS");
		uidattri.add("F");
		uidattri.add("D");
		uidattri.add("R");
		uidattri.add("W");
		uidattri.add("SW");
		uidattri.add("DW");
		uidattri.add("TX");
		uidattri.add("THIS");
		uidattri.add("TD");
		uidattri.add("THISTD");
		uidattri.add("s");
		uidattri.add("ls");
		uidattri.add("f");
		uidattri.add("d");
		uidattri.add("r");
		uidattri.add("w");
		uidattri.add("sw");
		uidattri.add("dw");
		uidattri.add("tx");
		uidattri.add("this");
		uidattri.add("td");
		uidattri.add("thistd");
		
		dateattri.add("MONBEGIN");
		dateattri.add("MONEND");
		dateattri.add("WEEKBEGIN");
		dateattri.add("WEEKEND");
		dateattri.add("DATEDIFF");
		dateattri.add("monbegin");
		dateattri.add("monend");
		dateattri.add("weekbegin");
		dateattri.add("weekend");
		dateattri.add("datediff");

		// convertion
		
		// operators
		convertOpratMap.put("AND","&&");
		convertOpratMap.put("OR","||");
		convertOpratMap.put("and","&&");
		convertOpratMap.put("or","||");
		convertOpratMap.put("=","==");
		convertOpratMap.put(">",">");
		convertOpratMap.put("<","<");
		convertOpratMap.put(">=",">=");
		convertOpratMap.put("<=","<=");
		convertOpratMap.put("!","!");
		convertOpratMap.put("!=","!=");
		
		// status attributes
		convertAttriMap.put("S","jd.S");
		convertAttriMap.put("LS","jd.LS");
		convertAttriMap.put("F","jd.F");
		convertAttriMap.put("D","jd.D");
		convertAttriMap.put("R","jd.R");
		convertAttriMap.put("W","jd.W");
		convertAttriMap.put("SW","jd.SW");
		convertAttriMap.put("DW","jd.DW");
		convertAttriMap.put("TX","jd.TX");
		convertAttriMap.put("THIS","jd.THIS()");
		convertAttriMap.put("TD","jd.TD");
		convertAttriMap.put("THISTD","jd.THISTD()");

		convertAttriMap.put("s","jd.S");
		convertAttriMap.put("ls","jd.LS");
		convertAttriMap.put("f","jd.F");
		convertAttriMap.put("d","jd.D");
		convertAttriMap.put("r","jd.R");
		convertAttriMap.put("w","jd.W");
		convertAttriMap.put("sw","jd.SW");
		convertAttriMap.put("dw","jd.DW");
		convertAttriMap.put("tx","jd.TX");
		convertAttriMap.put("this","jd.THIS()");
		convertAttriMap.put("td","jd.TD");
		convertAttriMap.put("thistd","jd.THISTD()");
		
		convertAttriMap.put("MONBEGIN","jd.MONBEGIN");
		convertAttriMap.put("MONEND","jd.MONEND");
		convertAttriMap.put("WEEKBEGIN","jd.WEEKBEGIN");
		convertAttriMap.put("WEEKEND","jd.WEEKEND");
		convertAttriMap.put("DATEDIFF","jd.DATEDIFF");
		convertAttriMap.put("monbegin","jd.MONBEGIN");
		convertAttriMap.put("monend","jd.MONEND");
		convertAttriMap.put("weekbegin","jd.WEEKBEGIN");
		convertAttriMap.put("weekend","jd.WEEKEND");
		convertAttriMap.put("datediff","jd.DATEDIFF");
		
		// Each loop adds one-character strings; the three ranges give 26 + 26 + 10 = 62 entries.
		for(char a='a'; a<='z'; a++){
			validchar.add(a+"");
		}
		
		for(char a='A'; a<='Z'; a++){
			validchar.add(a+"");
		}
		
		for(char a='0'; a<='9'; a++){
			validchar.add(a+"");
		}
	}
}
