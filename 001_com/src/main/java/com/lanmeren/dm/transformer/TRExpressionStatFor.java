/*
 * Parses and runs a FOR loop of the rule language. parseStatement takes the text inside the header
 * parentheses, and parseForInitial splits it at its two semicolons into initial, condition and
 * post expressions. The brace block or single statement that follows becomes blockCode. The header
 * parts share mapVariableLocal and a copy of the caller's scope, while the body is built on the
 * outer mapVariable. doExpress runs the initial part once, then repeats runLoopCondition, runLoop
 * and runLoopPost, and reads the break, continue, return and goto flags that runLoop sets to
 * decide when to leave.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.DMTransformerRuleException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * FOR(<程式初始區塊>;<迴圈判斷區塊>;<捲積運算區塊>)
 * {
 *   <程式碼區塊>
 * }
 * 
 * 
 * 用法１同ＪＡＶＡ
 * 有break指令時, 跳離for循環區塊
 * 
 * for(int idx=0;idx<8;idx++)
 * {
 *   echo(idx);
 * }
 * 
 * 
 * 用法２ (程式碼區塊內不可宣告區域變數)
 * 有break指令時, 跳離for循環區塊
 * 
 * int idx ;
 * for(idx=0;idx<8;idx++)
 * {
 *   echo(idx);
 * }
 * 
 *
 * */
public class TRExpressionStatFor  extends TRExpression  
{
	// 迴圈初始指令區塊, 變數為程式內區域變數 ( int idx=0; )
	protected TRExpressionBlockCode exprLoopInitial = null;

	// 迴圈執行判斷指令區段, 條件判斷式
	protected TRExpression exprLoopTest=null;   // (idx<8;)
	
	// 迴圈執行後卷積捲積指令區塊 ( idx++; )
	protected TRExpressionBlockCode exprLoopPost  = null;
	/**
	 * Variable map given to the initial, condition and post expressions, so a variable set in the
	 * initial part is visible to the other two; doExpress prepares it on each run before the
	 * initial part executes.
	 */
	protected Map<String,TRNodeObject>  mapVariableLocal ;
	
	 /**
	  * Label token of the most recent goto met in runLoop, stored whether or not the label lies
	  * inside this body.
	  */
	 public Token tolabel;
	 /**
	  * Set by doExpress when a goto named a label outside the body, so enclosing code can see that
	  * the loop was left for a jump.
	  */
	 public boolean bGoto = false;
	
