package com.lanmeren.dm.transformer;

/**
 * 表达式类型
 *
 */
public enum ExpressionType {

	/**
	 * REGULAR is the plain statement form; the others mark block, variable and control-flow
	 * statements.
	 */
	REGULAR,	//xxxxxx;  传统方式
	BLOCK, //---对应于 {  块运行
	INNERBLOCK,		//---块中的块运行
	VAR,																	//---变量声明
	VARIABLE, //---变量汇总
	IF,				//---if ( );
	ELSEIF,	//---elseif ( );
	ELSE, 	//---else ( );
	FOR, 		//---for ( );
	WHILE,	//---while ( );
	LABEL,	//---xxxx:   									//goto标签
	GOTO,	//---goto xxxxx;
	RETURN, //---return xxxx;
	CONTINUE,	//--continue;
	BREAK; 	//--break;
	
}
