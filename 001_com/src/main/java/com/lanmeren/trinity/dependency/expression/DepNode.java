/*
 * Turns the flat token list of a dependency expression into a tree of typed nodes, then prepares
 * and evaluates that tree. verifyBlock and verifyParameter walk the node's own token list with the
 * cursor verifyPos. They classify each token into a child node and use getParameter to cut out the
 * tokens inside each matching pair of parentheses. Block and function children built this way
 * verify themselves recursively. build then walks the tree, turning number and string tokens into
 * long values and binding keyword and function names to their implementation objects, and execute
 * pushes values or delegates to those objects against a shared Stack and a DepObject. Calls must
 * go setParameter, a verify method, build, then execute, because each step reads state the
 * previous one fills in.
 */
package com.lanmeren.trinity.dependency.expression;

import com.lanmeren.trinity.dependency.DepExecuteException;
import com.lanmeren.trinity.dependency.DepParseException;
import com.lanmeren.trinity.dependency.function.DepFuncD;
import com.lanmeren.trinity.dependency.function.DepFuncDATEDIFF;
import com.lanmeren.trinity.dependency.function.DepFuncDW;
import com.lanmeren.trinity.dependency.function.DepFuncF;
import com.lanmeren.trinity.dependency.function.DepFuncLS;
import com.lanmeren.trinity.dependency.function.DepFuncLTD;
import com.lanmeren.trinity.dependency.function.DepFuncLTDT;
import com.lanmeren.trinity.dependency.function.DepFuncLTT;
import com.lanmeren.trinity.dependency.function.DepFuncLTX;
import com.lanmeren.trinity.dependency.function.DepFuncLTXDT;
import com.lanmeren.trinity.dependency.function.DepFuncLW;
import com.lanmeren.trinity.dependency.function.DepFuncMONBEGIN;
import com.lanmeren.trinity.dependency.function.DepFuncMONEND;
import com.lanmeren.trinity.dependency.function.DepFuncR;
import com.lanmeren.trinity.dependency.function.DepFuncS;
import com.lanmeren.trinity.dependency.function.DepFuncSW;
import com.lanmeren.trinity.dependency.function.DepFuncTD;
import com.lanmeren.trinity.dependency.function.DepFuncTDT;
import com.lanmeren.trinity.dependency.function.DepFuncTT;
import com.lanmeren.trinity.dependency.function.DepFuncTX;
import com.lanmeren.trinity.dependency.function.DepFuncTXDT;
import com.lanmeren.trinity.dependency.function.DepFuncW;
import com.lanmeren.trinity.dependency.function.DepFuncWEEKBEGIN;
import com.lanmeren.trinity.dependency.function.DepFuncWEEKEND;
import com.lanmeren.trinity.dependency.function.IDepFunc;
import com.lanmeren.trinity.dependency.keyword.DepKeywordFALSE;
import com.lanmeren.trinity.dependency.keyword.DepKeywordTHIS;
import com.lanmeren.trinity.dependency.keyword.DepKeywordTHISTD;
import com.lanmeren.trinity.dependency.keyword.DepKeywordTHISTDT;
import com.lanmeren.trinity.dependency.keyword.DepKeywordTHISTT;
import com.lanmeren.trinity.dependency.keyword.DepKeywordTHISTXDT;
import com.lanmeren.trinity.dependency.keyword.DepKeywordTRUE;
import com.lanmeren.trinity.dependency.keyword.IDepKeyword;
import com.lanmeren.trinity.dependency.parser.DepParser;
import com.lanmeren.trinity.dependency.parser.Token;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Stack;

/**
 *
 *	DepNode is the node which be transferred from token.
 *  A dependency expression could be transferred into the binary tree, 
 *  which present the dependency expression in the programing language.
 *
 */
public class DepNode {
	