	/**
	 * Goto is allowed in the loop but labels are not; the brace body built in parseStatement turns
	 * labels back on for its own statements.
	 */
	public TRExpressionStatFor()
	{
		this.setType(ExpressionType.FOR);
		this.setNewSyntax(true);  // 採新式指令區段語法
		this.setType(ExpressionType.BLOCK);
		this.bAllowGoto = true;  // 迴圈程式碼內容可允許使用 goto 指今
		this.bAllowLabel = false;
	}
	

	
	  /**
	  * 初始化指令區段, 包括設定欄位詮釋資料資訊, lookup table,
	  *  以及變數儲存容器 mapVariable
	  * 
	  * @param nStartPos 欄位位置
	  * @param tokenlist 旗標區 - 保留給指令參數設限用
	  * @param columnMetaInput 欄位詮釋資料
	  * @param lookupPool lookup table 靜態快取資料集合
	  * @param mapVariableOutside 外部變數儲存容器
	  *  
	  * */
	public void initWithToken(int nStartPos, List<Token>tokenlist, List<DMMetaColumn> columnMetaInput , 
			Map<String, Map<String,String>> lookupPool ,
			Map<String, TRNodeObject>  mapVariableOutside ) throws DMTransformerException
	{
		column = nStartPos;
		
		// 記錄語法指令所使用到的旗標型 TOKEN (若有的話)
		arguments = new ArrayList<Token>();
		
		this.lookupPool           = lookupPool;
		this.columnMetaInput = columnMetaInput;
		
		// 指令執行時用到的引數值容器
		mapVariable = mapVariableOutside ;
		// The header expressions are initialized with this fresh map, while the body is
		// initialized with mapVariable.
		mapVariableLocal  = new HashMap<String,TRNodeObject>();  //區域變數
		
		// Filled from the caller's scope in parseStatement and shared by all three header
		// expressions.
		mapOfVariableScope = new HashMap<Token,Integer>();
	}

	


	
	// for( idx=0 ; idx<8; idx++ )
	private void parseForInitial( Token statement ) throws DMTransformerException
	{
		List<Token> tmplist = null;
		try
		{
			DMRule.setParseBase(statement.getLine(), statement.getIndex());
			tmplist = DMRule.parseRuleToTokens(statement.getRuletext());
		}
		catch(Exception pex)
		{
			pex.printStackTrace();
			throw new DMTransformerException(pex);
		}
		
		// p1 and p2 are the positions of the first and second terminators; for the header
		// idx=0;idx<8;idx++ they split the tokens into the idx=0, idx<8 and idx++ parts.
		int p1 = findTerminator(tmplist ,0);
		int p2 = findTerminator(tmplist ,p1+1);
		
		// The header must split into three parts at two terminators; a part may be empty. When a
		// terminator is missing, findTerminator gives the last token, so the header is rejected.
		if( p1 == tmplist.size()-1 || !";".equals(tmplist.get(p2).getRuletext()) )
		{
			String msg = "Illegal initial expression inf FOR statement: ("+statement+")";
			throw new DMTransformerException(msg,statement);
		}
		

		// FIRST  exprLoopInitial
		List<Token> tmpLoopInitial = new ArrayList<Token>( tmplist.subList(0,p1) );

		// FOR LOOP CONDITION STATEMENT
		List<Token> tmpLoopCondition = new ArrayList<Token>( tmplist.subList(p1+1,p2) );

		// POST EXPRESSION
		List<Token> tmpLoopPost      = new ArrayList<Token>( tmplist.subList(p2+1,tmplist.size()) );
		
		
		// An empty part is skipped and its field stays null; with all three empty, as in for(;;),
		// the condition always holds and only break, return, goto or an exception ends the loop.
		if ( tmpLoopInitial.size() > 0 )
		{
			// ADD {...}; as block code
			tmpLoopInitial.add( 0 , new Token("{",statement) );
			// Wrapping a part as { ... ; } gives the block-code parser a terminated statement
			// inside a non-block section.
			tmpLoopInitial.add( new Token(";",statement) );
			tmpLoopInitial.add( new Token("}",statement) );

			exprLoopInitial  = new TRExpressionBlockCode();
			exprLoopInitial.setLocalVariable( false );
			exprLoopInitial.setNewSyntax(true);
			exprLoopInitial.setBlockCode(false);   // 非區塊指令
			exprLoopInitial.deepLevel = this.deepLevel;
			exprLoopInitial.loopLevel = this.loopLevel;
			exprLoopInitial.setVariableScope(this.mapOfVariableScope);
			// Unlike the body, the header parts keep this.loopLevel rather than loopLevel+1.
			exprLoopInitial.initWithToken(column, tmpLoopInitial, this.columnMetaInput, this.lookupPool, this.mapVariableLocal );
		}
		
		
		if( tmpLoopCondition.size() > 0 )
		{
			// The condition is wrapped in parentheses so it is initialized as one parenthesized
			// expression.
			tmpLoopCondition.add( 0 , new Token("(",statement) );
			tmpLoopCondition.add( new Token(")",statement) );
			
			exprLoopTest  = new TRExpression();
			exprLoopTest.setLocalVariable( false );
			exprLoopTest.setNewSyntax(true);
			exprLoopTest.setBlockCode(false);   // 非區塊指令
			exprLoopTest.deepLevel = this.deepLevel;
			exprLoopTest.loopLevel = this.loopLevel;
			exprLoopTest.setVariableScope(this.mapOfVariableScope);
			exprLoopTest.initWithToken(column, tmpLoopCondition, this.columnMetaInput, this.lookupPool, this.mapVariableLocal );
		}
		

		if( tmpLoopPost.size() > 0 )
		{
			tmpLoopPost.add( 0 , new Token("{",statement) );
			tmpLoopPost.add( new Token(";",statement) );
			tmpLoopPost.add( new Token("}",statement) );
			
			exprLoopPost  = new TRExpressionBlockCode();
			exprLoopPost.setLocalVariable( false );
			exprLoopPost.setNewSyntax(true);
			exprLoopPost.setBlockCode(false);   // 非區塊指令
			exprLoopPost.deepLevel = this.deepLevel;
			exprLoopPost.loopLevel = this.loopLevel;
			exprLoopPost.setVariableScope(this.mapOfVariableScope);
			exprLoopPost.initWithToken(column, tmpLoopPost, this.columnMetaInput, this.lookupPool, this.mapVariableLocal );
		}
	}
	

