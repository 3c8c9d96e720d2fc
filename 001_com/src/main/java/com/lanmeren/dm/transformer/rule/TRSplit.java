/*
 * Implements split(string, pattern, index). init reads the delimiter and the 1-based index once,
 * from the second and third arguments. transform splits the first argument's text with
 * String.split and returns the chosen piece, or an empty string when there are too few pieces.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.transformer.AbstractTransformRule;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.util.StringUtil;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * implementing function
 *  split(string, pattern, index)
 * 
 */
public class TRSplit extends AbstractTransformRule implements ITransformRule	{
	private String returntype="String";
	private String pattern;
	private int index;
	
	public void init(int col, Object[] args,List<DMMetaColumn> meta,Map<String,Map<String,String>> lookupPool,Map<String,TRNodeObject> mapVariable ) throws DMTransformerException 
	{
		if (args.length < 3)
			throw new DMTransformerException("Arguments list too short! You must at least provide 3 arguments.");
		
		super.init(col, args, meta, lookupPool, mapVariable);
		
		// This is evaluated without a record, so the delimiter must be a constant String; a
		// one-character delimiter is quoted so that characters such as '.' match literally.
		String stemp = (String)expressions.get(1).doExpress(null).getValue();
		
		if (stemp.length() == 1)	{
			pattern = Pattern.quote(stemp);
		}
		else {
			pattern = StringUtil.getDelimiterString(stemp);
		}
		
		// A bare '|' is an empty alternation in a regex and would split between every character,
		// so it is escaped.
		if (pattern.equals("|"))
			pattern = "\\|";
		
		// The index must evaluate to a Long without a record; for example, 2 becomes 1 below.
		index = ((Long)expressions.get(2).doExpress(null).getValue()).intValue();
		index--;	// 1-based index to 0-based
	}

	public String getReturnType()
	{
		return returntype;
	}
	public Object transform(IDMRecord record) throws DMTransformerException 
	{
		if (ITransformRule.isRecordCulmnNull(column,record)) return null;
		
		Object obj = expressions.get(0).doExpress(record).getValue();
		String source = obj.toString();

		// String.split drops trailing empty pieces, so split('a,b,,', ',', 3) finds only two
		// pieces and returns ''.
		String[] sa = source.split(pattern);
		
		if (index < sa.length)	{
			return sa[index];
		}
		else	{
			return "";
		}
	}
}
