/*
 * Defines the base for nodes of a small rule language that is evaluated against records. Integer
 * codes name each kind of operand, operator and statement, and static classifiers map a token's
 * rule text, or a plain string, to one of those codes. They decide from the leading characters,
 * keywords and the input column metadata. Subclasses fill themselves through one of the two init
 * methods and produce a result node through oper, which receives a Deque of operands and the
 * current IDMRecord. getNodeType covers literals, operators, variables, functions and columns;
 * getNodeTypeNew follows the same ladder but also returns parenthesis and statement-keyword codes.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Accessors here return null, false or an empty string unless a subclass overrides them, so
 * callers should check isLong, isDouble or isString before parsing.
 */
public abstract class TRNode {

	/**
	 * Codes 0 to 9 name operand kinds; a node's kind is held in nodeType and compared against
	 * these constants.
	 */
	public final static int TYPE_UNKNOWN = 0;
	public final static int TYPE_FUNCTION = 1;
	public final static int TYPE_STRING = 2;
	public final static int TYPE_NUMBER_LONG = 3;
	public final static int TYPE_NUMBER_DOUBLE = 4;
	public final static int TYPE_BOOLEAN = 5;
	public final static int TYPE_COLUMN = 6;
	public final static int TYPE_OBJECT = 7;
	public final static int TYPE_VARIABLE = 8;
	public final static int TYPE_BLOCKCODE = 9;

	/**
	 * Operator codes 11 to 24 are contiguous, which isoperate relies on through a range test.
	 */
	public final static int TYPE_OP_ADD = 11;
	public final static int TYPE_OP_MINUS = 12;
	public final static int TYPE_OP_MULTIPLE = 13;
	public final static int TYPE_OP_DIVIDE = 14;
	public final static int TYPE_OP_MOD = 15;
	public final static int TYPE_OP_EQUAL = 16;
	public final static int TYPE_OP_NOTEQUAL = 17;
	public final static int TYPE_OP_GREATER = 18;
	public final static int TYPE_OP_LESS = 19;
	public final static int TYPE_OP_GREATEREQUAL = 20;
	public final static int TYPE_OP_LESSEQUAL = 21;
	public final static int TYPE_OP_AND = 22;
	public final static int TYPE_OP_OR = 23;
	public final static int TYPE_OP_ASSIGNEQUAL = 24;

	public final static int TYPE_OP_DELIMITER = 25; // ,

	public final static int TYPE_OP_VAREQUAL = 26;

	/**
	 * Statement codes start at 50; the compound assignments and ++/-- share this range even though
	 * they are operators.
	 */
	public final static int TYPE_STAT_BLOCKBEGIN = 50;  //{
	public final static int TYPE_STAT_BLOCKEND = 51; // }
	public final static int TYPE_STAT_IF = 52; // if (expression)
	public final static int TYPE_STAT_ELSEIF = 53; // elseif (expression)
	public final static int TYPE_STAT_ELSE = 54; // else
	public final static int TYPE_STAT_FOR = 56; // for (initialization; termination; increment) {}
	public final static int TYPE_STAT_WHILE = 57; //while (Boolean_expression) { statements }
	public final static int TYPE_STAT_CONTINUE = 58; //continue;
	public final static int TYPE_STAT_BREAK = 59; // break;
	public final static int TYPE_STAT_LABEL = 60; //label
	public final static int TYPE_STAT_GOTO = 61; //goto(symbol)
	public final static int TYPE_STAT_TERMINATE = 62; //;
	public final static int TYPE_STAT_VAR = 63; // var var1 = expression
	public final static int TYPE_OP_PLUSEQUAL = 64; // +=
	public final static int TYPE_OP_MINUSEQUAL = 65; // -=
	public final static int TYPE_OP_MULTIPLEEQUAL = 66; // *=
	public final static int TYPE_OP_DIVIDEEQUAL = 67; // /=
	public final static int TYPE_OP_MODEQUAL = 68; // %=
	public final static int TYPE_OP_PLUSPLUS = 69; // ++
	public final static int TYPE_OP_MINUSMINUS = 70; // --
	public final static int TYPE_OP_LABEL = 71; // :symbol