	// 解析並預先編譯指令內容
	@Override
	public int parseStatement(  List<Token> tokenList , int startPos, Token statement ,
			Map<Token,Integer> mapVarScope ) throws DMTransformerException
	{
		// mapOfVariableScope is its own map from initWithToken, so the caller's entries are copied
		// into it rather than shared.
		copyVariableScope( mapVarScope , this.mapOfVariableScope );
		
		// arguments collects the header token first and the body tokens after it.
		arguments.add(statement);
		
		int  pos = 0;
		int tokentype  = 0;
		Token token;
		
		// A FOR without parentheses after it is rejected; otherwise only the inner text goes to
		// parseForInitial.
		if( hasParentheses( statement ) )
		{
			statement = getInsideParentheses( statement );
		}
		else
		{
			String msg = "FOR statement must follow (initial;condition;post) expression.\n" + dumpTokens(tokenList,startPos);
			throw new DMTransformerException(msg,statement);
		}
		this.parseForInitial( statement );

		
		List<Token> tokenBuffer = new ArrayList<Token>();
		
		// 單一指令
		pos++;
		// pos is 1 here, so this reads the first token after the header, which decides between a
		// brace body and a single statement.
		token = tokenList.get( startPos + pos );
		tokentype  = TRNode.getNodeTypeNew(token,this.columnMetaInput);
		
		if( tokentype == TRNode.TYPE_STAT_BLOCKBEGIN )   // 程式碼區塊 { ... }
		{
			// deepLevel is raised only for a brace body, and the child blockCode inherits the
			// raised value.
			deepLevel++;
			this.bIsBlock = true;       // 設定為區塊指令
			
			int blockendIdx = findMatchingBlockend( tokenList, startPos+pos );
			// The sublist runs through blockendIdx inclusive, so both braces are part of the body
			// tokens.
			tokenBuffer = tokenList.subList( startPos+pos , blockendIdx+1 );   //  [從 {...} ]
			
			this.arguments.addAll( tokenBuffer );
			// Separate scope map for the body, seeded from the header scope.
			Map<Token,Integer> innerScope = new HashMap<Token,Integer>();
			this.copyVariableScope(mapOfVariableScope, innerScope);
			
			this.blockCode  = new TRExpressionBlockCode();
			this.blockCode.setLocalVariable(true);        // 區塊程式碼內部變數為區域變數
			this.blockCode.setAllowGoto(true);            // 區塊程式碼內可允許使用 goto 指令
			this.blockCode.setAllowLabel( true );
			this.blockCode.setBlockCode( true );
			this.blockCode.deepLevel = this.deepLevel;
			// loopLevel+1 marks the body as nested one loop deeper than this statement.
			this.blockCode.loopLevel = this.loopLevel + 1;
			this.blockCode.setNewSyntax(true);    // 採新式指令區段語法
			this.blockCode.setVariableScope(innerScope);
			
			this.blockCode.initWithToken(column, tokenBuffer , this.columnMetaInput, this.lookupPool, this.mapVariable );

			// The offset is relative to startPos: with startPos 10 and the closing brace at 25,
			// parseStatement returns 15.
			pos = blockendIdx - startPos;  // new position for next statement  已掃描到指令內容底 } 下一次從 ;後面開始檢查
		}
		else
		{
			bIsBlock = false;
			// pos stays on the token after the for token, so the terminator search for a single
			// statement starts there.
			int terminatorIdx = findTerminator( tokenList , startPos+pos );
			// The end index is exclusive, so the terminator itself is not in forList.
			List<Token> forList = new ArrayList<Token>(  tokenList.subList( startPos+pos , terminatorIdx)  ); // [...; ]

			if( this.hasBlockCode( forList ) )   // 檢查指令內是否包含有 {  ... }  區塊, 若有則合併為連續語句
			{
				forList = this.mergeBlockCode( forList );
			}
			
			arguments.addAll( forList );
			tokenBuffer.addAll( forList );
			
			Map<Token,Integer> innerScope = new HashMap<Token,Integer>();
			this.copyVariableScope(mapOfVariableScope, innerScope);
			
			// 只有一個 statement 執行程式碼內容
			blockCode  = new TRExpressionBlockCode();
			// Unlike a brace body, this body is not marked local, goto-enabled or label-enabled
			// here.
			blockCode.setNewSyntax(true);           // 採新式指令區段語法
			blockCode.setBlockCode(true);
			blockCode.deepLevel = this.deepLevel;
			blockCode.loopLevel = loopLevel+1;
			blockCode.setVariableScope(innerScope);

			blockCode.initWithToken(column, tokenBuffer , this.columnMetaInput, this.lookupPool, this.mapVariable );
			
			// As with a brace body, the value is the terminator's offset from startPos.
			pos = terminatorIdx - startPos;  // new position for next statement
		}
		return pos;
	}

	
	// 設定區塊程式碼內, 使用到的執行變數集合
	@Override
	public void setRuntimeVariable( Map<String,TRNodeObject>  stackVars )
	{
		// Only a brace body receives the runtime variables; a single-statement body is left
		// unchanged.
		if( this.blockCode.isBlock() )
		{
			blockCode.setRuntimeVariable(stackVars);
		}
	}
	
