/*
 * Evaluates rule functions over one job and one job it depends on, and writes each result into the
 * shared rule text. Status checks read depjobstatus or depjoblaststatus. Date functions take
 * "yyyy-MM-dd" strings or yyyyMMdd ints, return yyyyMMdd ints, and fall back to 19000101 when a
 * number cannot be parsed. Every function calls replaceRule with its "jd.NAME" token. That call
 * finds the occurrence whose arguments hold no unevaluated date function, appends " : value "
 * after its closing parenthesis and strips its "jd." prefix. Inner calls must therefore run before
 * outer ones. getRuleStepLog then returns the annotated text.
 */
package com.lanmeren.trinity.dao.impl.dependency;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Job dependency data type related to one focus job, with all the potential dependency related rule methods defined.
 * 
 */
public class JobDependency {
	/**
	 * Gives dates as yyyyMMdd, the digit string every date function parses into its int result.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

	public JobDependency(String jobuid, String jobname, String depjobuid, String depjobname, String jobtxdate, String depjobtxdate, String depjobstatus, String depjoblaststatus, String rule) {
		super();
		this.jobuid = jobuid;
		this.jobname = jobname;
		this.depjobuid = depjobuid;
		this.depjobname = depjobname;
		this.jobtxdate = jobtxdate;
		this.depjobtxdate = depjobtxdate;
		this.depjobstatus = depjobstatus;
		this.depjoblaststatus = depjoblaststatus;
		this.rule = new StringBuffer(rule);
	}

	private boolean replaceFlag = true; // replace rule with true or false;

	private String jobuid;

	private String jobname;
	private String depjobuid;
	private String depjobname;
	private String jobtxdate;
	private String depjobtxdate;
	private String depjobstatus;
	private String depjoblaststatus;

	/**
	 * The rule expression; each evaluated call mutates it in place, so the calls must run in the
	 * order they appear in the expression.
	 */
	private StringBuffer rule;

	/**
	 * depending job completed OK (status "S")
	 */
	public boolean S() {
		// The comparison ignores case, so "s" also counts. The recorded value is "True" or
		// "False".
		if (depjobstatus.equalsIgnoreCase("S")) {
			replaceRule("jd.S", "True");
			return true;
		} else {
			replaceRule("jd.S", "False");
			return false;
		}
	}

	/**
	 * depending job last status is "S"
	 */
	public boolean LS() {
		if (depjoblaststatus.equalsIgnoreCase("S")) {
			replaceRule("jd.LS", "True");
			return true;
		} else {
			replaceRule("jd.LS", "False");
			return false;
		}
	}

	/**
	 * depending job completed failed (status "E")
	 */
	public boolean F() {
		if (depjobstatus.equalsIgnoreCase("E")) {
			replaceRule("jd.F", "True");
			return true;
		} else {
			replaceRule("jd.F", "False");
			return false;
		}
	}

	/**
	 * depending job completed (status "S", "E" or "T")
	 */
	public boolean D() {
		if (depjobstatus.equalsIgnoreCase("E") || depjobstatus.equalsIgnoreCase("S") || depjobstatus.equalsIgnoreCase("T")) {
			replaceRule("jd.D", "True");
			return true;
		} else {
			replaceRule("jd.D", "False");
			return false;
		}
	}

	/**
	 * depending job running (status "R")
	 */
	public boolean R() {
		if (depjobstatus.equalsIgnoreCase("R")) {
			replaceRule("jd.R", "True");
			return true;
		} else {
			replaceRule("jd.R", "False");
			return false;
		}
	}

	/**
	 * depending job is waiting (status "W")
	 */
	public boolean W() {
		if (depjobstatus.equalsIgnoreCase("W")) {
			replaceRule("jd.W", "True");
			return true;
		} else {
			replaceRule("jd.W", "False");
			return false;
		}
	}

	/**
	 * depending job completed okay or waiting (status "S" or "W")
	 */
	public boolean SW() {
		if (depjobstatus.equalsIgnoreCase("S") || depjobstatus.equalsIgnoreCase("W")) {
			replaceRule("jd.SW", "True");
			return true;
		} else {
			replaceRule("jd.SW", "False");
			return false;
		}
	}

