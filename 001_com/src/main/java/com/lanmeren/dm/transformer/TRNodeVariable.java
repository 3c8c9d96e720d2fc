/*
 * Represents a named variable whose current value lives in the node stored under its name in the
 * map passed to init. Evaluating it looks the name up, refuses a variable owned by another column,
 * and applies a postfix ++ or -- found on top of the stack. setValue registers a named node and
 * wraps raw values into nodes, getValue and reflect check that the name exists, and deepcopynode
 * builds a detached copy.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.List;
import java.util.Map;

public class TRNodeVariable extends TRNodeObject implements ITRNodeOP {
	/**
	 * Stays true until init is given a name token. While it is true, setValue never registers the
	 * node, and getValue and reflect skip the existence check.
	 */
	private boolean bNoName = true;
	private Token variableName = new Token ();
	Map<String, Map<String, String>> lookupPool = null;

	public TRNodeVariable() {
		nodeType = TYPE_VARIABLE;
	}
	public TRNodeVariable( boolean keepNull) {
		nodeType = TYPE_VARIABLE;
		this.bKeepNull = keepNull;
	}

	public static TRNodeVariable newVariable( Token name, int col, Map<String,TRNodeObject> mapVariable ) throws Exception{
		String varName = name.getRuletext().trim();

		// remove leading and ending quote
		int startIndex = 0, endIndex = varName.length();
		if (varName.length()>2){
			if ( varName.charAt(0) == '\'' )
				startIndex = 1;
			if ( varName.charAt(varName.length()-1) == '\'' )
				endIndex = varName.length()-1;
		}
		varName = varName.substring(startIndex, endIndex );

		if( !varName.startsWith("@") )
			varName = '@' + varName;
		
		name.setRultetext( varName );
		TRNodeVariable var = new TRNodeVariable();
		var.init(col, name, null, null, mapVariable );
		return var;
	}

	/**
	 * The copy shares the name token, column, lookup pool and map. Its value goes through the same
	 * conversion as setValue, and node values are shared by reference. A failure from init is
	 * printed and the copy is still returned.
	 */
	public TRNodeVariable deepcopynode(){
		TRNodeVariable var = new TRNodeVariable();
		try {
			var.init( column, variableName, null, lookupPool, mapVariable );
			
			Object newvalueobj;
			// Long
			if( value instanceof Long )
				newvalueobj =new TRNodeNumberLong( (Long)value );
			// Double
			else if( value instanceof Double )
				newvalueobj =new TRNodeNumberDouble( (Double)value);
			// TRNodeNumberLong
			else if( value instanceof TRNodeNumberLong )
				newvalueobj = value;
			// TRNodeNumberDouble
			else if( value instanceof TRNodeNumberDouble )
				newvalueobj = value;
			// TRNodeString
			else if( value instanceof TRNodeString )
				newvalueobj = value;
			// others TRNodeXXX
			else if( value instanceof TRNodeObject )
				newvalueobj = value;
			//others
			else
				newvalueobj =new TRNodeString( value.toString() );
			var.setValue( newvalueobj );
		} catch (DMTransformerException e) {
			e.printStackTrace();
		}
		return var;
	}

	@Override
	public void init(Token token){
	};

	@Override
	public void init(	int column, Token token, List<DMMetaColumn> columnMetaInput,
			Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> map) throws DMTransformerException{
		this.column = column;
		this.mapVariable = map;
		this.lookupPool = lookupPool;
		variableName = token;
		if( !variableName.equals("") )
			bNoName = false;
	};

	@Override
	public TRNode oper( java.util.Deque<Object> stack, IDMRecord record) throws DMTransformerException {
		if ( !mapVariable.containsKey(variableName.getRuletext()) )
			throw new DMTransformerException("Varible " + variableName + " does no exist!", variableName);
		
		// check if variable's belonging  column(value=mapVariable.get(varName).column ) is equal to current column(column ) 
		int opercolumn = mapVariable.get(variableName.getRuletext()).column;
		// A column of -1 lets any column's rule read the variable. Otherwise a variable from rule
		// column 2 read in column 3 fails, and the message is given column+1.
		if ( opercolumn != column && opercolumn!=-1 ){
			// variable belongs to another column's rule: report error
			String msg = Messages.getString("Error.Transform.ExpressionRuntime", variableName, column+1,  "cannot get value from different column rule's variable! variable column=" + opercolumn );
			throw new DMTransformerException(msg);
		}
		// The map's declared value type is TRNodeObject, so this cast needs the entry under the
		// name to be a TRNodeVariable.
		TRNodeVariable val = (TRNodeVariable) mapVariable.get(variableName.getRuletext());
		if( !stack.isEmpty() ){
			// postfix ++ or --: return the current value, then modify the var itself
			TRNodeVariable currentVal = new TRNodeVariable();
			currentVal.mapVariable = mapVariable;
			currentVal.setValue(val.getValue() );
			
			TRNode next = (TRNode)stack.peek();
			if (next instanceof TRNodeOPPlusPlus){
				stack.pop();// get ++ off from stack first
				TRNode afterval = plusByOne((TRNode)val.getValue());
				val.setValue(  afterval  );
				return currentVal;
			} else if (next instanceof TRNodeOPMinusMinus){
				stack.pop();// get -- off from stack first
				TRNode afterval = minusByOne((TRNode)val.getValue());
				val.setValue(  afterval );
				return currentVal;
			}
		}
		return val;
	}
	/**
	 * Reads the node's value as a Number; when the cast fails on a string node, it parses the text
	 * first as a Long and then as a Double. A Double gives a Double node and anything else uses
	 * long arithmetic: "7" gives 8, "2.5" gives 3.5, and Long.MAX_VALUE wraps to Long.MIN_VALUE.
	 */
	private TRNode plusByOne(TRNode var)throws DMTransformerException{
		Number n1 = null, n2 = 1L;
		TRNode retnode;
		try {
			if ( var instanceof TRNodeNumberDouble )
				n1 = (Number)var.getValue();
			else if ( var instanceof TRNodeNumberLong )
				n1 = (Number)var.getValue();
			else
				n1 = (Number)var.getValue();
		} catch (ClassCastException e) {
			// if exception, try parse n1 from string
			if ( var.isString() || var instanceof TRNodeString ){
				try{
					n1 = var.parseToLong();
				} catch( java.lang.NumberFormatException e1 ){
					n1 = var.parseToDouble();
				}
			} else{
				throw new DMTransformerException( e );
			}
		}

		if ( n1 instanceof Double ){
			Double n = n1.doubleValue() + n2.doubleValue();
			retnode = new TRNodeNumberDouble( n );
			return retnode;
		} else {
			Long n = n1.longValue() + n2.longValue();
			retnode = new TRNodeNumberLong( n );
			return retnode;
		}
	}

	/**
	 * Mirrors plusByOne but subtracts one: "7" gives 6, "2.5" gives 1.5, and Long.MIN_VALUE wraps
	 * to Long.MAX_VALUE.
	 */
	private TRNode minusByOne(TRNode var)throws DMTransformerException{
		Number n1 = null, n2 = 1L;
		TRNode retnode;
		try {
			if ( var instanceof TRNodeNumberDouble )
				n1 = (Number)var.getValue();
			else if ( var instanceof TRNodeNumberLong )
				n1 = (Number)var.getValue();
			else
				n1 = (Number)var.getValue();
		} catch (ClassCastException e) {
			// if exception, try parse n1 from string
			if ( var.isString() || var instanceof TRNodeString ){
				try{
					n1 = var.parseToLong();
				} catch( java.lang.NumberFormatException e1 ){
					n1 = var.parseToDouble();
				}
			} else{
				throw new DMTransformerException( e );
			}
		}

		if ( n1 instanceof Double ){
			Double n = n1.doubleValue() - n2.doubleValue();
			retnode = new TRNodeNumberDouble( n );
			return retnode;
		} else {
			Long n = n1.longValue() - n2.longValue();
			retnode = new TRNodeNumberLong( n );
			return retnode;
		}
	}

	/**
	 * A named node is put in the map the first time it is set, and a later node with the same name
	 * never replaces it. Long and Double become number nodes and node values are kept as they are.
	 * Anything else becomes a TRNodeString of its text, so an Integer 5 is stored as the string
	 * "5".
	 */
	public void setValue( Object newValue ){
		String vname = variableName.getRuletext();
		if( !bNoName && !mapVariable.containsKey(vname) )
			mapVariable.put(vname, this);
		// Long
		if( newValue instanceof Long )
			value =new TRNodeNumberLong( (Long)newValue );
		// Double
		else if( newValue instanceof Double )
			value =new TRNodeNumberDouble( (Double)newValue);
		// TRNodeNumberLong
		else if( newValue instanceof TRNodeNumberLong )
			value = newValue;
		// TRNodeNumberDouble
		else if( newValue instanceof TRNodeNumberDouble )
			value = newValue;
		// TRNodeString
		else if( newValue instanceof TRNodeString )
			value = newValue;
		// others TRNodeXXX
		else if( newValue instanceof TRNodeObject )
			value = newValue;
		//others
		else
			value =new TRNodeString( newValue.toString() );
	}
	
	/**
	 * Pushes this node's value into the entry registered under the same name through that entry's
	 * setValue, so the value is converted again there.
	 */
	public void reflect() throws DMTransformerException{
		String vname = variableName.getRuletext();
		if( !bNoName && !mapVariable.containsKey(vname) )
			throw new DMTransformerException("Varible " + variableName + " does no exist!", variableName);
		if( !variableName.equals("") ){
			TRNodeVariable valueObject = (TRNodeVariable) mapVariable.get(vname);
			valueObject.setValue( value );
		}
	}
	@Override
	public Object getValue() throws DMTransformerException {
		String vname = variableName.getRuletext();
		if( !bNoName && !mapVariable.containsKey(vname) )
			throw new DMTransformerException("Varible " + variableName + " does no exist!", variableName);
		else
			return value;
	}
	
	public String getName(){
		return variableName.getRuletext();
	}
	
	public String toString(){
		return value.toString();
	}
	
}