	/**
	 * Node kinds held in type and compared with == everywhere, so each must stay distinct; the
	 * default type of 0 equals NODE_TYPE_KEYWORD.
	 */
	public static int NODE_TYPE_KEYWORD = 0;
	public static int NODE_TYPE_FUNCTION = 1;
	public static int NODE_TYPE_LOGICAL = 2;
	public static int NODE_TYPE_LOGICALOPERATOR = 3;
	public static int NODE_TYPE_OPERATOR = 4;
	public static int NODE_TYPE_STRING = 5;
	public static int NODE_TYPE_NUMBER = 6;
	public static int NODE_TYPE_BLOCK = 7;
	
	/**
	 * When true, verification and building print each node to standard output; child nodes created
	 * here keep their own false value, so only the node it is set on prints.
	 */
	public boolean bDebug = false;
	
	//Type of node
	protected int type = 0;
	protected String params = "";
	/**
	 * Index into listOfParam of the next unread token, shared by the verify methods and
	 * getParameter; each verify call restarts it at 0.
	 */
	protected int verifyPos = 0;
	
	//Token which transferred to this node
	protected Token token = null;

	//Parameter of the function token, stored as the tokens in string format.
	protected List<Token> listOfParam = new ArrayList<Token>();
	
	//Node store the parameter of function.
	protected List<DepNode> listOfNode = new ArrayList<DepNode>();

	//Once node is evaluated, this field stores the result.
	protected boolean bBlockResult = false;

	//Keyword as an object which could be invoked as a regular function.
	protected IDepKeyword iKeyword = null;
	
	//Function token as a name as an object which could be invoked as a regular function.
	protected IDepFunc iFunction = null;
	
	//Text of a string token without its quotes
	protected String valueString = "";
	
	//Number value, or a date string as yyyyMMddHHmm
	protected long valueNumber = 0;
	
	/**
	 * constructor of a node without any value
	 */
	public DepNode(){
	
	}
	
	/**
	 * constructor of a node with token value
	 */
	public DepNode(Token token, int type){
		this.token = token;
		this.type = type;
	}
	
	/**
	 * get node type
	 * 
	 * @return Integer
	 */
	public int getType(){
		return type;
	}
	
	/**
	 * get sub-nodes
	 * 
	 * @return DepNode[]
	 */
	public DepNode[] getNodes(){
		// Returns a fresh array each call, so changing the array does not change the node's
		// children.
		return listOfNode.toArray(new DepNode[0]);
	}
	
	/**
	 * get boolean result of this node evaluation
	 * 
	 * @return boolean
	 */
	public boolean getBlockResult(){
		return this.bBlockResult;
	}
	
	/**
	 * set boolean result
	 * 
	 * @param b
	 */
	public void setBlockResult(boolean b){
		this.bBlockResult = b;
	}
	
	/**
	 * set parameter
	 * @param params String which contains all of the parameters
	 */
	public void setParameter(String params){
		this.params = params;
	}
	
	/**
	 * set parameter
	 * @param list a list of tokens
	 */
	public void setParameter(List<Token> list){
		// Clears first so a second call replaces the token list instead of appending; the tokens
		// are copied into this node's own list, so later changes to the caller's list do not reach
		// it.
		listOfParam.clear();
		listOfParam.addAll(list);
	}	
	