	/**
	 * depending job completed(succeed, error, timeout) or waiting
	 */
	public boolean DW() {
		if (depjobstatus.equalsIgnoreCase("E") || depjobstatus.equalsIgnoreCase("S") || depjobstatus.equalsIgnoreCase("T") || depjobstatus.equalsIgnoreCase("W")) {
			replaceRule("jd.DW", "True");
			return true;
		} else {
			replaceRule("jd.DW", "False");
			return false;
		}
	}

	/**
	 * the transaction date in the beginning(First calendar day in the same 'x' month)
	 * 
	 * @param txdate
	 *            current/depending transaction date
	 * @param offset
	 *            return offset, +/-N, such as (-5, 0, +10)
	 * @return date
	 */
	public int MONBEGIN(String txdate, int offset) {

		Calendar cal = new GregorianCalendar();
		try {
			// Reads characters 0–3 as the year and 5–6 as the month, so any separator at position
			// 4 works and the day is ignored. Strings shorter than 7 raise
			// StringIndexOutOfBoundsException, which is not caught here.
			int year = Integer.parseInt(txdate.substring(0, 4));
			int month = Integer.parseInt(txdate.substring(5, 7));
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month - 1);
			// Pinning the day to 1 before shifting avoids day overflow; month 12 with offset +1
			// rolls into January of the next year.
			cal.set(Calendar.DAY_OF_MONTH, 1);

			cal.add(Calendar.MONTH, offset);
		} catch (NumberFormatException e) {
			replaceRule("jd.MONBEGIN", "19000101");
			return 19000101;
		}
		Integer returnDate = Integer.parseInt(sdf.format(cal.getTime()));
		replaceRule("jd.MONBEGIN", "" + returnDate);

