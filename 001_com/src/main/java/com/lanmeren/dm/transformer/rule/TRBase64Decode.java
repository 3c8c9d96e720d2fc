/*
 * Transform rule that decodes Base64 text from its first argument, returning raw bytes, or a
 * String when a charset is given as an optional second argument. init compiles the first argument
 * into an expression that runs per record, but evaluates the second only once, with no record, and
 * checks the charset name before any record is processed. transform then applies the stored
 * charset to every record.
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
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class TRBase64Decode implements ITransformRule {

	private static Log log = Log.logFor(TRBase64Decode.class);
	private String returntype = "Byte[]";
	private TRExpression arg1 = null;
	private int column = 0;
	/**
	 * Stays null when only one argument is given, which makes transform return byte[] instead of
	 * String.
	 */
	private String charset = null;

	public String getReturnType() {
		return returntype;
	}

	public void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		if ((args.length < 1) || (args.length > 2)) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "Base64Decode", column + 1);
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

		if (args.length == 2) {
			try {
				List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[1]).getRuletext());
				TRExpression arg2 = new TRExpression();
				arg2.initWithToken(column, localArgs, meta, lookupPool, mapVariable);
				// Evaluated once with a null record, so the charset is fixed for the whole run.
				Object obj = arg2.doExpress(null).getValue();
				charset = (String)obj;
				// Decoding one space byte throws UnsupportedEncodingException for an unknown name,
				// turning a bad charset into an init error.
				String value = new String(new byte[]{' '}, charset);
				log.debug("Check charset '" + charset + "' validity: byte 32 == " + value + ", done!");
			} catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
		}
	}

	public Object transform(IDMRecord record) throws DMTransformerException {
		if (ITransformRule.isRecordCulmnNull(column, record))
			return null;
		Object obj = arg1.doExpress(record).getValue();
		if (obj == null) {
			return null;
		}
		// Only String input is decoded; other types, such as byte[], give null.
		if (obj instanceof String) {
			if (charset == null) {
				return Base64.decodeBase64((String)obj);
			} else {
				try {
					return new String(Base64.decodeBase64((String)obj),charset);
				} catch (UnsupportedEncodingException e) {
					// This is not expected after init's check, which used the same charset name.
					return null;
				}
			}
		} else {
			return null;
		}
	}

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