	/**
	 * build syntax tree
	 * 
	 * @throws DepParseException e
	 */
	public void verifyBlock() throws DepParseException {
		// Local list that hides the field of the same name; it only carries the sub-token list
		// handed to each new child.
		List<Token> listOfParam = null;
		this.verifyPos = 0;
		// The post-increment leaves verifyPos on the token after current, which is why it can
		// serve as the one-token lookahead below.
		while(verifyPos < this.listOfParam.size()) {
			Token current = this.listOfParam.get(verifyPos++);
			Token next = null;
			
			if(verifyPos<this.listOfParam.size())
				next = this.listOfParam.get(verifyPos);
			
			// Stepping verifyPos back puts it on the "(" itself, so getParameter counts that
			// parenthesis; without it the inner tokens would be read with a depth one too low and
			// the scan would run past the matching ")".
			if(current.isLeftParentheses()){
				verifyPos--;
				listOfParam = getParameter();
				DepNode node = new DepNode(current, NODE_TYPE_BLOCK);
				node.setParameter(listOfParam);
				node.verifyBlock();
				// Children are appended in token order, and that order is what later build and
				// evaluation see.
				listOfNode.add(node);
				if(bDebug)
					System.out.println(node.toString());
			}else if(DepParser.isLogical(current.getToken().toLowerCase())){
				DepNode node = new DepNode(current, NODE_TYPE_LOGICAL);
				listOfNode.add(node);
				if(bDebug)
					System.out.println(node.toString());
			}else if(DepParser.isLogicalOperator(current.getToken().toLowerCase())){
				DepNode node = new DepNode(current, NODE_TYPE_LOGICALOPERATOR);
				listOfNode.add(node);
				if(bDebug)
					System.out.println(node.toString());
			}else if(DepParser.isOperator(current.getToken().toLowerCase())){
				DepNode node = new DepNode(current, NODE_TYPE_OPERATOR);
				listOfNode.add(node);
				if(bDebug)
					System.out.println(node.toString());
			}else if(DepParser.isKeyword(current.getToken().toLowerCase())){
				DepNode node = new DepNode(current, NODE_TYPE_KEYWORD);
				listOfNode.add(node);
				if(bDebug)
					System.out.println(node.toString());
			}else if(DepParser.isNumber(current)){
				DepNode node = new DepNode(current, NODE_TYPE_NUMBER);
				listOfNode.add(node);
				if(bDebug)
					System.out.println(node.toString());
			}else if(DepParser.isString(current)){
				DepNode node = new DepNode(current, NODE_TYPE_STRING);
				listOfNode.add(node);
				if(bDebug)
					System.out.println(node.toString());
			}else if(next!=null && next.isLeftParentheses()){
				// A name followed by "(" is a call. Logical words, operators, keywords, numbers
				// and strings are tested first, so a keyword followed by "(" is still taken as a
				// keyword in a block.
				if(DepParser.isFunction(current.getToken().toLowerCase())){
					// verifyPos already points at the "(" here, so no step back is needed; for
					// tokens f ( 'x' , 3 ) the call yields 'x' , 3 and leaves the cursor after
					// ")".
					listOfParam = getParameter();
					DepNode node = new DepNode(current, NODE_TYPE_FUNCTION);
					node.setParameter(listOfParam);
					// Function arguments are checked with verifyParameter, which accepts fewer
					// token kinds than a block.
					node.verifyParameter();
					listOfNode.add(node);
					if(bDebug)
						System.out.println(node.toString());
				}else{
					throw new DepParseException("Unknown function: "+current.toString());
				}
			}else if(DepParser.isComma(current)){
				// Commas only separate items and never become nodes.
				continue;
			}else{
				if(bDebug)
					System.out.println("Unknown token: "+current.toString());
				// Any token matching no rule stops verification of the whole expression.
				throw new DepParseException("Unknown token: "+current.toString());
			}
		}
		
		
	}

