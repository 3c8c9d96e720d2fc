/*
 * Implements the isdateformat transform rule, which returns a Boolean telling whether a value is a
 * real calendar date in one of twelve fixed layouts. init picks the layout from the optional
 * second argument, defaulting to yyyy-MM-dd, and maps it to a mode number and a full-date
 * SimpleDateFormat. transform checks the value's length for that mode and pads month-only layouts
 * with day 01. validateDate then confirms the date by parsing it and formatting it back. The
 * format argument is evaluated only once, at init.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TRIsdateformat implements ITransformRule {
	private String returntype = "Boolean";
	private TRExpression arg1 = null, arg2 = null;
	private String format = null;
	/**
	 * The mode, 0 to 11, selects the length check and padding used in transform. It has to stay in
	 * step with the pattern stored in dateFormat.
	 */
	private int mode = 0;
	private SimpleDateFormat dateFormat = null;
	private int column = 0;

	public String getReturnType() {
		return returntype;
	}

	public void init(int col, Object[] args, List<DMMetaColumn> inmeta,
			Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		// args[0]: string;args[1]: string format, optional
		// (defaults to yyyy-MM-dd)

		if (!((args.length >= 1) && (args.length <= 2))) {
			String argsexcp = Messages.getString(
					"Error.Transform.RuleInitialArgument", new Object[]{
							"isdateformat", Integer.valueOf(column + 1)});
			throw new DMTransformerException(argsexcp);
		} else {
			arg1 = new TRExpression();
			try {
				List<Token> localArgs;
				localArgs = DMRule.parseRuleToTokens((((Token) args[0]))
						.getRuletext());
				arg1.initWithToken(column, localArgs, inmeta, lookupPool,
						mapVariable);
			} catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
			if (args.length == 2) {
				arg2 = new TRExpression();
				try {
					List<Token> localArgs;
					localArgs = DMRule.parseRuleToTokens((((Token) args[1]))
							.getRuletext());
					arg2.initWithToken(column, localArgs, inmeta, lookupPool,
							mapVariable);
					// The format is evaluated here once, with a null record rather than per row,
					// so only a value that needs no record can serve as the format. Errors at this
					// point are rethrown without a stack trace.
					Object obj = arg2.doExpress(null).getValue();
					format = obj.toString();

				} catch (Exception e) {
					throw new DMTransformerException(e.getMessage());
				}
				// Each month-only layout gets the full-date pattern of its day-level counterpart,
				// because transform appends a day before parsing.
				if (format.equals("yyyyMM")) {
					mode = 0;
					dateFormat = new SimpleDateFormat("yyyyMMdd");
				} else if (format.equals("yyyyMMdd")) {
					mode = 1;
					dateFormat = new SimpleDateFormat("yyyyMMdd");
				} else if (format.equals("yyyy-MM")) {
					mode = 2;
					dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				} else if (format.equals("yyyy-MM-dd")) {
					mode = 3;
					dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				} else if (format.equals("yyyy/MM")) {
					mode = 4;
					dateFormat = new SimpleDateFormat("yyyy/MM/dd");
				} else if (format.equals("yyyy/MM/dd")) {
					mode = 5;
					dateFormat = new SimpleDateFormat("yyyy/MM/dd");
				} else if (format.equals("ddMMyyyy")) {
					mode = 6;
					dateFormat = new SimpleDateFormat("ddMMyyyy");
				} else if (format.equals("dd-MM-yyyy")) {
					mode = 7;
					dateFormat = new SimpleDateFormat("dd-MM-yyyy");
				} else if (format.equals("dd/MM/yyyy")) {
					mode = 8;
					dateFormat = new SimpleDateFormat("dd/MM/yyyy");
				} else if (format.equals("ddMMMyyyy")) {
					mode = 9;
					dateFormat = new SimpleDateFormat("ddMMMyyyy");
				} else if (format.equals("dd/MMM/yyyy")) {
					mode = 10;
					dateFormat = new SimpleDateFormat("dd/MMM/yyyy");
				} else if (format.equals("dd-MMM-yyyy")) {
					mode = 11;
					dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
				} else {
					String wrongfmt = Messages.getString(
							"Error.Transform.RuleInitialDateFormat", new Object[]{
									"isdateformat", Integer.valueOf(column + 1),
									format});
					throw new DMTransformerException(wrongfmt);
				}
			}

			else {
				mode = 3;
				format = "yyyy-MM-dd";
				dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			}
		}
	}

	public Object transform(IDMRecord record) throws DMTransformerException {
		if (ITransformRule.isRecordCulmnNull(column, record)) {
			return null;
		}
		Object obj = arg1.doExpress(record).getValue();
		if (obj == null) {
			return new Boolean(false);
		}
		String d = obj.toString();
		// The exact length test rejects values that the lenient parser would accept with extra or
		// missing digits. For example, mode 9 expects 9 characters: two day digits, three month
		// letters and four year digits.
		switch (mode) {
			case 0 :
				if (d.length() != 6)
					return new Boolean(false);
				// Padding to day 01 lets the yyyyMMdd parser validate a yyyyMM value, so "202102"
				// becomes "20210201".
				d += "01";
				break;
			case 1 :
				if (d.length() != 8)
					return new Boolean(false);
				break;
			case 2 :
				if (d.length() != 7)
					return new Boolean(false);
				d += "-01";
				break;
			case 3 :
				if (d.length() != 10)
					return new Boolean(false);
				break;
			case 4 :
				if (d.length() != 7)
					return new Boolean(false);
				d += "/01";
				break;
			case 5 :
				if (d.length() != 10)
					return new Boolean(false);
				break;
			case 6 :
				if (d.length() != 8)
					return new Boolean(false);
				break;
			case 7 :
				if (d.length() != 10)
					return new Boolean(false);
				break;
			case 8 :
				if (d.length() != 10)
					return new Boolean(false);
				break;
			case 9 :
				if (d.length() != 9)
					return new Boolean(false);
				break;
			case 10 :
				if (d.length() != 11)
					return new Boolean(false);
				break;
			case 11 :
				if (d.length() != 11)
					return new Boolean(false);
				break;

		}
		if (validateDate(d))
			return new Boolean(true);
		else
			return new Boolean(false);
	}

	private boolean validateDate(String d) {
		boolean b = false;
		try {
			// SimpleDateFormat is lenient by default, so "2021-02-30" parses as 2 March, and
			// formatting it back gives "2021-03-02". That differs from the input and yields false,
			// so the round trip rejects impossible days and months as well as unparseable text.
			Date date = dateFormat.parse(d);
			String checked = dateFormat.format(date);
			if (checked.equals(d))
				b = true;
		}
		catch (ParseException e) {
			b = false;
		}
		return b;
	}

	/**
	 * Only arg1 is forwarded, because arg2 is evaluated only inside init.
	 */
	public void setSecondPhase(boolean b) {
		arg1.setSecondPhase(b);
	}

	public boolean isAggregation() {

		if (arg1.isAggregation()) {
			return true;
		}
		return false;
	}

	public void uninitialize() {
		arg1.uninitialize();
	}

}