		return returnDate;

	}

	/**
	 * the transaction date in the end(Last calendar day in the same 'x' month)
	 * 
	 * @param txdate
	 *            current/depending transaction date
	 * @param offset
	 *            return offset, +/-N
	 * @return date
	 */
	public int MONEND(String txdate, int offset) {
		Calendar cal = new GregorianCalendar();
		try {
			int year = Integer.parseInt(txdate.substring(0, 4));
			int month = Integer.parseInt(txdate.substring(5, 7));
			int day = Integer.parseInt(txdate.substring(8, 10));
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month - 1);
			cal.set(Calendar.DAY_OF_MONTH, day);

			// add clamps the day to the new month's length (day 31 plus one month into a 30-day
			// month gives day 30), and the next line then moves to that month's last day.
			cal.add(Calendar.MONTH, offset);
			cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		} catch (NumberFormatException e) {
			replaceRule("jd.MONEND", "19000101");
			return 19000101;
		}
		Integer returnDate = Integer.parseInt(sdf.format(cal.getTime()));
		replaceRule("jd.MONEND", "" + returnDate);
		return returnDate;
	}

	/**
	 * the transaction date in the certain day offset(+/-N)
	 * 
	 * @param txdate
	 *            current/depending transaction date
	 * @param offset
	 *            return offset, +/-N
	 * @return date
	 */
	public int DATEDIFF(String txdate, int offset) {
		Calendar cal = new GregorianCalendar();

		try {
			int year = Integer.parseInt(txdate.substring(0, 4));
			int month = Integer.parseInt(txdate.substring(5, 7));
			int day = Integer.parseInt(txdate.substring(8, 10));
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month - 1);
			cal.set(Calendar.DAY_OF_MONTH, day);

			// Adding days rolls over month and year boundaries, and negative offsets go back in
			// time.
			cal.add(Calendar.DAY_OF_MONTH, offset);
		} catch (NumberFormatException e) {
			replaceRule("jd.DATEDIFF", "19000101");
			return 19000101;
		}

		int num = Integer.parseInt(sdf.format(cal.getTime()));
		replaceRule("jd.DATEDIFF", "" + num);

		return num;
	}

	/**
	 * get the transaction date from depended job
	 * 
	 * @return date
	 */
	public int TX() {
		// Takes no argument: it reads depjobtxdate, and records the result as "depjobname.date". A
		// missing dependency uid or the literal text "null" yields 19000101.
		if (depjobuid == null || depjobuid.length() < 1) {
			replaceRule("jd.TX", depjobname + ".19000101");
			return 19000101;
		}

		if ("null".equals(depjobtxdate)) {
			replaceRule("jd.TX", depjobname + ".19000101");
			return 19000101;
		}
		
		Calendar cal = new GregorianCalendar();

		String txdate = depjobtxdate;
		try {
			int year = Integer.parseInt(txdate.substring(0, 4));
			int month = Integer.parseInt(txdate.substring(5, 7));
			int day = Integer.parseInt(txdate.substring(8, 10));
		    
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month - 1);
			cal.set(Calendar.DAY_OF_MONTH, day);
		} catch (NumberFormatException e) {
			replaceRule("jd.TX", depjobname + ".19000101");
			return 19000101;
		}

		int num = Integer.parseInt(sdf.format(cal.getTime()));
		replaceRule("jd.TX", depjobname + "." + num);

		return num;
	}

	/**
	 * first day in the week, offset: +/-N weeks.
	 * 
	 * @param txdate
	 * @param offset
	 */
	public int WEEKBEGIN(String txdate, int offset) {
		Calendar cal = new GregorianCalendar();
		try {
			int year = Integer.parseInt(txdate.substring(0, 4));
			int month = Integer.parseInt(txdate.substring(5, 7));
			int day = Integer.parseInt(txdate.substring(8, 10));

			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month - 1);
			cal.set(Calendar.DAY_OF_MONTH, day);
			// Sets the same date again through week-year, week number and weekday.
			cal.setWeekDate(cal.getWeekYear(), cal.get(Calendar.WEEK_OF_YEAR), cal.get(Calendar.DAY_OF_WEEK));

			cal.add(Calendar.WEEK_OF_YEAR, offset);
            
			// Moves within the shifted week to its first day, which GregorianCalendar takes from
			// the default locale, for example Sunday or Monday.
			cal.set(Calendar.DAY_OF_WEEK,cal.getFirstDayOfWeek());

		} catch (NumberFormatException e) {
			replaceRule("jd.WEEKBEGIN", "19000101");
			return 19000101;
		}
		Integer returnDate = Integer.parseInt(sdf.format(cal.getTime()));
		replaceRule("jd.WEEKBEGIN", "" + returnDate);

		return returnDate;
	}

	/**
	 * last day in the week, offset: +/-N weeks.
	 * 
	 * @param txdate
	 * @param offset
	 */
	public int WEEKEND(String txdate, int offset) {
		Calendar cal = new GregorianCalendar();
		try {
			int year = Integer.parseInt(txdate.substring(0, 4));
			int month = Integer.parseInt(txdate.substring(5, 7));
			int day = Integer.parseInt(txdate.substring(8, 10));

			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month - 1);
			cal.set(Calendar.DAY_OF_MONTH, day);
			cal.setWeekDate(cal.getWeekYear(), cal.get(Calendar.WEEK_OF_YEAR), cal.get(Calendar.DAY_OF_WEEK));

			cal.add(Calendar.WEEK_OF_YEAR, offset);
            
			// A week starting Sunday ends Saturday; any other start day gives Sunday as the end.
			cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek()==Calendar.SUNDAY?Calendar.SATURDAY:Calendar.SUNDAY);

		} catch (NumberFormatException e) {
			replaceRule("jd.WEEKEND", "19000101");
			return 19000101;
		}
		Integer returnDate = Integer.parseInt(sdf.format(cal.getTime()));
		replaceRule("jd.WEEKEND", "" + returnDate);

		return returnDate;
	}

	/**
	 * current transaction date(yyyy-mm-dd)
	 */
	public String THIS() {
		// Returns the stored text as is and only annotates the rule while replaceFlag is true; a
		// null or empty date gives "1900-01-01".
		if(jobtxdate == null || jobtxdate.equals("")) {
			if(replaceFlag)
				replaceRule("jd.THIS", jobname + "." + "1900-01-01");
			return "1900-01-01";
		}
		if(replaceFlag)
			replaceRule("jd.THIS", jobname + "." + jobtxdate);
		return jobtxdate;
	}

	public int MONBEGIN(int txdate, int offset) {
		// Splits the eight decimal digits into "yyyy-MM-dd" and delegates, so the string form
		// writes the annotation. A 19000101 fallback from an inner call is still valid input.
		String tx = "" + txdate;
		String year = tx.substring(0, 4);
		String month = tx.substring(4, 6);
		String day = tx.substring(6, 8);
		return MONBEGIN(year + "-" + month + "-" + day, offset);
	}

	public int DATEDIFF(int txdate, int offset) {
		String tx = "" + txdate;
		String year = tx.substring(0, 4);
		String month = tx.substring(4, 6);
		String day = tx.substring(6, 8);
		return DATEDIFF(year + "-" + month + "-" + day, offset);
	}

	public int MONEND(int txdate, int offset) {
		String tx = "" + txdate;
		String year = tx.substring(0, 4);
		String month = tx.substring(4, 6);
		String day = tx.substring(6, 8);
		return MONEND(year + "-" + month + "-" + day, offset);
	}

	public int WEEKBEGIN(int txdate, int offset) {
		String tx = "" + txdate;
		String year = tx.substring(0, 4);
		String month = tx.substring(4, 6);
		String day = tx.substring(6, 8);
		return WEEKBEGIN(year + "-" + month + "-" + day, offset);
	}

	public int WEEKEND(int txdate, int offset) {
		String tx = "" + txdate;
		String year = tx.substring(0, 4);
		String month = tx.substring(4, 6);
		String day = tx.substring(6, 8);
		return WEEKEND(year + "-" + month + "-" + day, offset);
	}

	/**
	 * current transaction date as yyyyMMdd number
	 */
	public int THISINNUM() {
		// The flag is cleared so THIS does not look for a "jd.THIS(" token; only "jd.THISINNUM" is
		// annotated. Positions 0–3, 5–6 and 8–9 of the returned date are joined into the number.
		replaceFlag = false;
		String txdate = THIS();
		String year = txdate.substring(0, 4);
		String month = txdate.substring(5, 7);
		String day = txdate.substring(8, 10);
		int num = Integer.parseInt(year + month + day);
		replaceFlag = true;
		replaceRule("jd.THISINNUM", jobname + "." + num);
		return num;

	}

	public String getRuleStepLog() {
		String retStr = rule.toString();
		// THISINNUM is shown as THIS. The prefix is then removed from calls that were never
		// evaluated and so still carry "jd.".
		retStr = retStr.replaceAll("THISINNUM", "THIS");
		retStr = retStr.replace("jd.", "");
		return retStr;
	}

	private String replaceRule(String method, String value) {

		// The search includes "(" so that "jd.THIS(" does not match "jd.THISINNUM(".
		int index1 = rule.indexOf(method + "(");
		int startIndex = rule.indexOf("(", index1);

		int endIndex = getEndIndex(rule.toString(), startIndex) + 1;
		String innerRule = rule.substring(startIndex, endIndex);

		// For jd.MONBEGIN(jd.MONBEGIN(x,0),1), the inner call runs first, but the first match is
		// the outer one, whose arguments still contain "jd.MONBEGIN". The loop therefore moves to
		// the next occurrence after startIndex and repeats until it reaches a call with no
		// unevaluated date function inside.
		while (hasInnerMethod(innerRule)) {
			index1 = rule.indexOf(method + "(", startIndex);
			startIndex = rule.indexOf("(", index1);
			endIndex = getEndIndex(rule.toString(), startIndex) + 1;
			innerRule = rule.substring(startIndex, endIndex);
		}
		// The value is inserted before the prefix is deleted, because the insertion lies after
		// index1 and leaves it valid. Deleting the three characters "jd." marks this call as done
		// for later searches.
		rule.insert(endIndex, " : " + value + " ");
		rule.delete(index1, index1 + 3);
		return rule.toString();
	}

	/**
	 * Returns the ")" that closes the "(" at start, or the first ")" if start is not "(", or start
	 * itself when nothing closes.
	 */
	private int getEndIndex(String data, int start) {
		char[] chs = data.toCharArray();
		int deep = 0;

		for (int i = start; i < chs.length; i++) {
			char c = chs[i];
			if (deep == 0 && c == ')')
				return i;
			if (c == '(') {
				deep++;
			} else if (c == ')') {
				if (deep > 0) {
					deep--;
					if (deep == 0) {
						return i;
					}
				}
			}
		}
		return start;

	}

	/**
	 * Only the six date functions count as inner calls. A status check or a plain jd.THIS inside
	 * the arguments does not make the loop skip ahead.
	 */
	private boolean hasInnerMethod(String innerRule) {
		if (innerRule.indexOf("jd.THISINNUM") != -1)
			return true;

		if (innerRule.indexOf("jd.WEEKEND") != -1)
			return true;

		if (innerRule.indexOf("jd.WEEKBEGIN") != -1)
			return true;

		if (innerRule.indexOf("jd.MONEND") != -1)
			return true;

		if (innerRule.indexOf("jd.DATEDIFF") != -1)
			return true;

		if (innerRule.indexOf("jd.MONBEGIN") != -1)
			return true;

		return false;
	}

}