	/**
	 * build function parameter
	 * 
	 * @throws DepParseException e
	 */
	public void verifyParameter() throws DepParseException {
		// Same cursor walk as verifyBlock, but tokens that match only the logical,
		// logical-operator or operator tests have no branch here and reach the unknown-token
		// error.
		List<Token> listOfParam = null;
		this.verifyPos = 0;
		while(verifyPos < this.listOfParam.size()) {
			Token current = this.listOfParam.get(verifyPos++);
			Token next = null;
			
			if(verifyPos<this.listOfParam.size())
				next = this.listOfParam.get(verifyPos);
			
			if(current.isLeftParentheses()){
				// Stepping back onto the "(" lets getParameter count it, exactly as in
				// verifyBlock.
				verifyPos--;
				listOfParam = getParameter();
				DepNode node = new DepNode(current, NODE_TYPE_BLOCK);
				node.setParameter(listOfParam);
				node.verifyBlock();
				listOfNode.add(node);
				if(bDebug)
					System.out.println(node.toString());
			}else if(next!=null && next.isLeftParentheses()){
				// Unlike verifyBlock, the call test comes before the keyword test, so inside
				// arguments a keyword name followed by "(" must be a known function or the parse
				// fails.
				if(DepParser.isFunction(current.getToken().toLowerCase())){
					listOfParam = getParameter();
					DepNode node = new DepNode(current, NODE_TYPE_FUNCTION);
					node.setParameter(listOfParam);
					node.verifyParameter();
					listOfNode.add(node);
					if(bDebug)
						System.out.println(node.toString());
				}else{
					throw new DepParseException("Unknown function: "+current.toString());
				}
			}else if(DepParser.isKeyword(current.getToken().toLowerCase())){
				DepNode node = new DepNode(current, NODE_TYPE_KEYWORD);
				listOfNode.add(node);
				if(bDebug)
					System.out.println(node.toString());
			}else if(DepParser.isNumber(current)){
				DepNode node = new DepNode(current, NODE_TYPE_NUMBER);
				listOfNode.add(node);
				if(bDebug)
					System.out.println(node.toString());
			}else if(DepParser.isString(current)){
				DepNode node = new DepNode(current, NODE_TYPE_STRING);
				listOfNode.add(node);
				if(bDebug)
					System.out.println(node.toString());
			}else if(DepParser.isComma(current)){
				continue;
			}else{
				if(bDebug)
					System.out.println("Unknown token: "+current.toString());
				// Unrecognised argument tokens abort the parse with the token in the message.
				throw new DepParseException("Unknown token: "+current.toString());
			}
		}
	}
	
	/**
	 * in the process of building a function, get the sub-parameter list.
	 * 
	 * @return List<Token>
	 */
	private List<Token> getParameter(){
		// Reads from verifyPos up to the ")" that balances the first "(", returning what lies
		// between. For ( a ( b ) ) c it returns a ( b ) and leaves verifyPos on c. If no balancing
		// ")" appears, it returns everything up to the end of the list.
		List<Token> listParam = new ArrayList<Token>();
		int pcount = 0; //parentheses count
		while(verifyPos<listOfParam.size()){
			Token t = listOfParam.get(verifyPos++);
			if(t.getToken().equals("(")){
				// Only the outermost "(" is dropped; nested ones are kept so the child can split
				// them again.
				if(pcount>0){
					listParam.add(t);
				}
				pcount++;
			}else if(t.getToken().equals(")")){
				// The depth reaches 0 only at the matching ")", which is dropped; inner ")" tokens
				// stay in the result.
				pcount--;
				if(pcount==0)
					break;
				listParam.add(t);
			}else{
				listParam.add(t);
			}
		}
		return listParam;
	}
	
    /**
     * build 
     * 
     * @throws DepParseException
     */
	public void build() throws DepParseException{
		
		// Logical and logical-operator nodes match no branch below and, like operators, need no
		// build work.
		try{
	        if(type == NODE_TYPE_BLOCK){
	        	buildBlock();
	        }else if(type == NODE_TYPE_FUNCTION){
	        	buildFunction();
	        }else if(type == NODE_TYPE_KEYWORD){
	        	buildKeyword();
	        }else if(type == NODE_TYPE_OPERATOR){
	        	// operators need no build
	        }else if(type == NODE_TYPE_NUMBER){
	        	buildNumber();
	        }else if(type == NODE_TYPE_STRING){
	        	buildString();
	        }
		}catch(DepParseException e){
			// The position is added again at each enclosing level, so an error deep in the tree
			// carries one position suffix per level, innermost first.
			String msg = e.getMessage()+", error at position "+token.getPosition();
			throw new DepParseException(msg);
		}
		
	}
	