	public final static int TYPE_OP_LEFT_PARENTHESES = 81;
	public final static int TYPE_OP_RIGHT_PARENTHESES = 82;

	public final static int TYPE_STAT_RETURN = 99;
	public final static int TYPE_STAT_DEF = 101;

	/**
	 * Range 11 to 23 covers ADD through OR; ASSIGNEQUAL (24) is excluded because the test is
	 * strict. The delimiter, the compound assignments such as += and the parentheses also return
	 * false, while ++ and -- are added explicitly.
	 */
	public static boolean isoperate(int typeindex){
		if(typeindex >= TRNode.TYPE_OP_ADD && typeindex < TRNode.TYPE_OP_ASSIGNEQUAL  ||
				typeindex == TRNode.TYPE_OP_PLUSPLUS ||  typeindex == TRNode.TYPE_OP_MINUSMINUS ) return true;
		return false;
	}

	/**
	 * Stays TYPE_UNKNOWN until a subclass constructor sets it; getNodeTypeName reads it.
	 */
	protected int nodeType = TYPE_UNKNOWN;
	protected String nodeName = "";
	protected int column = 0;
	protected Stack<TRNode> stack = new Stack<TRNode>();
	/**
	 * Starts null; nothing in this class assigns it.
	 */
	protected Map<String, TRNodeObject> mapVariable = null;