	public   Map<String,TRNodeObject>  getStackVariable() 
	{
		// Returns the outer map, not mapVariableLocal.
		return this.mapVariable;
	}
	
	
	protected void runLoopInitial( IDMRecord record ) throws DMTransformerException
	{
		if( exprLoopInitial != null )
		{
			exprLoopInitial.doExpress( record );
		}
	}
	
	protected boolean runLoopCondition( IDMRecord record ) throws DMTransformerException
	{
		// A missing condition counts as true.
		if( exprLoopTest != null )
		{
			TRNode nodeLoopTest = exprLoopTest.doExpress( record );
			
			// Accepts a TRNodeBoolean or a TRNodeObject holding a Boolean; any other result raises
			// an exception that shows the condition's source.
			if( nodeLoopTest instanceof TRNodeBoolean )
			{
				if( ((TRNodeBoolean)nodeLoopTest).getBoolean() == false )
				{
					return false;
				}
			}
			else
			if( nodeLoopTest instanceof TRNodeObject 
				&& nodeLoopTest.getValue() instanceof Boolean )
			{
				// The Boolean is compared through its text, so only a false value stops the loop.
				String s = nodeLoopTest.getValue().toString();
				if( "false".equalsIgnoreCase(s) )
				{
					return false;
				}
			}
			else
			{
				String msg = "FOR loop condition must be boolean value. <"+this.compositeCode(exprLoopTest.arguments)+">";
				throw new DMTransformerException(msg);
			}
		}
		return true;
	}
	
	protected void runLoopPost( IDMRecord record ) throws DMTransformerException
	{
		if( exprLoopPost != null )
		{
			exprLoopPost.doExpress( record );
		}
	}
	
	
	//
	// do run "for" statement
	//
	@Override
	public TRNode doExpress(IDMRecord record) throws DMTransformerException 
	{
		// Called on every execution of the whole statement, before the initial part runs.
		copyVariable( mapVariable , mapVariableLocal );
		
		runLoopInitial( record );
		
		// Passes the local map, now holding what the initial part set, to the body before the
		// first pass.
		blockCode.copyRuntimeVariable( mapVariableLocal );
		
		
		TRNode node = null;
		// Returned when the condition fails at the start, so a loop that never runs yields an
		// empty string node.
		TRNode lastNode = new TRNodeString("");
		
		while( this.runLoopCondition(record ) )  // do with conditional loop
		{
			 node = runLoop(record);
			 
			 // runLoop clears these flags at the start of each pass, so they describe only the
			 // current iteration.
			 if( this.isBreak() )  // 跳離 for-loop 執行區塊
			 {
				 // A break returns the brace body's last recorded node when there is one,
				 // otherwise the last value kept by earlier passes.
				 if( blockCode.isBlock() && blockCode.getPreNode()!= null )
					 return blockCode.getPreNode();
				 else
				    return lastNode;
			 }
			 else
			 if( this.isContinue() )   // 接開始區塊的尾巴
			 {	 
  				// Continue still runs the post part; runLoop has already skipped the rest of the
  				// body.
  				if( blockCode.isBlock() )
  					lastNode = blockCode.getPreNode();
 
				this.runLoopPost(record);
			 }
			 else
			 if( this.isReturn() )
			 {
				if( blockCode.isBlock() )
					return blockCode.getPreNode();
				else
				    return lastNode;
			 }
			 else
			 if ( this.isGoto() )
			 {
				 // A goto reaching here named a label outside the body, so the loop stops and
				 // bGoto records the jump.
				 bGoto = true;
				 return lastNode;
			 }
			 else
			 {
				 // Normal pass: a string result with a non-null value becomes the loop's result
				 // and the body's previous node; any other result falls back to the body's
				 // previous node.
				 if( node instanceof TRNodeString )
				 {
					 if( ((TRNodeString)node).getValue() != null )
					 {
						lastNode = node;
						blockCode.setPreNode(lastNode);
					 }
					 else  // node 內容為空白
					 {
						 lastNode = blockCode.getPreNode();
					 }
				 }
				 else
				 {
					 lastNode = blockCode.getPreNode();
				 }
				 
				 this.runLoopPost(record);
			 }
		}
		return lastNode;
	}
	