	/**
	 * build number
	 * 
	 * @throws DepParseException
	 */
	private void buildNumber() throws DepParseException{
		try{
			// Numbers must fit a Java long; anything else, including a decimal point, is rejected.
			valueNumber = Long.parseLong(token.getToken());
		}catch(NumberFormatException e){
			throw new DepParseException("Value is not a correct number");
		}
	}
	
	/**
	 * build string
	 * 
	 * @throws DepParseException
	 */
	private void buildString() throws DepParseException{
		// The first and last characters are the quotes and are removed; a token of two characters
		// or fewer is kept whole and then fails the length check.
		valueString = token.getToken();
		if(valueString.length()>2)
			valueString = valueString.substring(1, valueString.length()-1);
		
		// The length alone picks the format: 8 is yyyyMMdd, 10 is yyyy-MM-dd, 12 is yyyyMMddHHmm,
		// 15 is yyyy-MM-ddHH:mm and 16 is yyyy-MM-dd HH:mm.
		if(valueString.length()!=8 && valueString.length()!=10 && valueString.length()!=12 && valueString.length()!=15 && valueString.length()!=16)
			throw new DepParseException("String "+valueString+" length is not equal to 8, 10, 12, 15, 16");

		// 8 length means the string format is yyyyMMdd
		if(valueString.length()==8){
			Calendar cal1 = Calendar.getInstance();
			// SimpleDateFormat is lenient by default, so an out-of-range field such as month 13
			// rolls into the next year instead of raising ParseException.
			DateFormat formatter = new SimpleDateFormat ("yyyyMMdd"); 
			Date dd = null;
			try {
				dd = formatter.parse(valueString);
			} catch (ParseException e) {
				throw new DepParseException("String format is not 'yyyyMMdd'");
			}
			cal1.setTime(dd);
			// Calendar.MONTH is zero-based, hence the +1. The sum places year, month and day in
			// fixed decimal slots: year*10^8 + month*10^6 + day*10^4 gives the digits
			// yyyyMMdd0000, so date-only strings compare as midnight of that day.
			valueNumber = cal1.get(Calendar.YEAR)*100000000L+(cal1.get(Calendar.MONTH)+1)*1000000L+cal1.get(Calendar.DAY_OF_MONTH)*10000L;
		}else if(valueString.length()==10){
			Calendar cal1 = Calendar.getInstance();
			DateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd"); 
			Date dd = null;
			try {
				dd = formatter.parse(valueString);
			} catch (ParseException e) {
				throw new DepParseException("String format is not 'yyyy-MM-dd'");
			}
			cal1.setTime(dd);
			valueNumber = cal1.get(Calendar.YEAR)*100000000L+(cal1.get(Calendar.MONTH)+1)*1000000L+cal1.get(Calendar.DAY_OF_MONTH)*10000L;
		}else if(valueString.length()==12){
			Calendar cal1 = Calendar.getInstance();
			DateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmm"); 
			Date dd = null;
			try {
				dd = formatter.parse(valueString);
			} catch (ParseException e) {
				throw new DepParseException("String format is not 'yyyyMMddHHmm'");
			}
			cal1.setTime(dd);
			// Adding hour*100 and minute fills the last four digits, so the result reads as
			// yyyyMMddHHmm and later values are always larger numbers.
			valueNumber = cal1.get(Calendar.YEAR)*100000000L+(cal1.get(Calendar.MONTH)+1)*1000000L+cal1.get(Calendar.DAY_OF_MONTH)*10000L + cal1.get(Calendar.HOUR_OF_DAY)*100L + cal1.get(Calendar.MINUTE);
		}else if(valueString.length()==15){
			Calendar cal1 = Calendar.getInstance();
			DateFormat formatter = new SimpleDateFormat ("yyyy-MM-ddHH:mm"); 
			Date dd = null;
			try {
				dd = formatter.parse(valueString);
			} catch (ParseException e) {
				throw new DepParseException("String format is not 'yyyy-MM-ddHH:mm'");
			}
			cal1.setTime(dd);
			// Same yyyyMMddHHmm packing as above; the parse and Calendar both use the default time
			// zone, so the fields read back match the text.
			valueNumber = cal1.get(Calendar.YEAR)*100000000L+(cal1.get(Calendar.MONTH)+1)*1000000L+cal1.get(Calendar.DAY_OF_MONTH)*10000L + cal1.get(Calendar.HOUR_OF_DAY)*100L + cal1.get(Calendar.MINUTE);
		}else if(valueString.length()==16){
			Calendar cal1 = Calendar.getInstance();
			DateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm"); 
			Date dd = null;
			try {
				dd = formatter.parse(valueString);
			} catch (ParseException e) {
				throw new DepParseException("String format is not 'yyyy-MM-dd HH:mm'");
			}
			cal1.setTime(dd);
			valueNumber = cal1.get(Calendar.YEAR)*100000000L+(cal1.get(Calendar.MONTH)+1)*1000000L+cal1.get(Calendar.DAY_OF_MONTH)*10000L + cal1.get(Calendar.HOUR_OF_DAY)*100L + cal1.get(Calendar.MINUTE);
		}
	}	
	
