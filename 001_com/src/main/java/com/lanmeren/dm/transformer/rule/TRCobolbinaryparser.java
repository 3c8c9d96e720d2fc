/*
 * Decodes a byte-array field using a COBOL definition string. init compiles the arguments: data,
 * definition, an optional error-bypass flag and an optional charset name. The constant arguments
 * are evaluated once with no record, and the definition is parsed into a numeric picture
 * description. transform applies the shift-state clause to a copy of the bytes and decodes them to
 * text. If no picture is defined, that text is the result. Otherwise the usage code decides
 * whether the decoded text (usage 0 or 999) or the raw bytes through CobolUtils.parse (usage 3) go
 * through processNumericValue.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.transformer.AbstractTransformRule;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNode;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.util.CobolUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

public class TRCobolbinaryparser extends AbstractTransformRule implements ITransformRule {
	
	protected TRExpression arg1;
	
	protected String definition;
	
	/**
	 * This is null when the definition is empty. Index 2 is the precision, 3 the usage, 5 is fed
	 * to overpunch handling, 6 to separate-character handling, and 7 is the implicit-point flag.
	 */
	protected short[] numericDefinition;
	
	/**
	 * When true, numeric format errors yield null instead of an exception. Charset errors still
	 * throw.
	 */
	protected boolean byPassError;
	
	/**
	 * An empty value means new String(byte[]) with the platform default charset.
	 */
	protected String sourceEncoding;
	private int column = 0;
	
	@Override
	public void init(int col, Object[] args,List<DMMetaColumn> meta,Map<String,Map<String,String>> lookupPool, Map<String,TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		super.init(col, args, meta, lookupPool, mapVariable);
		
		// super.init has already compiled every argument into expressions, and both the data and
		// the definition are required.
		if(expressions.size() < 2) {
			throw new DMTransformerException("invalid argument size, expect at least 2 arguments.");
		}
	
		arg1 = expressions.get(0);
		// The definition is evaluated with no record, so it must be constant; a null value fails
		// here.
		definition = this.evaluateTRExpression(expressions.get(1), false);
		numericDefinition = parseCobolPictureClause(definition);
		
		if(expressions.size() > 2) {
			// Boolean.parseBoolean treats null and anything but "true" (any case) as false.
			byPassError = Boolean.parseBoolean(this.evaluateTRExpression(expressions.get(2), true));
		}
		sourceEncoding = "";
		if(expressions.size() > 3) {
			sourceEncoding = this.evaluateTRExpression(expressions.get(3), true);
			if(sourceEncoding != null && !Charset.isSupported(sourceEncoding)) {
				throw new DMTransformerException("encoding is not supported: " + sourceEncoding);
			}
			// keep a non-null charset name for "new String(byte[], encoding)"
			if(null == sourceEncoding) sourceEncoding = "";
		}
	}
	
	private String evaluateTRExpression(TRExpression expr, boolean ignoreNull) throws DMTransformerException {
		
		// A null record is passed, so only arguments that do not read record fields give a
		// meaningful value here.
		TRNode node = expr.doExpress(null);
		Object val = node.getValue();
		
		if(!ignoreNull && null == val) {
			throw new DMTransformerException("argument cannot be null.");
		}
		
		return null == val ? null : val.toString();
	}
	
	@Override
	public String getReturnType() {
		return "String";
	}
	
	@Override
	public Object transform(IDMRecord record) throws DMTransformerException {
		
		if( ITransformRule.isRecordCulmnNull(column, record) ) {
    		return null;
    	}
		
		TRNode source = arg1.doExpress(record);
		if(source != null) {
			Object dataObj = source.getValue();
			
			// A null value also fails this check and throws rather than returning null.
			if (!(dataObj instanceof byte[])) {
				throw new DMTransformerException("incorrect data type, expect byte array.");
			}
			
			byte[] data = (byte[])dataObj;
			
	    	return this.transform(data);
		} else {
			return null;
		}
		
	}

	
	protected String transform(byte[] data) throws DMTransformerException {
		
		String tmp = null;
		try{
			// The shift-state clause is applied to a clone, which leaves data unchanged for the
			// usage 3 branch that parses the raw bytes.
			byte[] shifted = CobolUtils.applyShiftState(data.clone(), CobolUtils.parseShiftStateClause(definition));
			tmp = sourceEncoding.isEmpty() ? new String(shifted) : new String(shifted, sourceEncoding);
		}catch (UnsupportedEncodingException ex) {
			throw new DMTransformerException("encoding is not supported: " + sourceEncoding);
		}
			
		// With no picture description, the decoded text is returned as is.
		if(null == numericDefinition) {
			return tmp;
		}
		
		switch (numericDefinition[3]) { // usage
			
			case 0:
			case 999:
				try{
					tmp = processNumericValue(numericDefinition, tmp);
					return tmp;
				}catch(DMTransformerException ex) {
					if(byPassError) {
						return null;
					}
					throw ex;
				}		
			case 3: {
				try {
					// Usage 3 reads the original bytes, not the decoded text, and then passes the
					// parsed value through the same numeric processing.
					tmp = String.valueOf(CobolUtils.parse(data));
				} catch (IllegalArgumentException ex) {
					if(byPassError) {
						return null;
					}
					throw new DMTransformerException("contains invalid data format, data=["
							+ CobolUtils.bytesToHex(data) + "], definition=[" + definition
							+ "]");
				}
				return processNumericValue(numericDefinition, tmp);
			}				
			// Any other usage ends here, including 99, which parseCobolPictureClause accepts.
			default:
				throw new DMTransformerException("unsupported input format [" + definition + "], please contact support.");
		}
	}
	
	
	protected String processNumericValue(short[] pictureDesc, String value) throws DMTransformerException {
		char[] original = CobolUtils.trimNum(value.toCharArray());
		// A value that is empty after CobolUtils.trimNum is rejected, as is one that contains a
		// byte flagged by hasExceptionByteInNumericString.
		if(original.length == 0 || CobolUtils.hasExceptionByteInNumericString(original) != null) {
			throw new DMTransformerException("data is not match with difintion, data=["
					+ CobolUtils.bytesToHex(value.getBytes()) 
					+ "], definition=[" + definition + "]");
		}
		original = CobolUtils.processNumericWithOverpunch(pictureDesc[5], original);
		original = CobolUtils.processNumericWithSeparateCharacter(true, pictureDesc[6],
				original);
		try {
			String s;
			switch (pictureDesc[2]) { // precision
				// Precision 0 parses as a whole number, so "00123" becomes "123".
				case 0: {
					BigInteger integer = new BigInteger(new String(original));
					s = integer.toString();
					break;
				}
				default: {
					BigDecimal decimal = new BigDecimal(original);
					if (pictureDesc[7] == 0) { // implicit
						// With an implicit point, the digits are scaled down by the precision, so
						// "12345" with precision 2 gives 123.45. toPlainString keeps that from
						// turning into exponent form.
						decimal = decimal.scaleByPowerOfTen(0 - pictureDesc[2]);
					}
					s = decimal.toPlainString();
					break;
				}
			}
			return s;
		} catch (NumberFormatException ex) {
			throw new DMTransformerException(
					"contains invalid data format, data=["
							+ CobolUtils.bytesToHex(value.getBytes()) + "], definition=["
							+ definition + "]");
		} catch (RuntimeException ex) {
			throw new DMTransformerException(
					"contains invalid data format, data=["
							+ CobolUtils.bytesToHex(value.getBytes()) + "], definition=["
							+ definition + "]");
		}
	}
	
	/**
	 * parse definition to pictureDescription, splitting it into pictureClause,
	 * usageClause and usageFlag
	 * 
	 * @param definition Cobol definition clause, for example: pictureClause;usageClause;usageFlag or pictureClause;usageClauseOrUsageFlag
	 * @return pictureDescription, or null if definition is empty
	 * @throws DMTransformerException
	 */
	short[] parseCobolPictureClause(String definition) throws DMTransformerException{
		if(definition == null || "".equals(definition)) {
			return null;
		}
		
		String pictureClause = definition;
		String usageClause = null;
		String usageFlagClause = null;
		
		int separatorIdx = definition.indexOf(';');
		// A ';' at index 0 is not treated as a separator, so that whole definition is used as the
		// picture clause.
		if(separatorIdx > 0) {// ';' exist
			pictureClause = definition.substring(0, separatorIdx);
			String tmp = definition.substring(separatorIdx + 1);
			separatorIdx = tmp.indexOf(';');
			if(separatorIdx > 0) {
				usageClause = tmp.substring(0, separatorIdx);
				usageFlagClause = tmp.substring(separatorIdx + 1);
			} else {
				// With a single clause after the picture, its parsed usage decides the slot.
				// Usages 0, 99 and 999 make it the usage-flag clause, 3 makes it the usage clause,
				// and anything else is rejected.
				short usage = CobolUtils.parseUsageClause(tmp);
				switch(usage) {
					case 0:
					case 99:
					case 999:
						usageFlagClause = tmp;
						break;
					case 3:
						usageClause = tmp;
						break;
					default:
						throw new DMTransformerException("unsupported definition [" + definition + "], please contact support.");
				}
			}
		}
		
		short[] values = CobolUtils.parsePicture(pictureClause, usageClause, usageFlagClause);
		
		// parsePicture may return null, and that passes through and later leaves transform
		// returning plain decoded text.
		if(null != values) {
			switch (values[3]) { // usage
				case 0:
				case 3:
				case 99:
				case 999:
					break;
				default:
					throw new DMTransformerException("unsupported definition [" + definition + "], please contact support.");
			}
		}
		
		return values;
	}
	
}
