/*
 * Expression node that wraps a named rule call written as name(args). Init cuts the text at the
 * first '(' and tokenizes the arguments. It checks variable arguments against the scope map and
 * regroups the tokens into comma-separated argument strings. It then builds the rule through
 * TRRuleFactory and initialises it with those arguments. At evaluation oper delegates to the
 * rule's transform on the record and wraps the result. setNewSyntax, setVariableScope and
 * setDeepLevel affect init only if they are called before it.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.DMTransformerRuleException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.transformer.rule.TREval;
import com.lanmeren.dm.transformer.rule.TRRuleFactory;

import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TRNodeFunction extends TRNode
{
	/**
	 * Rule built in init. It is null before init and after uninitialize, and setSecondPhase and
	 * isAggregation rely on it being set.
	 */
	private ITransformRule trule = null;
	/**
	 * Result of the most recent oper call, returned by getValue.
	 */
	private Object value = null;
  private Boolean bkeepNull = false;
  public boolean bNewSyntax = false;
  public int deepLevel = 0;
  
  /**
   * Variables known at this nesting, mapped to the depth at which eval registered them. When it is
   * null, every variable passes the scope check.
   */
  private Map<Token,Integer> mapOfVariableScope = null;
	
	public TRNodeFunction()
	{
		 nodeType = TYPE_FUNCTION; // function node
	}
  
  public TRNodeFunction( Boolean b )
  {
    bkeepNull = b;
    nodeType = TYPE_FUNCTION; // function node
  }
	
	@Override
	public void init(Token s)
	{
	}
  
  public void setVariableScope( Map<Token,Integer> mapVarScope )
  {
    mapOfVariableScope = mapVarScope;
  }
	
	@Override
	public void init( int column, Token token, List<DMMetaColumn> columnMetaInput, Map<String,Map<String,String>> lookupPool, Map<String,TRNodeObject> map ) throws DMTransformerException
	{
		// use "(" as the separator
		String s = token.getRuletext();
		int idx1 = s.indexOf("(");
		int idx2 = s.lastIndexOf(")");
		if ( idx1 == -1 )
			throw new DMTransformerException( "Can not find left parentheses in rule: '"+s+"'" );
		if ( idx2 == -1 )
			throw new DMTransformerException( "Can not find right parentheses in rule: '"+s+"'" );
			
		mapVariable = map;
		String rulename = s.substring(0,idx1).trim().toLowerCase();
		// Arguments run from just after the first '(' to just before the text's last character, so
		// "concat(a, b)" gives "a, b".
		String ruleargs = s.substring(idx1+1,s.length()-1);
		List<Token> args = null;
		try
		{
      DMRule.setParseBase( token.getLine(),token.getIndex() );
			args = DMRule.parseRuleToTokens( ruleargs );
		}
		catch (Exception e)
		{
			throw new DMTransformerException( e );
		}
		StringBuffer sbuf = new StringBuffer();
		ArrayList<Token> initArgs = new ArrayList<Token>();
		// Each comma closes the current argument, and other tokens are joined with single spaces.
		// For example the tokens a + 1 , b give the two arguments "a + 1" and "b".
		for ( int i=0; i<args.size(); i++ )
		{
			String s1 = args.get(i).getRuletext();
      int type = 0;
      if( bNewSyntax )
        type  = getNodeTypeNew( args.get(i),columnMetaInput );
      else
			  type  = getNodeType( args.get(i),columnMetaInput );
			// variable node
			if ( type == TYPE_VARIABLE )
      {
        if( !hasVariableInScope( args.get(i) ) )
        {
          // Only eval may bring in an unknown variable. It registers the variable at the current
          // depth so that later references pass the scope check.
          if( !rulename.equalsIgnoreCase("eval") )
          {
            String msg = "Unknown variable name '"+s1+"'";
				    throw new DMTransformerRuleException( msg,args.get(i) );
          }
          else
          {
            mapOfVariableScope.put( args.get(i),deepLevel );
          }
        }
      }
			// For eval commas are not separators, so its whole argument list stays one string with
			// the commas kept.
			if ( s1.equals(",") && !rulename.equalsIgnoreCase("eval") )
			{
				// A leading comma or two commas in a row add no empty argument, because an empty
				// buffer is skipped.
				if (sbuf.length()>0)
				{
					initArgs.add( new Token( sbuf.toString(),token.getLine(),token.getIndex() ) );
					sbuf = new StringBuffer();
				}
			}
			else 
			{
				if (sbuf.length()>0) sbuf.append( " " );
				sbuf.append( s1 );
			}
		}
		// Flushes the last argument, which has no trailing comma.
		if (sbuf.length()>0) 
		{
			initArgs.add( new Token( sbuf.toString(),token.getLine(),token.getIndex() ) );
		}

		trule = TRRuleFactory.createRule( rulename,TRExpression.licenses );
		try
		{
      DMRule.setParseBase( token.getLine(),token.getIndex() );
      if( trule instanceof TREval )
        ((TREval)trule).setVariableScope( mapOfVariableScope );
      
      // A rule name containing a dot receives its arguments as plain strings. Every other rule
      // receives Token objects that still carry their line and index.
      if( rulename.contains(".") )
      {
        ArrayList<String> initArgsInStr = new ArrayList( initArgs.size() );
        Iterator it = initArgs.iterator();
        while( it.hasNext() )
        {
          initArgsInStr.add( ((Token)it.next()).getRuletext() );
        }
        trule.init( column,initArgsInStr.toArray(), columnMetaInput, lookupPool, mapVariable );
      }
      else
      {
	   	  trule.init( column,initArgs.toArray(), columnMetaInput, lookupPool, mapVariable );
      }
		}
		catch( Exception e )
		{
			// Any init failure is rethrown with the full rule text, so the message shows which
			// call failed.
			String msg = "Rule init error [" + s + "] : " + e.getMessage();
			throw new DMTransformerException(msg);
		}
	}
	
	/**
	 * String variant of init with the same splitting and regrouping, but it uses DMRule.parseRule
	 * and sets no parse base. It has no scope lookup: any variable argument is rejected unless the
	 * rule is eval. Commas always separate arguments here, even for eval.
	 */
	public void init( int column, String rule, List<DMMetaColumn> columnMetaInput, Map<String,Map<String,String>> lookupPool, Map<String,TRNodeObject> map ) throws DMTransformerException
	{
		String s = "";
			s = rule.toString();
		// use "(" as the separator
		int idx1 = s.indexOf("(");
		int idx2 = s.lastIndexOf(")");
		if ( idx1 == -1 )
			throw new DMTransformerException( "Can not find left parentheses in rule: '"+s+"'" );
		if ( idx2 == -1 )
			throw new DMTransformerException( "Can not find right parentheses in rule: '"+s+"'" );
			
		mapVariable = map;
		String rulename = s.substring(0,idx1).trim().toLowerCase();
		String ruleargs = s.substring(idx1+1,s.length()-1);
		List<String> args = null;
		try
		{
			args = DMRule.parseRule( ruleargs );
		}
		catch (Exception e)
		{
			throw new DMTransformerException( e );
		}
		StringBuffer sbuf = new StringBuffer();
		ArrayList<String> initArgs = new ArrayList<String>();
		for ( int i=0; i<args.size(); i++ )
		{
			String s1 = args.get(i);
      int type = 0;
      if( bNewSyntax )
        type  = getNodeTypeNew( args.get(i),columnMetaInput );
      else
			  type  = getNodeType( args.get(i),columnMetaInput );
			// variable node
			if ( type == TYPE_VARIABLE && !rulename.equalsIgnoreCase("eval") )
			{
				String msg = "Unknown variable name '"+s1+"'";
				throw new DMTransformerRuleException( msg );
			}
      		
			if ( s1.equals(",") )
			{
				if (sbuf.length()>0)
				{
					initArgs.add( sbuf.toString() );
					sbuf = new StringBuffer();
				}
			}
			else 
			{
				if (sbuf.length()>0) sbuf.append( " " );
				sbuf.append( s1 );
			}
		}
		if (sbuf.length()>0) 
		{
			initArgs.add( sbuf.toString() );
		}
		trule = TRRuleFactory.createRule( rulename,TRExpression.licenses );
		try
		{
      if( trule instanceof TREval )
        ((TREval)trule).setVariableScope( mapOfVariableScope );
			trule.init( column,initArgs.toArray(), columnMetaInput, lookupPool, mapVariable );
		}
		catch( Exception e )
		{
			String msg = "Rule init error [" + s + "] : " + e.getMessage();
			throw new DMTransformerException(msg);
		}
	}
  
  public void setDeepLevel( int level )
  {
    deepLevel = level;
  }
	
	@Override
	public TRNode oper( Deque <Object> stack, IDMRecord record ) throws DMTransformerException
	{
		// Each call runs the rule against the given record, and the stack is left untouched.
		value = trule.transform( record );
		TRNodeObject node = new TRNodeObject( value );
		node.bKeepNull = bkeepNull;
		return node;
	}
  
  public boolean hasVariableInScope( Token v )
  {
    // With no scope map, every variable counts as in scope.
    if( mapOfVariableScope == null ) return true;
    
    if( mapOfVariableScope.containsKey(v) )
      return true;
    return false;
  }
  
  public void setNewSyntax( boolean b )
  {
    bNewSyntax = b;
  }
	
	@Override
	public Object getValue()
	{
	    return value;
	}

    public void setSecondPhase(boolean b) 
    {
    	trule.setSecondPhase( b );
    }

    public boolean isAggregation()
    {
    	return trule.isAggregation();
    }
    
    /**
     * Releases the rule and clears the reference, so a second call does nothing.
     */
    public void uninitialize()
    {
      if( trule != null )
      {
        trule.uninitialize();
        trule = null;
      }
    }

}