	/**
	 * build parameters
	 * 
	 * @throws DepParseException e
	 */
	private void buildParameter() throws DepParseException{
		// Builds every child recursively, so nested numbers, strings and functions have their
		// values and objects before the parent checks them.
		for(DepNode node: listOfNode){
			if(bDebug)
				System.out.println("Build: "+node.toString());
			node.build();
		}
	}
	
	/**
	 * build block
	 * 
	 * @throws DepParseException
	 */
	private void buildBlock() throws DepParseException{
		// A block has no value of its own; building it just builds each child in order.
		for(DepNode node: listOfNode){
			if(bDebug)
				System.out.println("Build Block: "+node.toString());
			node.build();
		}
	}
	
	/**
	 * build node for keyword
	 * 
	 * @throws DepParseException e
	 */
	private void buildKeyword() throws DepParseException{
		
		// Lower-casing makes keyword names case-insensitive in the expression.
		String funcName = token.getToken().toLowerCase();
		
        if("this".equals(funcName)){
			iKeyword = new DepKeywordTHIS(); 
        }else if("thistxdt".equals(funcName)){
			iKeyword = new DepKeywordTHISTXDT();
        }else if("thistd".equals(funcName)){
			iKeyword = new DepKeywordTHISTD(); 
        }else if("thistdt".equals(funcName)){
			iKeyword = new DepKeywordTHISTDT();
        }else if("thistt".equals(funcName)){
			iKeyword = new DepKeywordTHISTT(); 
        }else if("true".equals(funcName)){
			iKeyword = new DepKeywordTRUE();
        }else if("false".equals(funcName)){
			iKeyword = new DepKeywordFALSE();
        }else{
			throw new DepParseException("Unknown keyword name: "+funcName);
        }
	}
	