	/**
	 * Runs the body's statements once in order, stopping early on return, break, continue or a
	 * goto whose label is not in the body; a goto to a label in the body moves pos instead.
	 */
	protected TRNode runLoop( IDMRecord record )  throws DMTransformerException
	{
		List<TRExpression> listCode = blockCode.getBlockCodeList();
		TRExpression trExpr = null;
		TRNode node = null;
	    int   pos = 0;
	    // Flags are cleared at the start of every pass so a break or continue from an earlier pass
	    // is not seen again.
	    this.bBreak = false;
	    this.bGoto=false;
	    this.bContinue = false;
	    this.bReturn = false;
	    	    
	    while(pos<listCode.size())
	    {
	       trExpr = listCode.get(pos++);
			try {
				node = trExpr.doExpress( record );
			} catch (DMTransformerException e) {
				String msg = "Runtime Exception: "+trExpr.toString()+"\n"+e.getMessage();
				throw new DMTransformerException(msg,e);
			}
			
			// For a variable expression the value is looked up by name in mapVariable, replacing
			// what doExpress returned.
			if( trExpr.getType() == ExpressionType.VARIABLE )
			{
				node = mapVariable.get( ((TRExpressionVariable)trExpr).getVariableName() ); // 取變數內容值
			}
			
	    	if ( trExpr.getType() == ExpressionType.RETURN )
	    	{
	    		 // 跳離目前 for loop 執行區塊
	    		blockCode.bReturn = true;
	    		blockCode.setPreNode( node );
	    		this.bReturn = true;
	    		break;
	    	}
	    	else
	    	if( node instanceof TRNodeStatementBreak )
	    	{
	    		blockCode.bBreak = true;
	    		this.bBreak = true;
	    		
	    		// When a break comes from an if with a brace block, that block's last node is
	    		// carried up so doExpress can return it.
	    		if( trExpr instanceof TRExpressionStatIf )  // if( ... ) break;
	    		{
	    			if( trExpr.bIsBlock && trExpr.blockCode.getPreNode()!= null )
	    			blockCode.setPreNode( trExpr.blockCode.getPreNode() );
	    		}
	    		
	    		break;
	    	}
	    	else
	    	if( node instanceof TRNodeStatementContinue )
	    	{
	    		blockCode.bContinue = true;
	    		this.bContinue = true;
	    		
	    		if( trExpr instanceof TRExpressionStatIf )
	    		{
	    			if( trExpr.bIsBlock && trExpr.blockCode.getPreNode()!= null )
		    		blockCode.setPreNode( trExpr.blockCode.getPreNode() );
	    		}
	    		
	    		break;
	    	}
	    	else
	    	if( node instanceof TRNodeStatementGoto )
	    	{
	    		Token labelname = ((TRNodeStatementGoto)node).getLabelname();
 	    		tolabel = labelname;
			   if( blockCode.mapOfLabel.containsKey(labelname) )
			   {
				   Integer labelPos = blockCode.mapOfLabel.get( labelname );
				   // Execution resumes at the statement after the label: a label stored at index 3
				   // restarts the walk at index 4.
				   pos = labelPos + 1;
				
			   } 
			   else
			   {
				   // A label not found in this body is an error at deepLevel 0; otherwise the jump
				   // is handed outward through bGoto.
				   if(deepLevel==0)
				   {
					   String msg = "Unable to find goto label name <"+labelname+">";
					   throw new DMTransformerException(msg,labelname);
				   }
				   this.bGoto=true;
				   this.blockCode.bGoto=true;
				   break;
			   }
	    	}
	    	else
	    	{
	    		// Null results are not recorded, so the previous node survives statements that
	    		// produce nothing.
	    		if( node != null )
	    		   blockCode.setPreNode( node );   // 相同於 echo 指令內容, 前一筆  TRExpression 執行結果
	    	}
	    }
	    
	    // An empty body, or a last statement with a null result, yields an empty string node
	    // instead of null.
	    if( node == null )
	    	node = new TRNodeString();
	    
		return node;
	}

	

	/**
	 * Both label checks pass the set only to the body; the header expressions are not checked.
	 */
	@Override
	public void checkLabelDuplicate(Set<Token> setOfLabel)  throws DMTransformerRuleException
	{
		blockCode.checkLabelDuplicate(setOfLabel);
	}

	@Override
	public void checkIllegalLabel(Set<Token> setOfLabel) throws DMTransformerRuleException
	{
		blockCode.checkIllegalLabel(setOfLabel);
	}

}
