/*
 * Transform rule that Base64-encodes its single argument and returns the result as a String.
 * transform passes byte[] values to encode unchanged and turns any other value into the UTF-8
 * bytes of its toString text first; encode then wraps the commons-codec output as a String.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.transformer.DMRule;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.dm.transformer.Token;
import com.lanmeren.util.Messages;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class TRBase64Encode implements ITransformRule {

	private String returntype = "String";
	private TRExpression arg1 = null;
	private int column = 0;

	public String getReturnType() {
		return returntype;
	}

	public void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		if (args.length != 1) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "Base64Encode", column + 1);
			throw new DMTransformerException(msg);
		}
		arg1 = new TRExpression();

		try {
			List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[0]).getRuletext());
			arg1.initWithToken(column, localArgs, meta, lookupPool, mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
	}

	public Object transform(IDMRecord record) throws DMTransformerException {
		if (ITransformRule.isRecordCulmnNull(column, record))
			return null;
		Object obj = arg1.doExpress(record).getValue();
		// A null value stays null instead of encoding to empty text.
		if (obj == null) {
			return null;
		}
		// Byte arrays keep their exact contents; for text, "hi" becomes the bytes 0x68 0x69 and
		// encodes to "aGk=".
		if (obj instanceof byte[]) {
			return encode((byte[]) obj);
		} else {
			try {
				return encode(obj.toString().getBytes("UTF8"));
			} catch (UnsupportedEncodingException e) {
				return null;
			}
		}
	}
	
	private String encode(byte[] data) {
		String base64 = null;
		try {
			// Base64 output is ASCII, so reading it as UTF-8 gives the same characters, and this
			// one-argument encodeBase64 adds no line breaks.
			base64 = new String(Base64.encodeBase64(data), "UTF8");
		} catch (UnsupportedEncodingException localUnsupportedEncodingException) {
		}
		return base64;
	}

	/**
	 * Phase and aggregation status are taken from the single argument expression.
	 */
	@Override
	public void setSecondPhase(boolean b) {
		arg1.setSecondPhase(b);
	}

	@Override
	public boolean isAggregation() {
		if (arg1.isAggregation())
			return true;
		else
			return false;
	}

	public void uninitialize() {
		arg1.uninitialize();
	}
}