	/**
	 * build node for function
	 * 
	 * @throws DepParseException e
	 */
	private void buildFunction() throws DepParseException{
		
        // Function names are matched case-insensitively against a fixed list; any other name is
        // rejected.
        String funcName = token.getToken().toLowerCase();
        
        //check the function name is correct or not
        if("d".equals(funcName)){
        	iFunction = new DepFuncD(); 
        	// Only datediff, monbegin, monend, weekbegin and weekend build their children before
        	// checkParamater. Every other name passes children this method has not built, so their
        	// values and function objects are still at their defaults.
        	iFunction.checkParamater(listOfNode);
        }else if("datediff".equals(funcName)){
        	iFunction = new DepFuncDATEDIFF();
        	buildParameter();
        	iFunction.checkParamater(listOfNode);
        }else if("dw".equals(funcName)){
        	iFunction = new DepFuncDW(); 
        	iFunction.checkParamater(listOfNode);
        }else if("f".equals(funcName)){
        	iFunction = new DepFuncF();
        	iFunction.checkParamater(listOfNode);
        }else if("ls".equals(funcName)){
        	iFunction = new DepFuncLS();
        	iFunction.checkParamater(listOfNode);
        }else if("ltd".equals(funcName)){
        	iFunction = new DepFuncLTD(); 
        	iFunction.checkParamater(listOfNode);
        }else if("ltdt".equals(funcName)){
        	iFunction = new DepFuncLTDT(); 
        	iFunction.checkParamater(listOfNode);
        }else if("ltt".equals(funcName)){
        	iFunction = new DepFuncLTT(); 
        	iFunction.checkParamater(listOfNode);
        }else if("ltx".equals(funcName)){
        	iFunction = new DepFuncLTX();
        	iFunction.checkParamater(listOfNode);
        }else if("ltxdt".equals(funcName)){
        	iFunction = new DepFuncLTXDT(); 
        	iFunction.checkParamater(listOfNode);
        }else if("lw".equals(funcName)){
        	iFunction = new DepFuncLW(); 
        	iFunction.checkParamater(listOfNode);
        }else if("monbegin".equals(funcName)){
        	iFunction = new DepFuncMONBEGIN();
        	buildParameter();
        	iFunction.checkParamater(listOfNode);
        }else if("monend".equals(funcName)){
        	iFunction = new DepFuncMONEND();
        	buildParameter();
        	iFunction.checkParamater(listOfNode);
        }else if("r".equals(funcName)){
        	iFunction = new DepFuncR();
        	iFunction.checkParamater(listOfNode);
        }else if("s".equals(funcName)){
        	iFunction = new DepFuncS(); 
        	iFunction.checkParamater(listOfNode);
        }else if("sw".equals(funcName)){
        	iFunction = new DepFuncSW(); 
        	iFunction.checkParamater(listOfNode);
        }else if("td".equals(funcName)){
        	iFunction = new DepFuncTD();
        	iFunction.checkParamater(listOfNode);
        }else if("tdt".equals(funcName)){
        	iFunction = new DepFuncTDT(); 
        	iFunction.checkParamater(listOfNode);
        }else if("tt".equals(funcName)){
        	iFunction = new DepFuncTT(); 
        	iFunction.checkParamater(listOfNode);
        }else if("tx".equals(funcName)){
        	iFunction = new DepFuncTX(); 
            iFunction.checkParamater(listOfNode);
        }else if("txdt".equals(funcName)){
            iFunction = new DepFuncTXDT(); 
            iFunction.checkParamater(listOfNode);
        }else if("w".equals(funcName)){
            iFunction = new DepFuncW(); 
            iFunction.checkParamater(listOfNode);
        }else if("weekbegin".equals(funcName)){
        	iFunction = new DepFuncWEEKBEGIN(); 
        	buildParameter();
        	iFunction.checkParamater(listOfNode);
        }else if("weekend".equals(funcName)){
        	iFunction = new DepFuncWEEKEND(); 
        	buildParameter();
        	iFunction.checkParamater(listOfNode);
        }else{
        	
        	throw new DepParseException("Unknown function name: "+funcName);

        }

	}
	
	/**
	 * execute the node content. 
	 * 
	 * @param stack
	 * @param depobj
	 * @throws DepExecuteException e
	 */
	public void execute(Stack<Object> stack, DepObject depobj) throws DepExecuteException{
		// Requires build to have run, since the keyword and function objects and valueNumber are
		// set there. Block, logical and operator nodes push nothing here.
		if(type == NODE_TYPE_KEYWORD){
        	executionKeyword(stack, depobj);
        }else if(type == NODE_TYPE_FUNCTION){
        	executionFunction(stack, depobj);
		}else if(type == NODE_TYPE_NUMBER){
			// new Long boxes the value so it can sit on the Object stack.
			stack.push(new Long(this.valueNumber));
		}else if(type == NODE_TYPE_STRING){
			// A string node pushes its packed yyyyMMddHHmm number, not its text, so callers see
			// dates and numbers in the same form.
			stack.push(new Long(this.valueNumber));
		}
	}
	
