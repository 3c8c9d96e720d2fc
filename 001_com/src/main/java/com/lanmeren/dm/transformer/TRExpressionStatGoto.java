/*
 * Parses and runs a goto statement of the form goto label;. parseStatement requires a label token
 * right after the keyword and a terminator after that, builds a TRNodeStatementGoto from the label
 * and returns the terminator's offset. doExpress returns whatever that node's oper gives; the FOR
 * loop's runLoop treats a TRNodeStatementGoto result as a jump and reads its label.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.DMTransformerRuleException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *  goto labelname;
 *   ....
 * labelname:
 *   ...
 * 
 */

public class TRExpressionStatGoto extends TRExpression {
	
	/**
	 * Built once in parseStatement and reused by doExpress and getLabelname; null before parsing.
	 */
	TRNode node = null;
	
	public TRExpressionStatGoto() {
		this.setType( ExpressionType.GOTO );
		this.setNewSyntax(true);
	}

	/**
	* 初始化指令區段, 包括設定欄位詮釋資料資訊,
	* 以及變數儲存容器 mapVariable
	* 
	* @param nStartPos
	* 欄位位置
	* @param tokenList
	* 旗標區 - 保留給指令參數設限用
	* @param columnMetaInput
	* 欄位詮釋資料
	* @param lookupPool
	* lookup table 靜態快取資料集合
	* @param mapVariable
	* 變數儲存容器
	*/
	@Override
	public void initWithToken(int nStartPos, List<Token> tokenList, List<DMMetaColumn> columnMetaInput,
			Map<String, Map<String,String>> lookupPool, Map<String, TRNodeObject>  mapVariable ) 
					throws DMTransformerException {
		this.column = nStartPos;
		this.columnMetaInput = columnMetaInput;
		arguments = new ArrayList<Token>();
		this.mapVariable = mapVariable;
		
	}
	
	/** 解析並預先編譯指令內容
	 * 
	 * @param  tokenList      解析後之Token清單
	 * @param  startPos       目前解析位置
	 * @param  statement      GOTO敘述
	 * @param  mapVarScope    變數範圍
	 * 
	 * @return                回傳結束後的相對位置
	 */
	@Override
	public int parseStatement( List<Token> tokenList, int startPos, Token statement,
			Map<Token, Integer> mapVarScope) throws DMTransformerException {
		arguments.add( statement );

		// pos is an offset from startPos: 1 is the label and 2 the terminator.
		int pos = 1;  
		int tokentype = 0;
		Token token = tokenList.get( startPos + pos );  // 取label name
		
		tokentype = TRNode.getNodeTypeNew( token , this.columnMetaInput );
		
		if (tokentype != TRNode.TYPE_OP_LABEL ) {   // label name
			String msg="Incorrect syntax : GOTO statment must follow label name.\n"+dumpTokens(tokenList,startPos,startPos+pos);
			throw new DMTransformerRuleException(msg,token);
		}
		
		arguments.add( token );
		
		// The label token is the only input the goto node receives.
		node = new TRNodeStatementGoto();
		node.init(column, token, this.columnMetaInput, this.lookupPool, this.mapVariable );
		
		pos++;
		token = tokenList.get( startPos + pos );  // ;
		
		tokentype  = TRNode.getNodeTypeNew( token , this.columnMetaInput );
		if( tokentype != TRNode.TYPE_STAT_TERMINATE )   // ; terminator
		{
			String msg = "Incorrect syntax : GOTO statment must end with ; terminator.\n"+dumpTokens(tokenList,startPos,startPos+pos);
			throw new DMTransformerRuleException(msg,token);
		}
			
		// With goto at startPos 7 the terminator sits at 9, and 2 is returned.
		return pos;
	}

	
	@Override
	public TRNode doExpress(IDMRecord record)  	throws DMTransformerException {
		
		return node.oper( stackCopy  ,record );
	}
	
	/**
	 * Valid only after parseStatement has built the node.
	 */
	public Token getLabelname() {
		return ((TRNodeStatementGoto)node).getLabelname();
	}

}
