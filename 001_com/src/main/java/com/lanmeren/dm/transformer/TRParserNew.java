/*
 * Turns a rule string into a TRExpression by choosing among three shapes. A rule wrapped in braces
 * becomes top-level block code. A rule whose first token is "var" is checked, closed with ";" and
 * wrapped in braces, then built as block code. Any other rule must hold a single statement and is
 * built as a plain old-syntax expression. The three parse entry points share this flow; they
 * differ in whether bKeepNull is passed, whether brace rules get checkSyntax, and whether
 * parseprerule first inserts implicit "var" declarations. Each call resets the error fields in
 * DMContext and stores a copy of the final token list there under "SourceCode" before
 * initWithToken runs.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMContext;
import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TRParserNew {
    /**
     * Braces are detected on the comment-stripped text, while the tokenizers receive the raw
     * trrule. The source tokens, flags and scope map are all set on the expression before
     * initWithToken, which receives the same token list.
     */
    public static TRExpression parse(int column,String trrule,List<DMMetaColumn> columnMetaInput,
    		Map<String,Map<String, String>> lookupPool,Map<String,TRNodeObject> mapVariable, Map<Token, Integer> mapVarScope) throws DMTransformerException{
    	// Resets the shared error settings in DMContext that an earlier parse may have left, with
    	// the line and index set to -1.
    	DMContext.put("PRINT_ERROR_TRACE",false);
    	DMContext.put("ERROR_LINE",-1);
    	DMContext.put("ERROR_INDEX",-1);
    	String removeCommentTRRule;
    	removeCommentTRRule = DMRule.parseRuleInit(trrule);
    	List<Token> args = null;
    	boolean bNewSyntax = isNewSyntax(removeCommentTRRule);		    	
    	TRExpression expr;	
    	if (bNewSyntax == true) {
    		try {
    			args = DMRule.parseRuleWithEscape(trrule);
    		}catch(Exception ex) {
    			throw new DMTransformerException(ex.getMessage());
    		}
    		expr = new TRExpressionBlockCode();
    		expr.setLocalVariable(false);
  	    	expr.setDeepLevel(0);
  	    	expr.setLoopLevel(0);
        	expr.setSourceCode(args);
            
			// The new ArrayList copies the list but not the Token objects. Later reordering of
			// args leaves this copy alone, while edits to a token show in both.
			DMContext.put("SourceCode", new ArrayList<Token>(args));
			expr.setAllowGoto(true);
			expr.setAllowLabel(true);
			expr.setBlockCode(bNewSyntax);		
			expr.setNewSyntax(bNewSyntax);
			expr.setVariableScope(mapVarScope);
			expr.initWithToken(column, args, columnMetaInput, lookupPool,mapVariable);
    	}else {
    		try {
				DMRule.setParseBase(0, 0);
				args = DMRule.parseRuleToTokens(trrule);
			}catch(Exception ex) {
				throw new DMTransformerException(ex.getMessage());
			}
    		// A leading var marks declaration statements. After the single-statement check, the
    		// rule is closed with ";" and wrapped in braces so it can be built as block code, e.g.
    		// tokens var @x = 1 become { var @x = 1 ; }. The block keeps bNewSyntax false, which
    		// is how it differs from a rule written in braces.
    		if(args.size() > 0 && "var".equalsIgnoreCase(args.get(0).getRuletext())) {
    			if(!checkNewSyntax(args)) {
    				throw new DMTransformerException("Multiple expressions exist in an non-block expression. Please recheck the rule!\n" + trrule);
    			}
    			if(!";".equalsIgnoreCase(args.get(args.size() - 1).getRuletext())) {
    				args.add(new Token(";"));
    			}
	    		args.add(0,new Token("{"));
	    		args.add(new Token("}"));
	    		expr = new TRExpressionBlockCode();
	    		expr.setLocalVariable(false);
	     	    expr.setDeepLevel(0);
	     	    expr.setLoopLevel(0);
	     	    expr.setSourceCode(args);
	     	    DMContext.put("SourceCode", new ArrayList<Token>(args));
	     	    expr.setAllowGoto(true);
	     		expr.setAllowLabel(true);
	     		expr.setBlockCode(bNewSyntax);		
	     		expr.setNewSyntax(bNewSyntax); 
	     		expr.setVariableScope(mapVarScope);
	     		expr.initWithToken(column,args, columnMetaInput, lookupPool,mapVariable);
    		}else {
    			// A plain rule must hold one statement, and a trailing ";" is dropped so the
    			// expression is built from the statement tokens. An empty token list skips both
    			// checks and builds an expression with no tokens.
    			if(args.size() > 0 && !checkNewSyntax(args)) {
    				throw new DMTransformerException("Multiple expressions exist in an non-block expression. Please recheck the rule!\n" + trrule);
    			}else if(args.size() > 0 && ";".equalsIgnoreCase(args.get(args.size() - 1).getRuletext())) {
    			    args.remove(args.get(args.size() - 1));
    			}
    			expr = new TRExpression();
    			expr.setSourceCode(args);
    			  DMContext.put("SourceCode", new ArrayList<Token>(args));
    			expr.setAllowGoto(true);
    			expr.setBlockCode(bNewSyntax);		
    			expr.setNewSyntax(bNewSyntax);
    			expr.setVariableScope(mapVarScope);
    			expr.setbOldSyntax(true);
    	    	expr.initWithToken(column,args, columnMetaInput, lookupPool,mapVariable);
    		}
    	}
    		
		return expr;
    }
	// Inserts an implicit "var" before the first use of each @variable that is not already declared
	private static void parseprerule(List<Token>args) {
		Map<String,Integer> prerulevariable= new HashMap<String,Integer>();
		int i = 0;
		int count = 0;
		List<String> forStatVar = new ArrayList<String>();
		// The first pass records the earliest index of each @-prefixed token other than the "@="
		// operator. It also gathers the names declared in for initializers so they are not
		// declared again. Each token starting with "for" replaces forStatVar, so the exclusion
		// list comes from the last such token.
		while(i <= args.size() - 1) {
			if(!args.get(i).getRuletext().equalsIgnoreCase("@=") &&  args.get(i).getRuletext().startsWith("@")) {
				if(!prerulevariable.containsKey(args.get(i).getRuletext())) {
					prerulevariable.put(args.get(i).getRuletext(), i);
				}
			}else if (args.get(i).getRuletext().toLowerCase().startsWith("for")) {
				forStatVar = parseForinitial(args.get(i).getRuletext(),i);
			}
			i++;
		}
		
		// Entries are sorted by first index, ascending, because each insertion shifts every later
		// token right by one. count holds the number of insertions so far, so varindex + count is
		// a variable's current position.
		Map<String, Integer> sortMap = prerulevariable.entrySet().stream()
	            .sorted(Map.Entry.comparingByValue())
	            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
	                                      (e1, e2) -> e1,
	                                      LinkedHashMap::new));
		Integer varindex;
		String varName;
		for (Map.Entry<String, Integer> entry : sortMap.entrySet()) {
		    varName = entry.getKey();
		    varindex = entry.getValue();
		    // A var is inserted unless the preceding token is already "var" or "," (as in var @a,
		    // @b) or the name belongs to a for initializer. Example: [@a, =, 1, ;, @b, =, @a]
		    // gives @a at 0 and @b at 4. @a gets var at 0 and count becomes 1. @b now sits at 5
		    // after ";" and gets var there, giving [var, @a, =, 1, ;, var, @b, =, @a].
		    if((varindex > 0 && !"var".equalsIgnoreCase(args.get(varindex + count - 1).getRuletext())
		    		&& !",".equals(args.get(varindex + count - 1).getRuletext())) && !forStatVar.contains(varName)) {
		    	// The new token takes the line and index of the token it is placed before.
		    	addElementToTokenlist(args,varindex + count,new Token("var",args.get(varindex + count).getLine(),args.get(varindex + count).getIndex()));
		    	count++;
		    }else if(varindex == 0) {
		    	addElementToTokenlist(args,varindex,new Token("var",args.get(varindex).getLine(),args.get(varindex).getIndex()));
		    	count++;
		    }
		}
	}
	
	// Collects the @variables declared in the initializer part of a for statement
	private static List<String> parseForinitial(String ruletext, int i){
		boolean bVar = false;
		List<String> variables = new ArrayList<String>();
		int indexleftparent = ruletext.indexOf('(');
		int indexTerimitor = ruletext.indexOf(';');
		List<Token> args = new ArrayList<Token>();
		try {
			// Only the text from after the first "(" through the first ";" is tokenized. Any
			// exception from slicing or tokenizing returns the empty list, so no names are
			// excluded.
			args = DMRule.parseRuleWithEscape(ruletext.substring(indexleftparent + 1,indexTerimitor + 1));
		} catch (Exception e) {
			return variables;
		}
		// Every @-prefixed token in that slice other than "@=" is collected; a leading var is
		// never a name.
		for (int i1 = 0 ; i1 < args.size(); i1++) {
			Token token = args.get(i1);
			if("var".equals(token.getRuletext().toLowerCase()) && bVar == false) {
				bVar = true;
			}else {
				bVar = true;
				if(!token.getRuletext().equalsIgnoreCase("@=") &&  token.getRuletext().startsWith("@")) {
					variables.add(token.getRuletext());
				}
			}
		}
		return variables;
	}
	
	// Inserts the token and renumbers the following tokens on the same line
	private static void addElementToTokenlist(List<Token> args,Integer index,Token token) {
		// Each following token on the new token's line gets its index set to its list position
		// plus one, and the walk stops at the first token on another line. Example: inserting at 5
		// gives the token now at 6 the index 7.
		int line = token.getLine();
		args.add(index,token);
		int i = index + 1;
		Token t;
		while(i < args.size() ) {
			t = args.get(i);
			if(t.getLine() != line) {
				break;
			}else {
				t.setIndex(i + 1);
				i++;
			}
		}
	}
   /**
    * Follows the same flow as the first parse, but passes bKeepNull to every expression it builds.
    * Brace rules are also run through checkSyntax, whose error message gets the rule text
    * appended.
    */
   public static TRExpression parse(int column,String trrule,List<DMMetaColumn> columnMetaInput,
		   Map<String,Map<String, String>> lookupPool,Map<String,TRNodeObject> mapVariable, 
		   Map<Token, Integer> mapVarScope, boolean bKeepNull) throws DMTransformerException{
    		DMContext.put("PRINT_ERROR_TRACE",false);
        	DMContext.put("ERROR_LINE",-1);
        	DMContext.put("ERROR_INDEX",-1);
    	String removeCommentTRRule = DMRule.parseRuleInit(trrule);
    	List<Token> args = null;
		boolean bNewSyntax = isNewSyntax(removeCommentTRRule);
    	TRExpression expr;
    	if (bNewSyntax == true){
    		try {
				args = DMRule.parseRuleWithEscape(trrule);
			}catch(Exception ex) {
				throw new DMTransformerException(ex.getMessage());
			}
    		
    		expr = new TRExpressionBlockCode(bKeepNull);
    		((TRExpressionBlockCode)expr).setLocalVariable(false);
    		((TRExpressionBlockCode)expr).setDeepLevel(0);
    		((TRExpressionBlockCode)expr).setLoopLevel(0);
			DMContext.put("SourceCode", new ArrayList<Token>(args));

    		expr.setSourceCode(args);
    		expr.setAllowGoto(true);
    		expr.setAllowLabel(true);
    		expr.setBlockCode(bNewSyntax);		
    		expr.setNewSyntax(bNewSyntax);
    		expr.setVariableScope(mapVarScope);

    		expr.initWithToken(column, args, columnMetaInput, lookupPool,mapVariable);
    		
    		try {
				expr.checkSyntax();
			}catch(DMTransformerException e) {
				// The caught exception is kept as the cause, so its trace stays reachable.
				String msg = e.getMessage() + "\n" + trrule;
				throw new DMTransformerException(msg, e);
			}		    		
		}else {	    		
    		try {
				DMRule.setParseBase(0, 0);
				args = DMRule.parseRuleToTokens(trrule);
			}catch(Exception ex) {
				throw new DMTransformerException(ex.getMessage());
			}	    			    		
    		if(args.size() > 0 && "var".equalsIgnoreCase(args.get(0).getRuletext())) {
    			if(!checkNewSyntax(args)) {
    				throw new DMTransformerException("Multiple expressions exist in an non-block expression. Please recheck the rule!\n" + trrule);
    			}
    			if(!";".equalsIgnoreCase(args.get(args.size() - 1).getRuletext())) {
    				args.add(new Token(";"));
    			}
	    		args.add(0,new Token("{"));
	    		args.add(new Token("}"));
	    		expr = new TRExpressionBlockCode(bKeepNull);
	    		((TRExpressionBlockCode)expr).setLocalVariable(false);
	    		((TRExpressionBlockCode)expr).setDeepLevel(0);
	    		((TRExpressionBlockCode)expr).setLoopLevel(0);
	    	    expr.setSourceCode(args);
	    	    DMContext.put("SourceCode", new ArrayList<Token>(args));

	    	    expr.setAllowGoto(true);
	    		expr.setAllowLabel(true);
	    		expr.setBlockCode(bNewSyntax);		
	    		expr.setNewSyntax(bNewSyntax); 
	    		expr.setVariableScope(mapVarScope);
	    		expr.initWithToken(column,args, columnMetaInput, lookupPool,mapVariable);
	    	}else{	    		
	    		if(args.size() > 0 && !checkNewSyntax(args)) {
    				throw new DMTransformerException("Multiple expressions exist in an non-block expression. Please recheck the rule!\n" + trrule);
    			}else if(args.size() > 0 && ";".equalsIgnoreCase(args.get(args.size() - 1).getRuletext())) {
    			    args.remove(args.get(args.size() - 1));
    			}
	    		expr = new TRExpression(bKeepNull);
	    		expr.setSourceCode(args);
	    		DMContext.put("SourceCode", new ArrayList<Token>(args));
	    		expr.setAllowGoto(true);
	    		expr.setBlockCode(bNewSyntax);
	    		expr.setNewSyntax(bNewSyntax);
	    		expr.setVariableScope(mapVarScope);
	    		expr.setbOldSyntax(true);
	    		expr.initWithToken(column,args, columnMetaInput, lookupPool,mapVariable);
	    	}
		}
		return expr;
	}
	
    
     // A non-block rule may hold only one statement, optionally followed by consecutive ";"
     private static boolean checkNewSyntax(List<Token> args) {
    	int count = 0;
    	Token token;
    	int predelimitorindex = -1;
    	for(int i = 0; i < args.size(); i++) {
    		token = args.get(i);
    		// A ";" directly after another ";" is not counted again.
    		if(";".equals(token.getRuletext()) && (predelimitorindex == -1 || predelimitorindex !=(i -1))) {
    			predelimitorindex =i;
    			count++;
    		} else if(";".equals(token.getRuletext())) {
    			predelimitorindex = i;
    		}
    		// Once a ";" has been seen, any following token other than ";" fails the rule: "a;;"
    		// passes, "a;b" fails, and a rule with no ";" passes. For [a, ;, ;], i=1 sets count to
    		// 1, i=2 is adjacent and not counted, and the result is true.
    		if(count > 0) {
    			if (i + 1 < args.size() && !args.get(i + 1).getRuletext().equals(";")) return false;
    		}
    	}
    	return count > 1 ? false : true;
    }
    
    public static TRExpression parseInPrerule(int column,String trrule,List<DMMetaColumn> columnMetaInput,
			   Map<String,Map<String, String>> lookupPool,Map<String,TRNodeObject> mapVariable, 
			   Map<Token, Integer> mapVarScope, boolean bKeepNull) throws DMTransformerException{
    	List<Token> args = null;
    	DMContext.put("PRINT_ERROR_TRACE",false);
    	DMContext.put("ERROR_LINE",-1);
    	DMContext.put("ERROR_INDEX",-1);
    	String removeCommentTRRule = DMRule.parseRuleInit(trrule);
    	boolean bNewSyntax = isNewSyntax(removeCommentTRRule);		    	
    	TRExpression expr;	
    	if (bNewSyntax == true) {
    		try {
    			args = DMRule.parseRuleWithEscape(trrule);
    		}catch(Exception ex) {
    			throw new DMTransformerException(ex.getMessage());
    		}
    		try {
    			parseprerule(args);
    		}catch(Exception ex) {
    			throw new DMTransformerException(ex.getMessage());
    		}
    		expr = new TRExpressionBlockCode(bKeepNull);
    		((TRExpressionBlockCode)expr).setLocalVariable(false);
	    	((TRExpressionBlockCode)expr).setDeepLevel(0);
	    	((TRExpressionBlockCode)expr).setLoopLevel(0);

        	expr.setSourceCode(args);
        	DMContext.put("SourceCode", new ArrayList<Token>(args));
        	
        	expr.setAllowGoto(true);
			expr.setAllowLabel(true);
			expr.setBlockCode(bNewSyntax);		
			expr.setNewSyntax(bNewSyntax);
			expr.setVariableScope(mapVarScope);
			expr.initWithToken(column, args, columnMetaInput, lookupPool,mapVariable);
    	}else {
    		try {
				DMRule.setParseBase(0, 0);
				args = DMRule.parseRuleToTokens(trrule);
			}catch(Exception ex) {
				throw new DMTransformerException(ex.getMessage());
			}
    		try {
    			parseprerule(args);
    		}catch(Exception ex) {
    			throw new DMTransformerException(ex.getMessage());
    		}
    		if(args.size() > 0 && "var".equalsIgnoreCase(args.get(0).getRuletext())) {
    			if(!checkNewSyntax(args)) {
    				throw new DMTransformerException("Multiple expressions exist in an non-block expression. Please recheck the rule!\n" + trrule);
    			}else if(!";".equalsIgnoreCase(args.get(args.size() - 1).getRuletext())) {
    				args.add(new Token(";"));
    			}
	    		args.add(0,new Token("{"));
	    		args.add(new Token("}"));
	    		expr = new TRExpressionBlockCode(bKeepNull);
	    		((TRExpressionBlockCode)expr).setLocalVariable(false);
	     	    ((TRExpressionBlockCode)expr).setDeepLevel(0);
	     	   	((TRExpressionBlockCode)expr).setLoopLevel(0);
	     	  
	    	    
	     	    expr.setSourceCode(args);
	     	    DMContext.put("SourceCode", new ArrayList<Token>(args));

	     	    expr.setAllowGoto(true);
	     		expr.setAllowLabel(true);
	     		expr.setBlockCode(bNewSyntax);		
	     		expr.setNewSyntax(bNewSyntax); 
	     		expr.setVariableScope(mapVarScope);
	     		expr.initWithToken(column,args, columnMetaInput, lookupPool,mapVariable);
    		}else {
    			if(args.size() > 0 && !checkNewSyntax(args)) {
    				throw new DMTransformerException("Multiple expressions exist in an non-block expression. Please recheck the rule!\n" + trrule);
    			}else if(args.size() > 0 && ";".equalsIgnoreCase(args.get(args.size() - 1).getRuletext())) {
    			    args.remove(args.get(args.size() - 1));
    			}
    			expr = new TRExpression(bKeepNull);
    			expr.setSourceCode(args);
    			DMContext.put("SourceCode", new ArrayList<Token>(args));
    			expr.setAllowGoto(true);
    			expr.setBlockCode(bNewSyntax);		
    			expr.setNewSyntax(bNewSyntax);
    			expr.setVariableScope(mapVarScope);
    			expr.setbOldSyntax(true);
    	    	expr.initWithToken(column,args, columnMetaInput, lookupPool,mapVariable);
    		}
    	}
    		
		return expr;
    }
    
    public static boolean isNewSyntax(String rule){
		if((rule != null) && !(rule.equals(""))) {
			rule = rule.trim();
			if(!rule.isEmpty() && rule.charAt(0) ==  '{'&& rule.charAt(rule.length() - 1) == '}')
				return true;
			else
				return false;
		}else {
			return false;
		}
	}
	/**
	 * Recognizes a rule whose trimmed text begins with the marker "--function".
	 */
	public static boolean isDefineFunction(String rule){
		if((rule != null) && !(rule.equals(""))) {
			rule = rule.trim();
			if(rule.startsWith("--function"))
				return true;
			else
				return false;
		}else {
			return false;
		}
	}
	
	/**
	 * Applies the token check below to the expression's arguments list.
	 */
	public static Boolean onlyBlockCode(TRExpression expre) {
		return onlyBlockCode(expre.arguments);
	}

	/**
	 * True only if every token is "{" or "}", each "}" closes an open "{", and all are closed at
	 * the end. "{ { } }" is true, while "{ x }" and a leading "}" are false. An empty list gives
	 * true.
	 */
	public static Boolean onlyBlockCode(List<Token> tokens) {
		int blockLevel = 0;
		String t;	
		for (Token token : tokens) {
			t = token.getRuletext();
				if (t.equals("{")) {	
					blockLevel++;			
				} else if(blockLevel > 0 && t.equals("}"))
					blockLevel--;
				else
					return false;
		}
		return blockLevel == 0;
	}
	
	/**
	 * Only checks that some "{" appears before the last "}", not that they balance. "{ } }" is
	 * true, "} {" is false, and null or empty gives false.
	 */
	public static boolean hasCurlyBrackets(String rule) {
		if((rule != null) && !(rule.equals("")))
		{
			int idx1 = rule.indexOf('{');
			int idx2 = rule.lastIndexOf('}');
			
			if(idx1==-1||idx2 ==-1)
				return false;
			else if(idx2<idx1)
				return false;
			else
				return true;
		}
			return false;
	}
}