	/**
	 * execute Keyword
	 * 
	 * @param stack
	 * @param depObject
	 * @throws DepExecuteException e
	 */
	private void executionKeyword(Stack<Object> stack, DepObject depObject) throws DepExecuteException{
		// The keyword object reads and pushes on the shared stack using depObject.
		iKeyword.oper(stack, depObject);
	}
	
	/**
	 * execute Function
	 * 
	 * @param stack
	 * @param depObject
	 * @throws DepExecuteException e
	 */
	private void executionFunction(Stack<Object> stack, DepObject depObject) throws DepExecuteException{
		// The function object pops its inputs and pushes its result on the same shared stack.
		iFunction.oper(stack, depObject);
	}
	
	
	public boolean isOpAND(){
		// True only for logical nodes whose text is "and" in any case.
		if(this.type==NODE_TYPE_LOGICAL && token.getToken().equalsIgnoreCase("and")){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean isOpOR(){
		if(this.type==NODE_TYPE_LOGICAL && token.getToken().equalsIgnoreCase("or")){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean isOpNOT(){
		// The NOT operator is written as "!", not as a word.
		if(this.type==NODE_TYPE_LOGICAL && token.getToken().equalsIgnoreCase("!")){
			return true;
		}else{
			return false;
		}
	}
	
	

	/**
	 * get current node's token text for oper binary tree.
	 * 
	 * @return String
	 */
	public String getText(){
		// Lower-cased so callers can compare operator text without caring about case.
		return token.getToken().toLowerCase();
	}
	
	/**
	 * get explain
	 * 
	 * @return String
	 */
	public String getExpain(){
		StringBuilder sb = new StringBuilder();
		if(type==NODE_TYPE_FUNCTION){
			// Relies on build having set iFunction; before that the field is null.
			sb.append(iFunction.getExplainText());
		}else if(type==NODE_TYPE_KEYWORD){
			sb.append(iKeyword.getExplainText());
		}else{
			sb.append(this.token.getToken().toUpperCase());
		}
		
		return sb.toString();
	}
	
	
	/**
	 * get node content as a string format which is used for debugging verify.
	 * 
	 * @return String
	 */
	@Override
	public String toString(){
		// Reads the token directly, so it needs a node created with a token.
		StringBuilder sb = new StringBuilder();
		sb.append(token.getToken()+", ");
		if(type == NODE_TYPE_KEYWORD){
			sb.append("Type=KEYWORD");
		}else if(type == NODE_TYPE_FUNCTION){
			sb.append("Type=FUNCTION");
		}else if(type == NODE_TYPE_LOGICAL){
			sb.append("Type=Logical");
		}else if(type == NODE_TYPE_LOGICALOPERATOR){
			sb.append("Type=LogicalOperator");
		}else if(type == NODE_TYPE_OPERATOR){
			sb.append("Type=Operator");
		}else if(type == NODE_TYPE_STRING){
			sb.append("Type=STRING");
		}else if(type == NODE_TYPE_NUMBER){
			sb.append("Type=NUMBER");
		}else if(type == NODE_TYPE_BLOCK){
			sb.append("Type=BLOCK");
		}
		// Function and block nodes show their raw parameter tokens rather than their built
		// children.
		if(type == NODE_TYPE_FUNCTION){
			sb.append(", Parameter=");			
			for(Token t: listOfParam){
				sb.append(t.getToken()+" ");
			}
		}else if(type == NODE_TYPE_BLOCK){
			sb.append(", Parameter=");			
			for(Token t: listOfParam){
				sb.append(t.getToken()+" ");
			}
		}
		
		return sb.toString();
	}
}
