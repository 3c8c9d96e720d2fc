/*
 * Holds the static vocabulary of the job dependency expression language, filled once by the static
 * initializer when the class loads. JobDependencySyntaxParser reads the operator and function
 * lists to check the shape of an expression. JobDependencySyntaxChanger reads tokenDelimiters,
 * operatorToJava and keywordToJavaCode to rewrite an expression as Java source. Every word keyword
 * is listed only in an all-uppercase and an all-lowercase form, so a mixed-case spelling such as
 * "And" misses any lookup made without case folding. The collections are mutable package-visible
 * statics with no synchronization, so every reader shares the same instances.
 */
package com.lanmeren.jcs.server.dependency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class JobDependencySyntax {
	
	/**
	 * Logical and comparison operators together; "!" and "!=" appear only in operatorToJava, not
	 * here.
	 */
	static List operators=new ArrayList();
	/**
	 * The parser first looks for these with a space on each side, then as exact tokens, so they
	 * must be written in one of the two listed cases.
	 */
	static List logicalOperators=new ArrayList();
	/**
	 * The parser uses these as regex patterns; none holds a metacharacter, so each matches its
	 * operator text literally. "!=" is not among them.
	 */
	static List comparisonOperators=new ArrayList();
	/**
	 * Names the parser accepts as a lone element written NAME(), after stripping any '!'
	 * characters, as in "!S()".
	 */
	static List attributeNames=new ArrayList();
	/**
	 * In a comparison, each must be called with two arguments, as in "DATEDIFF(x,0)".
	 */
	static List dateFunctions=new ArrayList();
	/**
	 * The parser matches these bare, with no parentheses after the name.
	 */
	static List thisFunctions=new ArrayList();
	/**
	 * In a comparison, each must be written with empty parentheses, as in "TX()".
	 */
	static List transactionFunctions=new ArrayList();
	/**
	 * Union of the attribute, transaction, THIS and date-function words in both cases.
	 */
	static List allKeywords=new ArrayList();
    /**
     * The same words as the non-date keys of keywordToJavaCode.
     */
    static List attributeKeywords=new ArrayList();
    /**
     * Same entries, in the same order, as dateFunctions.
     */
    static List dateFunctionAliases=new ArrayList();
    /**
     * Characters at which an operand ends or an operator starts.
     */
    static List operatorDelimiters=new ArrayList();
    /**
     * The Changer ends a token at any of these one-character strings. '=', '<' and '>' are absent,
     * so the Changer spaces comparison operators out before it scans.
     */
    static List tokenDelimiters=new ArrayList();
    static List alphanumericChars=new ArrayList();
	/**
	 * Maps operator text to a Java operator; most map to themselves, the words become && or ||,
	 * and "=" becomes "==". The Changer uppercases tokens before looking them up.
	 */
	static HashMap operatorToJava=new HashMap();
	/**
	 * Maps each keyword to a member of a variable named jd. Attribute and transaction words become
	 * a bare name such as "jd.S", and the source's own "()" follows to give "jd.S()". THIS, THISTD
	 * and THISTT become complete calls. Date functions become names such as "jd.MONBEGIN" and keep
	 * the argument list written after them.
	 */
	static HashMap keywordToJavaCode=new HashMap();
	
	static{
		// Parentheses, space, and the characters that begin an operator.
		operatorDelimiters.add("(");
		operatorDelimiters.add(")");
		operatorDelimiters.add(" ");
		operatorDelimiters.add(">");
		operatorDelimiters.add("<");
		operatorDelimiters.add("=");
		operatorDelimiters.add("!");
		
        // '!' counts as a delimiter, so in "!S()" the token is "S"; the Changer instead keeps a
        // '!' that sits directly before '=' inside the token.
        tokenDelimiters.add("(");
        tokenDelimiters.add(")");
        tokenDelimiters.add(" ");
        tokenDelimiters.add(",");
        tokenDelimiters.add("\r");
        tokenDelimiters.add("\n");
        tokenDelimiters.add("\t");
        tokenDelimiters.add("!");
        
		operators.add("AND");
		operators.add("OR");
		operators.add("and");
		operators.add("or");
		operators.add("=");
		operators.add(">");
		operators.add("<");
		operators.add(">=");
		operators.add("<=");
		
		logicalOperators.add("AND");
		logicalOperators.add("OR");
		logicalOperators.add("and");
		logicalOperators.add("or");
		
		comparisonOperators.add("=");
		comparisonOperators.add(">");
		comparisonOperators.add("<");
		comparisonOperators.add(">=");
		comparisonOperators.add("<=");
		
		attributeNames.add("S");
		attributeNames.add("LS");
		attributeNames.add("F");
		attributeNames.add("D");
		attributeNames.add("R");
		attributeNames.add("W");
		attributeNames.add("SW");
		attributeNames.add("DW");
		attributeNames.add("LW");
		
		attributeNames.add("s");
		attributeNames.add("ls");
		attributeNames.add("f");
		attributeNames.add("d");
		attributeNames.add("r");
		attributeNames.add("w");
		attributeNames.add("sw");
		attributeNames.add("dw");
		attributeNames.add("lw");
		
		dateFunctions.add("MONBEGIN");
		dateFunctions.add("MONEND");
		dateFunctions.add("WEEKBEGIN");
		dateFunctions.add("WEEKEND");
		dateFunctions.add("DATEDIFF");
        
        dateFunctions.add("monbegin");
        dateFunctions.add("monend");
        dateFunctions.add("weekbegin");
        dateFunctions.add("weekend");
        dateFunctions.add("datediff");
		
		thisFunctions.add("THIS");
        thisFunctions.add("this");
		thisFunctions.add("THISTD");
        thisFunctions.add("thistd");
		thisFunctions.add("THISTT");
        thisFunctions.add("thistt");
		
		transactionFunctions.add("TX");
        transactionFunctions.add("tx");
		
		transactionFunctions.add("LTX");
        transactionFunctions.add("ltx");
		
		transactionFunctions.add("TD");
        transactionFunctions.add("td");
        
        transactionFunctions.add("TT");
        transactionFunctions.add("tt");
		
		transactionFunctions.add("LTD");
        transactionFunctions.add("ltd");     
		
		allKeywords.add("S");
		allKeywords.add("LS");
		allKeywords.add("F");
		allKeywords.add("D");
		allKeywords.add("R");
		allKeywords.add("W");
		allKeywords.add("SW");
		allKeywords.add("DW");
		allKeywords.add("TX");
		allKeywords.add("MONBEGIN");
		allKeywords.add("MONEND");
		allKeywords.add("WEEKBEGIN");
		allKeywords.add("WEEKEND");
		allKeywords.add("DATEDIFF");
		
		allKeywords.add("s");
		allKeywords.add("ls");
		allKeywords.add("f");
		allKeywords.add("d");
		allKeywords.add("r");
		allKeywords.add("w");
		allKeywords.add("sw");
		allKeywords.add("dw");
		allKeywords.add("tx");
		
        allKeywords.add("monbegin");
        allKeywords.add("monend");
        allKeywords.add("weekbegin");
        allKeywords.add("weekend");
        allKeywords.add("datediff");
		
		allKeywords.add("THIS");	
        allKeywords.add("this");
        
		allKeywords.add("THISTD");
        allKeywords.add("thistd");
		allKeywords.add("TD");
        allKeywords.add("td");
		
		allKeywords.add("THISTT");
        allKeywords.add("thistt");
		allKeywords.add("TT");
        allKeywords.add("tt");
		
		allKeywords.add("LW");
        allKeywords.add("lw");
		allKeywords.add("LTX");
        allKeywords.add("ltx");
		allKeywords.add("LTD");
        allKeywords.add("ltd");
		
		attributeKeywords.add("S");
		attributeKeywords.add("LS");
		attributeKeywords.add("F");
		attributeKeywords.add("D");
		attributeKeywords.add("R");
		attributeKeywords.add("W");
		attributeKeywords.add("SW");
		attributeKeywords.add("DW");
		attributeKeywords.add("TX");
		attributeKeywords.add("THIS");
		attributeKeywords.add("TD");
		attributeKeywords.add("THISTD");
		attributeKeywords.add("TT");
		attributeKeywords.add("THISTT");
		attributeKeywords.add("LW");
		attributeKeywords.add("LTX");
		attributeKeywords.add("LTD");
		attributeKeywords.add("s");
		attributeKeywords.add("ls");
		attributeKeywords.add("f");
		attributeKeywords.add("d");
		attributeKeywords.add("r");
		attributeKeywords.add("w");
		attributeKeywords.add("sw");
		attributeKeywords.add("dw");
		attributeKeywords.add("tx");
		attributeKeywords.add("this");
		attributeKeywords.add("td");
		attributeKeywords.add("thistd");
		attributeKeywords.add("tt");
		attributeKeywords.add("thistt");
		attributeKeywords.add("lw");
		attributeKeywords.add("ltx");
		attributeKeywords.add("ltd");		
		
		dateFunctionAliases.add("MONBEGIN");
		dateFunctionAliases.add("MONEND");
		dateFunctionAliases.add("WEEKBEGIN");
		dateFunctionAliases.add("WEEKEND");
		dateFunctionAliases.add("DATEDIFF");
		
		
        dateFunctionAliases.add("monbegin");
        dateFunctionAliases.add("monend");
        dateFunctionAliases.add("weekbegin");
        dateFunctionAliases.add("weekend");
        dateFunctionAliases.add("datediff");
		
		operatorToJava.put("AND", "&&");
		operatorToJava.put("OR", "||");
		operatorToJava.put("and", "&&");
		operatorToJava.put("or", "||");
		operatorToJava.put("=", "==");
		operatorToJava.put(">", ">");
		operatorToJava.put("<", "<");
		operatorToJava.put(">=", ">=");
		operatorToJava.put("<=", "<=");
		operatorToJava.put("!", "!");
		operatorToJava.put("!=", "!=");
		
		
		keywordToJavaCode.put("S", "jd.S");
		keywordToJavaCode.put("LS", "jd.LS");
		keywordToJavaCode.put("F", "jd.F");
		keywordToJavaCode.put("D", "jd.D");
		keywordToJavaCode.put("R", "jd.R");
		keywordToJavaCode.put("W", "jd.W");
		keywordToJavaCode.put("SW", "jd.SW");
		keywordToJavaCode.put("DW", "jd.DW");
		keywordToJavaCode.put("TX", "jd.TX");
		keywordToJavaCode.put("THIS", "jd.THIS()");
		keywordToJavaCode.put("TD", "jd.TD");
		keywordToJavaCode.put("THISTD", "jd.THISTD()");
		keywordToJavaCode.put("TT", "jd.TT");
		keywordToJavaCode.put("THISTT", "jd.THISTT()");
		keywordToJavaCode.put("LW", "jd.LW");
		keywordToJavaCode.put("LTX", "jd.LTX");
		keywordToJavaCode.put("LTD", "jd.LTD");
		
		keywordToJavaCode.put("s", "jd.S");
		keywordToJavaCode.put("ls", "jd.LS");
		keywordToJavaCode.put("f", "jd.F");
		keywordToJavaCode.put("d", "jd.D");
		keywordToJavaCode.put("r", "jd.R");
		keywordToJavaCode.put("w", "jd.W");
		keywordToJavaCode.put("sw", "jd.SW");
		keywordToJavaCode.put("dw", "jd.DW");
		keywordToJavaCode.put("tx", "jd.TX");
		keywordToJavaCode.put("this", "jd.THIS()");
		keywordToJavaCode.put("td", "jd.TD");
		keywordToJavaCode.put("thistd", "jd.THISTD()");
		keywordToJavaCode.put("tt", "jd.TT");
		keywordToJavaCode.put("thistt", "jd.THISTT()");
		keywordToJavaCode.put("lw", "jd.LW");
		keywordToJavaCode.put("ltx", "jd.LTX");
		keywordToJavaCode.put("ltd", "jd.LTD");
		
		keywordToJavaCode.put("MONBEGIN", "jd.MONBEGIN");
		keywordToJavaCode.put("MONEND", "jd.MONEND");
		keywordToJavaCode.put("WEEKBEGIN", "jd.WEEKBEGIN");
		keywordToJavaCode.put("WEEKEND", "jd.WEEKEND");
		keywordToJavaCode.put("DATEDIFF", "jd.DATEDIFF");
		keywordToJavaCode.put("monbegin", "jd.MONBEGIN");
		keywordToJavaCode.put("monend", "jd.MONEND");
		keywordToJavaCode.put("weekbegin", "jd.WEEKBEGIN");
		keywordToJavaCode.put("weekend", "jd.WEEKEND");
		keywordToJavaCode.put("datediff", "jd.DATEDIFF");
        
        // 62 one-character strings: a to z, then A to Z, then 0 to 9.
        for(char ch = 'a';ch<='z';ch++){
            alphanumericChars.add(ch+"");
        }
        for(char ch = 'A';ch<='Z';ch++){
            alphanumericChars.add(ch+"");
        }
        for(char ch = '0';ch<='9';ch++){
            alphanumericChars.add(ch+"");
        }
		
	}
	  

}
