/*
 * Transform rule that rewrites all-digit dates whose leading year has two or three digits into a
 * four-digit year by adding 1911, then checks the result. transform reads the source from the
 * first expression and an optional default from the second. convert picks the year width by
 * length, and valideDate parses the candidate strictly. Anything that does not fit or fails the
 * check falls back to the default, or to the trimmed source when there is no default.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.transformer.AbstractTransformRule;
import com.lanmeren.dm.transformer.TRNodeObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

public class TRCalconvert extends AbstractTransformRule implements ITransformRule{

	private String returntype = "String";
	private int column = 0;

	public void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable)
			throws DMTransformerException {
		column = col;
		if (args.length < 1)
			throw new DMTransformerException("Arguments list too short! You must at least provide 1 arguments.");
		super.init(col, args,meta,lookupPool,mapVariable);
	}

	public String getReturnType() {
		return returntype;
	}
	
	public Object transform(IDMRecord record) throws DMTransformerException {
		if (ITransformRule.isRecordCulmnNull(column, record))
			return null;
		Object obj = expressions.get(0).doExpress(record).getValue();
		String source = obj == null ? null : "" + obj.toString();
		String defVal = null;
		if (expressions.size() > 1) {
			// A null default becomes the text "null" through string concatenation.
			defVal = "" + expressions.get(1).doExpress(record).getValue();
		}
		return convert(source, defVal);
	}
	
	private static String convert(String source,String defVal){
		source = source == null ? "" : source.trim();
		String twYear;
		String monthDay;
		String westYear;
		int len = source.length();
		// Example: "9912" gives 99+1911=2010 and the candidate "201012", which is checked as
		// yyyyMM.
		if((len == 4 || len == 6) && isAllDigit(source)){// YYMM or YYMMDD
			twYear = source.substring(0,2);
			monthDay = source.substring(2);
			westYear = String.valueOf(Integer.valueOf(twYear).intValue()+1911);
			return valideDate(westYear+monthDay,source,defVal);
		}else if((len == 5 || len == 7) && isAllDigit(source)){// YYYMM or YYYMMDD
			twYear = source.substring(0,3);
			monthDay = source.substring(3);
			westYear = String.valueOf(Integer.valueOf(twYear).intValue()+1911);
			return valideDate(westYear+monthDay,source,defVal);
		}else {
			return defVal == null ? source : defVal;
		}
	}
	
	private static boolean isAllDigit(String str){
		// Only ASCII digits are accepted; empty text counts as all digits, but convert's length
		// checks never let it reach this loop.
		for(int i=str.length()-1 ; i>=0 ; i--){
			if(str.charAt(i) < '0' || str.charAt(i) > '9')
				return false;
		}
		return true;
	}
	protected static String valideDate(String date,String source,String defValue){
		int srcLen = source.length();
		String dateFormat = "";
		if(srcLen == 4 || srcLen == 5){// YYMM or YYYMM
			dateFormat = "yyyyMM";
		}else if(srcLen == 6 || srcLen == 7){
			dateFormat = "yyyyMMdd";
		}
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		// Strict parsing rejects impossible dates such as "20230230" instead of rolling them into
		// March.
		sdf.setLenient(false) ;
		try {
			sdf.parse(date);
		} catch (ParseException e1) {
			return defValue == null ? source : defValue;
		}
		return date;
	}
}