	public abstract void init(Token s) throws DMTransformerException ;
	/**
	 * Receives the column index, the input column metadata, a pool of lookup maps keyed by name
	 * and the shared variable map.
	 */
	public abstract void init(int column, Token s, List<DMMetaColumn> columnMetaInput, Map<String,Map<String,String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException ;
	
	public Object getValue() throws DMTransformerException {
		return null;
	}
	
	/**
	 * The checks are ordered, and the first match wins. For example, "{a;}" (longer than 3, closed
	 * by '}') is block code, while a lone "{" falls through to BLOCKBEGIN further down.
	 */
	static public int getNodeType(Token tokenexpr, List<DMMetaColumn> inmeta) {
		String expr = tokenexpr.getRuletext();
		if(expr == null) return TYPE_UNKNOWN;
		if (expr.length() == 0) return  TYPE_UNKNOWN;
		char ch1 = expr.charAt(0);
		if(expr.length() > 3 && ch1 == '{'   &&  expr.charAt(expr.length() - 1) == '}') return TYPE_BLOCKCODE;
		// A token that starts and ends with the same quote is a string, so "'abc'" is STRING and
		// "'abc" is UNKNOWN. A lone quote character also counts because its first and last
		// characters coincide.
		if(ch1=='"' || ch1=='\'') {
			char lastch = expr.charAt(expr.length()-1);
			if(ch1 == lastch) return TYPE_STRING;
			else return TYPE_UNKNOWN;
		}
		// Only the leading digit and the presence of a dot are checked: "12" is LONG, while "3.5"
		// and "1.2.3" are both DOUBLE.
		if(ch1>='0' && ch1<='9') {
			int idx = expr.indexOf(".");
			if(idx == -1)return TYPE_NUMBER_LONG;
			else return TYPE_NUMBER_DOUBLE;
		}
		if(expr.equalsIgnoreCase("true") || expr.equalsIgnoreCase("false")) return TYPE_BOOLEAN;

		//变量 函数 字段
		
		if(expr.equals("++")) return TYPE_OP_PLUSPLUS;
		// Exact two-character forms are tested before the one-character prefix test, so "+=" is
		// not taken as ADD; any other text starting with '+', such as "+5", is ADD.
		if(expr.equals("+=")) return TYPE_OP_PLUSEQUAL;
		if(ch1=='+') return TYPE_OP_ADD;
		if(expr.equals("--")) return TYPE_OP_MINUSMINUS;
		if(expr.equals("-=")) return TYPE_OP_MINUSEQUAL;
		// A minus sign counts as an operator only when it stands alone, so "-5" continues to the
		// negative-number check further down.
		if(ch1=='-' && expr.length() == 1) return TYPE_OP_MINUS;
		if(expr.equals("*=")) return TYPE_OP_MULTIPLEEQUAL;
		if(ch1=='*') return TYPE_OP_MULTIPLE;
		if(expr.equals("/=")) return TYPE_OP_DIVIDEEQUAL;
		if(ch1=='/') return TYPE_OP_DIVIDE;
		if(expr.equals("%=")) return TYPE_OP_MODEQUAL;
		if(ch1=='%' && expr.length() == 1) return TYPE_OP_MOD;
		// Any text starting with '=' is EQUAL, so "==" and "=" give the same code.
		if(ch1=='=') return TYPE_OP_EQUAL;
		// ">=" and "<=" pass through these empty branches and are resolved after ch2 is read.
		if(ch1=='>') {
			if(expr.length() >= 2 && expr.charAt(1)=='=') {
			}else return TYPE_OP_GREATER;
		}
		else if(ch1=='<') {
			if(expr.length() >= 2 && expr.charAt(1)=='=') {
			}else return TYPE_OP_LESS;
		}
		else if(ch1==',') return TYPE_OP_DELIMITER;
		else if(ch1=='{') {
			return TYPE_STAT_BLOCKBEGIN;
		}
		else if(ch1=='}') {
			return TYPE_STAT_BLOCKEND;
		}
		else if(ch1==';') {
			return TYPE_STAT_TERMINATE;
		}

		// A single character not matched so far can only be a column; it is looked up with its
		// original case.
		if(expr.length() < 2) {
			int column = DMRule.findColumn(inmeta, expr);
			if(column != -1) return TYPE_COLUMN;
			else return TYPE_UNKNOWN;
		}
		char ch2 = expr.charAt(1);
		// A leading minus followed by a digit is a negative literal: "-7" is LONG and "-0.5" is
		// DOUBLE.
		if(ch2>='0' && ch2<='9' && ch1=='-' ) {
			int idx = expr.indexOf(".");
			if(idx == -1)return TYPE_NUMBER_LONG;
			else return TYPE_NUMBER_DOUBLE;
		}
		if(ch1=='>' && ch2=='=') return TYPE_OP_GREATEREQUAL;
		if(ch1=='<' && ch2=='=') return TYPE_OP_LESSEQUAL;
		// The words "and" and "or" are accepted in any case alongside && and ||.
		if(ch1=='&' && ch2=='&' || expr.equalsIgnoreCase("and")) return TYPE_OP_AND;
		if(ch1=='|' && ch2=='|' || expr.equalsIgnoreCase("or")) return TYPE_OP_OR;
		if(ch1=='!' && ch2=='=') return TYPE_OP_NOTEQUAL;
		if(ch1=='@' && ch2=='=') return TYPE_OP_ASSIGNEQUAL;
		// Both "@=" and ":=" yield the same assignment code.
		if(ch1==':' && ch2=='=') return TYPE_OP_ASSIGNEQUAL;
		// Any other text starting with '@', such as "@total", is a variable reference.
		if(ch1=='@') return TYPE_VARIABLE;

		int idx = expr.indexOf('(');
		// A '(' after at least one character plus a closing ')' marks a call: "sum(a,b)" is
		// FUNCTION, but "(a)" is not because idx is 0.
		if( idx != -1 && idx > 0 && expr.endsWith(")") ) return TYPE_FUNCTION;
		// Lowercased only here, so multi-character column names are looked up in lower case,
		// unlike the single-character lookup above.
		expr = expr.toLowerCase();
		int column = DMRule.findColumn(inmeta,expr);
		if(column != -1) return TYPE_COLUMN;
		return TYPE_UNKNOWN;
	}
	
	/**
	 * Applies the same ladder as the Token overload, for callers that hold the raw text.
	 */
	static public int getNodeType(String expr, List<DMMetaColumn> inmeta) {
		if(expr == null) return TYPE_UNKNOWN;
		if (expr.length() == 0) return  TYPE_UNKNOWN;
		char ch1 = expr.charAt(0);
		if(expr.length() > 3 && ch1 == '{'   &&  expr.charAt(expr.length() - 1) == '}') return TYPE_BLOCKCODE;
		if(ch1=='"' || ch1=='\'') {
			char lastch = expr.charAt(expr.length()-1);
			if(ch1 == lastch) return TYPE_STRING;
			else return TYPE_UNKNOWN;
		}
		if(ch1>='0' && ch1<='9') {
			int idx = expr.indexOf(".");
			if(idx == -1)return TYPE_NUMBER_LONG;
			else return TYPE_NUMBER_DOUBLE;
		}
		if(expr.equalsIgnoreCase("true") || expr.equalsIgnoreCase("false")) return TYPE_BOOLEAN;

		//变量 函数 字段
		
		if(expr.equals("++")) return TYPE_OP_PLUSPLUS;
		if(expr.equals("+=")) return TYPE_OP_PLUSEQUAL;
		if(ch1=='+') return TYPE_OP_ADD;
		if(expr.equals("--")) return TYPE_OP_MINUSMINUS;
		if(expr.equals("-=")) return TYPE_OP_MINUSEQUAL;
		if(ch1=='-' && expr.length() == 1) return TYPE_OP_MINUS;
		if(expr.equals("*=")) return TYPE_OP_MULTIPLEEQUAL;
		if(ch1=='*') return TYPE_OP_MULTIPLE;
		if(expr.equals("/=")) return TYPE_OP_DIVIDEEQUAL;
		if(ch1=='/') return TYPE_OP_DIVIDE;
		if(expr.equals("%=")) return TYPE_OP_MODEQUAL;
		if(ch1=='%' && expr.length() == 1) return TYPE_OP_MOD;
		if(ch1=='=') return TYPE_OP_EQUAL;
		if(ch1=='>') {
			if(expr.length() >= 2 && expr.charAt(1)=='=') {
			}else return TYPE_OP_GREATER;
		}
		else if(ch1=='<') {
			if(expr.length() >= 2 && expr.charAt(1)=='=') {
			}else return TYPE_OP_LESS;
		}
		else if(ch1==',') return TYPE_OP_DELIMITER;
		else if(ch1=='{') {
			return TYPE_STAT_BLOCKBEGIN;
		}
		else if(ch1=='}') {
			return TYPE_STAT_BLOCKEND;
		}
		else if(ch1==';') {
			return TYPE_STAT_TERMINATE;
		}

		if(expr.length() < 2) {
			int column = DMRule.findColumn(inmeta, expr);
			if(column != -1) return TYPE_COLUMN;
			else return TYPE_UNKNOWN;
		}
		char ch2 = expr.charAt(1);
		if(ch2>='0' && ch2<='9' && ch1=='-' ) {
			int idx = expr.indexOf(".");
			if(idx == -1)return TYPE_NUMBER_LONG;
			else return TYPE_NUMBER_DOUBLE;
		}
		if(ch1=='>' && ch2=='=') return TYPE_OP_GREATEREQUAL;
		if(ch1=='<' && ch2=='=') return TYPE_OP_LESSEQUAL;
		if(ch1=='&' && ch2=='&' || expr.equalsIgnoreCase("and")) return TYPE_OP_AND;
		if(ch1=='|' && ch2=='|' || expr.equalsIgnoreCase("or")) return TYPE_OP_OR;
		if(ch1=='!' && ch2=='=') return TYPE_OP_NOTEQUAL;
		if(ch1=='@' && ch2=='=') return TYPE_OP_ASSIGNEQUAL;
		if(ch1==':' && ch2=='=') return TYPE_OP_ASSIGNEQUAL;
		if(ch1=='@') return TYPE_VARIABLE;

		int idx = expr.indexOf('(');
		if( idx != -1 && idx > 0 && expr.endsWith(")") ) return TYPE_FUNCTION;
		expr = expr.toLowerCase();
		int column = DMRule.findColumn(inmeta,expr);
		if(column != -1) return TYPE_COLUMN;
		return TYPE_UNKNOWN;
	}
	
	/**
	 * Follows getNodeType, but also recognises parentheses and statement keywords; unlike
	 * getNodeType, it does not treat the words and/or as operators.
	 */
	static public int getNodeTypeNew(Token tokenexpr, List<DMMetaColumn> inmeta) {
		String expr = tokenexpr.getRuletext();
		if(expr == null) return TYPE_UNKNOWN;
		if (expr.length() == 0) return  TYPE_UNKNOWN;
		char ch1 = expr.charAt(0);
		
		// {...}
		if(expr.length() > 3 && ch1 == '{'   &&  expr.charAt(expr.length() - 1) == '}') return TYPE_BLOCKCODE;
		if(ch1=='"' || ch1=='\'') {
			char lastch = expr.charAt(expr.length()-1);
			if(ch1 == lastch) return TYPE_STRING;
			else return TYPE_UNKNOWN;
		}
		if(ch1>='0' && ch1<='9') {
			int idx = expr.indexOf(".");
			if(idx == -1)return TYPE_NUMBER_LONG;
			else return TYPE_NUMBER_DOUBLE;
		}
		if(expr.equalsIgnoreCase("true") || expr.equalsIgnoreCase("false")) return TYPE_BOOLEAN;

		//变量 函数 字段
		
		if(expr.equals("++")) return TYPE_OP_PLUSPLUS;
		if(expr.equals("+=")) return TYPE_OP_PLUSEQUAL;
		if(ch1=='+') return TYPE_OP_ADD;
		if(expr.equals("--")) return TYPE_OP_MINUSMINUS;
		if(expr.equals("-=")) return TYPE_OP_MINUSEQUAL;
		if(ch1=='-' && expr.length() == 1) return TYPE_OP_MINUS;
		if(expr.equals("*=")) return TYPE_OP_MULTIPLEEQUAL;
		if(ch1=='*') return TYPE_OP_MULTIPLE;
		if(expr.equals("/=")) return TYPE_OP_DIVIDEEQUAL;
		if(ch1=='/') return TYPE_OP_DIVIDE;
		if(expr.equals("%=")) return TYPE_OP_MODEQUAL;
		if(ch1=='%' && expr.length() == 1) return TYPE_OP_MOD;
		if(ch1=='=') return TYPE_OP_EQUAL;
		if(ch1=='>') {
			if(expr.length() >= 2 && expr.charAt(1)=='=') {
			}else return TYPE_OP_GREATER;
		}
		else if(ch1=='<') {
			if(expr.length() >= 2 && expr.charAt(1)=='=') {
			}else return TYPE_OP_LESS;
		}
		else if(ch1==',') return TYPE_OP_DELIMITER;
		else if(ch1=='{') {
			return TYPE_STAT_BLOCKBEGIN;
		}
		else if(ch1=='}') {
			return TYPE_STAT_BLOCKEND;
		}
		else if(ch1==';') {
			return TYPE_STAT_TERMINATE;
		}
		else if(ch1=='(') {
			return TYPE_OP_LEFT_PARENTHESES;
		}
		else if(ch1==')') {
			return TYPE_OP_RIGHT_PARENTHESES;
		}
		
		// The column lookup runs on the original text before any operator or keyword test, so a
		// column whose name equals a keyword wins. A second lookup on the lowercased text runs at
		// the end.
		int column = DMRule.findColumn(inmeta,expr);
		if(column != -1) return TYPE_COLUMN;
		// a single character that is no column has no second character to inspect
		if(expr.length() < 2) return TYPE_UNKNOWN;

		char ch2 = expr.charAt(1);
		if(ch2>='0' && ch2<='9' && ch1=='-' ) {
			int idx = expr.indexOf(".");
			if(idx == -1)return TYPE_NUMBER_LONG;
			else return TYPE_NUMBER_DOUBLE;
		}
		if(ch1=='>' && ch2=='=') return TYPE_OP_GREATEREQUAL;
		if(ch1=='<' && ch2=='=') return TYPE_OP_LESSEQUAL;
		// Only the symbolic forms apply here; "and" and "or" go on to the keyword and column
		// checks and end as a column or UNKNOWN.
		if(ch1=='&' && ch2=='&') return TYPE_OP_AND;
		if(ch1=='|' && ch2=='|') return TYPE_OP_OR;
		if(ch1=='!' && ch2=='=') return TYPE_OP_NOTEQUAL;
		if(ch1=='@' && ch2=='=') return TYPE_OP_ASSIGNEQUAL;
		if(ch1==':' && ch2=='=') return TYPE_OP_ASSIGNEQUAL;
		if(ch1=='@') return TYPE_VARIABLE;

		int idx = expr.indexOf('(');
		// In call form, the lowercased prefix decides the code: "if(x>1)" is STAT_IF, "While(...)"
		// is STAT_WHILE, and "max(a,b)" or "else(...)" is FUNCTION.
		if( idx != -1 && idx > 0 && expr.endsWith(")") ) {
			String keyword = expr.substring(0,idx).toLowerCase();
			if(keyword.equals("if")) return TYPE_STAT_IF;
			if(keyword.equals("elseif")) return TYPE_STAT_ELSEIF;
			if(keyword.equals("for")) return TYPE_STAT_FOR;
			if(keyword.equals("while")) return TYPE_STAT_WHILE;
			if(keyword.equals("return")) return TYPE_STAT_RETURN;
			return TYPE_FUNCTION;
		}
		expr = expr.toLowerCase();
		// Bare keywords are matched after lowercasing, so "Else" and "BREAK" are recognised.
		if(expr.equals("if")) return TYPE_STAT_IF;
		if(expr.equals("elseif")) return TYPE_STAT_ELSEIF;
		if(expr.equals("else")) return TYPE_STAT_ELSE;		
		if(expr.equals("for")) return TYPE_STAT_FOR;
		if(expr.equals("while")) return TYPE_STAT_WHILE;
		if(expr.equals("continue")) return TYPE_STAT_CONTINUE;
		if(expr.equals("break")) return TYPE_STAT_BREAK;
		if(expr.equals("goto")) return TYPE_STAT_GOTO;
		if(expr.equals("return")) return TYPE_STAT_RETURN;
		if(expr.equals("var")) return TYPE_STAT_VAR;
		if(expr.equals("label")) return TYPE_STAT_LABEL;
		if(expr.equals("def")) return TYPE_STAT_DEF;		
		// ":name" is a label; ":=" never reaches this point because it was taken as ASSIGNEQUAL
		// earlier.
		if(expr.startsWith(":")) return TYPE_OP_LABEL;
		column = DMRule.findColumn(inmeta,expr);
		if(column != -1) return TYPE_COLUMN;
		return TYPE_UNKNOWN;
	}
	
	/**
	 * Differs from the Token overload in where columns are checked. Here the lookup happens only
	 * for single characters and again at the end, so a multi-character keyword such as "if" wins
	 * over a column of that name.
	 */
	static public int getNodeTypeNew(String expr, List<DMMetaColumn> inmeta) {
		if(expr == null) return TYPE_UNKNOWN;
		if (expr.length() == 0) return  TYPE_UNKNOWN;
		char ch1 = expr.charAt(0);
		
		// {...}
		if(expr.length() > 3 && ch1 == '{'   &&  expr.charAt(expr.length() - 1) == '}') return TYPE_BLOCKCODE;
		
		if(ch1=='"' || ch1=='\'') {
			char lastch = expr.charAt(expr.length()-1);
			if(ch1 == lastch) return TYPE_STRING;
			else return TYPE_UNKNOWN;
		}
		if(ch1>='0' && ch1<='9') {
			int idx = expr.indexOf(".");
			if(idx == -1)return TYPE_NUMBER_LONG;
			else return TYPE_NUMBER_DOUBLE;
		}
		if(expr.equalsIgnoreCase("true") || expr.equalsIgnoreCase("false")) return TYPE_BOOLEAN;

		//变量 函数 字段
		
		if(expr.equals("++")) return TYPE_OP_PLUSPLUS;
		if(expr.equals("+=")) return TYPE_OP_PLUSEQUAL;
		if(ch1=='+') return TYPE_OP_ADD;
		if(expr.equals("--")) return TYPE_OP_MINUSMINUS;
		if(expr.equals("-=")) return TYPE_OP_MINUSEQUAL;
		if(ch1=='-' && expr.length() == 1) return TYPE_OP_MINUS;
		if(expr.equals("*=")) return TYPE_OP_MULTIPLEEQUAL;
		if(ch1=='*') return TYPE_OP_MULTIPLE;
		if(expr.equals("/=")) return TYPE_OP_DIVIDEEQUAL;
		if(ch1=='/') return TYPE_OP_DIVIDE;
		if(expr.equals("%=")) return TYPE_OP_MODEQUAL;
		if(ch1=='%' && expr.length() == 1) return TYPE_OP_MOD;
		if(ch1=='=') return TYPE_OP_EQUAL;
		if(ch1=='>') {
			if(expr.length() >= 2 && expr.charAt(1)=='=') {
			}else return TYPE_OP_GREATER;
		}
		else if(ch1=='<') {
			if(expr.length() >= 2 && expr.charAt(1)=='=') {
			}else return TYPE_OP_LESS;
		}
		else if(ch1==',') return TYPE_OP_DELIMITER;
		else if(ch1=='{') {
			return TYPE_STAT_BLOCKBEGIN;
		}
		else if(ch1=='}') {
			return TYPE_STAT_BLOCKEND;
		}
		else if(ch1==';') {
			return TYPE_STAT_TERMINATE;
		}
		else if(ch1=='(') {
			return TYPE_OP_LEFT_PARENTHESES;
		}
		else if(ch1==')') {
			return TYPE_OP_RIGHT_PARENTHESES;
		}
		
		if(expr.length() < 2) {
			int column = DMRule.findColumn(inmeta, expr);
			if(column != -1) return TYPE_COLUMN;
			else return TYPE_UNKNOWN;
		}

		char ch2 = expr.charAt(1);
		if(ch2>='0' && ch2<='9' && ch1=='-' ) {
			int idx = expr.indexOf(".");
			if(idx == -1)return TYPE_NUMBER_LONG;
			else return TYPE_NUMBER_DOUBLE;
		}
		if(ch1=='>' && ch2=='=') return TYPE_OP_GREATEREQUAL;
		if(ch1=='<' && ch2=='=') return TYPE_OP_LESSEQUAL;
		if(ch1=='&' && ch2=='&') return TYPE_OP_AND;
		if(ch1=='|' && ch2=='|') return TYPE_OP_OR;
		if(ch1=='!' && ch2=='=') return TYPE_OP_NOTEQUAL;
		if(ch1=='@' && ch2=='=') return TYPE_OP_ASSIGNEQUAL;
		if(ch1==':' && ch2=='=') return TYPE_OP_ASSIGNEQUAL;
		if(ch1=='@') return TYPE_VARIABLE;

		int idx = expr.indexOf('(');
		if( idx != -1 && idx > 0 && expr.endsWith(")") ) {
			String keyword = expr.substring(0,idx).toLowerCase();
			if(keyword.equals("if")) return TYPE_STAT_IF;
			if(keyword.equals("elseif")) return TYPE_STAT_ELSEIF;
			if(keyword.equals("for")) return TYPE_STAT_FOR;
			if(keyword.equals("while")) return TYPE_STAT_WHILE;
			if(keyword.equals("return")) return TYPE_STAT_RETURN;
			return TYPE_FUNCTION;
		}
		expr = expr.toLowerCase();
		if(expr.equals("if")) return TYPE_STAT_IF;
		if(expr.equals("elseif")) return TYPE_STAT_ELSEIF;
		if(expr.equals("else")) return TYPE_STAT_ELSE;		
		if(expr.equals("for")) return TYPE_STAT_FOR;
		if(expr.equals("while")) return TYPE_STAT_WHILE;
		if(expr.equals("continue")) return TYPE_STAT_CONTINUE;
		if(expr.equals("break")) return TYPE_STAT_BREAK;
		if(expr.equals("goto")) return TYPE_STAT_GOTO;
		if(expr.equals("return")) return TYPE_STAT_RETURN;
		if(expr.equals("var")) return TYPE_STAT_VAR;
		if(expr.equals("label")) return TYPE_STAT_LABEL;
		if(expr.equals("def")) return TYPE_STAT_DEF;		
		if(expr.startsWith(":")) return TYPE_OP_LABEL;
		int column = DMRule.findColumn(inmeta,expr);
		if(column != -1) return TYPE_COLUMN;
		return TYPE_UNKNOWN;
	}

	/**
	 * Subclasses compute a result node from the operand deque and the current record;
	 * TRNodeBoolean, for example, returns a copy of itself and leaves the deque untouched.
	 */
	abstract public TRNode oper(Deque<Object> data, IDMRecord record) throws DMTransformerException;

	public String toString() {
		return "";
	}
	
	public Long parseToLong() {
		return null;
	}

	public Double parseToDouble() {
		return null;
	}
	
	public boolean isString() {
		return false;
	}
	
	public boolean isDouble() {
		return false;
	}
	
	public boolean isLong() {
		return false;
	}
	
	public boolean isLabel() {
		return false;
	}
	
	/**
	 * Names exist only for the operand and operator codes up to the delimiter. Statement codes,
	 * BLOCKCODE, OBJECT, ++/--, the compound assignments and the parentheses all print "UNKNOWN",
	 * and ASSIGNEQUAL prints "OP_@=" whether it came from "@=" or ":=".
	 */
	public String getNodeTypeName() {
		switch (nodeType) {
			case TYPE_STRING:
				return "STRING";
			case TYPE_NUMBER_LONG:
				return "LONG";
			case TYPE_NUMBER_DOUBLE:
				return "DOUBLE";
			case TYPE_BOOLEAN:
				return "BOOLEAN";
			case TYPE_OP_ADD:
				return "OP_+";
			case TYPE_OP_MINUS:
				return "OP_-";
			case TYPE_OP_MULTIPLE:
				return "OP_*";
			case TYPE_OP_DIVIDE:
				return "OP_/";
			case TYPE_OP_MOD:
				return "OP_%";
			case TYPE_OP_EQUAL:
				return "OP_=";
			case TYPE_OP_NOTEQUAL:
				return "OP_!=";
			case TYPE_OP_GREATER:
				return "OP_>";
			case TYPE_OP_LESS:
				return "OP_<";
			case TYPE_OP_GREATEREQUAL:
				return "OP_>=";
			case TYPE_OP_LESSEQUAL:
				return "OP_<=";
			case TYPE_OP_AND:
				return "OP_&&";
			case TYPE_OP_OR:
				return "OP_||";
			case TYPE_OP_ASSIGNEQUAL:
				return "OP_@=";
			case TYPE_OP_DELIMITER:
				return "OP_,";
			case TYPE_FUNCTION:
				return "FUNCTION";
			case TYPE_COLUMN:
				return "COLUMN";
			case TYPE_VARIABLE:
				return "VARIABLE";
			default:
				return "UNKNOWN";
		}
	}
}
