/*
 * Produces a pseudo-random Double in [0, 1) for each record from a SecureRandom. With no argument,
 * init seeds the generator once from the current clock. With one argument, transform evaluates
 * that expression per record and reseeds whenever it yields a Long that differs from the last seed
 * used. The generator and seed are instance state, so successive records continue one sequence
 * between reseeds.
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

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class TRRand implements ITransformRule {

	private String returntype = "Double";

	private Random random = new SecureRandom();

	/**
	 * Last seed applied. It starts at 0, so an argument that evaluates to 0 never triggers a
	 * reseed.
	 */
	private Long seed = 0L;

	private TRExpression arg1 = null;

	private int column = 0;

	@Override
	public String getReturnType() {

		return returntype;
	}

	public void init(int col, Object[] args, List<DMMetaColumn> meta,
			Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		// Takes zero or one argument. The no-argument path returns before arg1 is created, leaving
		// it null.
		if (args.length > 1) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "rand", column + 1);
			throw new DMTransformerException(msg);
		}

		if (args.length == 0) {
			Calendar cal1 = new GregorianCalendar(1971, 0, 1);
			Calendar cal2 = Calendar.getInstance();
			seed = cal2.getTimeInMillis() - cal1.getTimeInMillis() / 1000;
			random.setSeed(seed);
			return;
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

	@Override
	public Object transform(IDMRecord record) throws DMTransformerException {
		if (ITransformRule.isRecordCulmnNull(column, record))
			return null;

		if (arg1 != null) {
			Object seedValue = arg1.doExpress(record).getValue();
			// Values that are not Long, including Integer and null, leave the generator as it is.
			// A constant nonzero seed reseeds only on the first record, after which the values
			// keep advancing.
			if (seedValue instanceof Long && this.seed != ((Long) seedValue).longValue()) {
				this.seed = (Long) seedValue;
				this.random.setSeed(this.seed);
			}
		}

		// nextFloat is widened to Double, so results carry only float precision.
		return new Double(this.random.nextFloat());
	}

	@Override
	public void setSecondPhase(boolean b) {
		if (arg1 != null)
			arg1.setSecondPhase(b);
	}

	@Override
	public boolean isAggregation() {
		if (arg1 != null && arg1.isAggregation())
			return true;
		return false;
	}

	@Override
	public void uninitialize() {
		if (arg1 != null)
			arg1.uninitialize();
	}

}
