/*
 * Expands date placeholders written as ${NAME} into text built from a stored transaction date and
 * an optional previous transaction date. getSystemVariables takes the name out of the braces and
 * tests it against an ordered series of regular expressions. Most matches pick a helper that
 * clones txdate, shifts it by days, weeks, months or years, and passes the shifted Calendar and a
 * token string to getTX0Y or getTXMD, which replace tokens such as TX4Y, M, M1, dd, B and E with
 * formatted date parts. Names containing CYTX take a parallel path that rewrites them to the plain
 * tokens, resolves them the same way and turns the leading four-digit year into a three-digit
 * Minguo year.
 */
package com.lanmeren.trinity.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 系統變數產生器
 * 
 */
public class SystemVariableDrawer {
	/**
	 * Base date for every shift. Each resolver clones it before calling add, so resolving one
	 * variable never moves the date seen by the next. It is used without a null check, so a null
	 * txdate makes any txdate-based variable throw NullPointerException.
	 */
	private final Calendar txdate;
	/**
	 * Optional: only LASTTXDATE, LASTTXDATE1 and their CY forms read it, and when it is null those
	 * forms return the input unchanged.
	 */
	private final Calendar pretxdate;
	
	
	/**
	 * Resolves two sample variables; if the conversion yields 18 March 2011, ${TXMD} prints 0318
	 * and ${NEXTTX2Y} prints 12, the year having moved to 2012 and been formatted as yy.
	 */
	public static void main(String[] argv) {
		Calendar ca = SystemDataGenerator.changeYYYYMMDD2Calendar("2011-03-18");
		Calendar capretxdate = SystemDataGenerator.changeYYYYMMDD2Calendar("2011-03-06");
		SystemVariableDrawer svd = new SystemVariableDrawer(ca, capretxdate);
		System.out.println(svd.getSystemVariables("${TXMD}"));
		System.out.println(svd.getSystemVariables("${NEXTTX2Y}"));
	}
	
	/**
	 * 建構子
	 * 可傳入系統交易日
	 * @param txdate 系統交易日
	 * @param pretxdate 上一系統交易日
	 */
	public SystemVariableDrawer(Calendar txdate, Calendar pretxdate) {
		// Both Calendars are kept as given, not copied, so later changes the caller makes to them
		// show up in later results.
		this.txdate = txdate;
		this.pretxdate = pretxdate;
	}
	
	
	/**
	 * Resolves one placeholder. Tests run in a fixed order and the first match wins, so specific
	 * patterns must stay ahead of broader ones: TXM and TXM1 come before ^TXM\S?D$, and the B/E
	 * forms come before the plain month and year forms in the last branch.
	 */
	public String getSystemVariables (final String input) {
	    //處理民國年的系統變數
	    if(input.contains("CYTX"))
	    { return getCYSystemVariables(input);}
		// Takes the text between the first ${ and the first }; if } is missing the end index is -1
		// and substring throws StringIndexOutOfBoundsException.
		String inputVar = input.substring(input.indexOf("${") + 2, input.indexOf("}"));
		//上一TX日
		if (checkPattern("^LASTTXDATE$", inputVar)) {
			if (pretxdate != null) {
				return new SimpleDateFormat("yyyy-MM-dd").format(pretxdate.getTime());
			} else {
				// With no previous date, the whole original input, braces included, is returned.
				return input;
			}
		}
		//pretxdate1
		if (checkPattern("^LASTTXDATE1$", inputVar)) {
				if (pretxdate != null) {
					return new SimpleDateFormat("yyyyMMdd").format(pretxdate.getTime());
				} else {
					return input;
				}
		}
		//TXD
		if (checkPattern("^TXD$", inputVar)) {
			// Token dd yields the two-digit day, e.g. 18 for 2011-03-18.
			return getTX0Y((Calendar)txdate.clone(), "dd");
		}
		//TXDATE
		if (checkPattern("^TXDATE$", inputVar)) {
			// getTX0Y formats TXDATE as yyyy-MM-dd, e.g. 2011-03-18; TXDATE1 below gives 20110318.
			return getTX0Y((Calendar)txdate.clone(), "TXDATE");
		}
		//TXDATE1
		if (checkPattern("^TXDATE1$", inputVar)) {
			return getTX0Y((Calendar)txdate.clone(), "TXDATE1");
		}
		//TXM
		if (checkPattern("^TXM$", inputVar)) {
			return getTX0Y((Calendar)txdate.clone(), "M");
		}
		//TXM1
		if (checkPattern("^TXM1$", inputVar)) {
			// M1 gives the unpadded month, 3, where M gives 03.
			return getTX0Y((Calendar)txdate.clone(), "M1");
		}
		//上n日
		if (checkPattern("^LAST[0-9][0-9]TXD$", inputVar)) {
			// Two-digit offset: LAST05TXD on 2011-03-18 moves back five days and returns 13.
			return getLastTXD((Calendar)txdate.clone(), inputVar);
		}
		//下n日
		if (checkPattern("^NEXT[0-9][0-9]TXD$", inputVar)) {
			return getNextTXD((Calendar)txdate.clone(), inputVar);
		}
		//TXMD
		if (checkPattern("^TXM\\S?D$", inputVar)) {
			// The optional single character between M and D is kept as a separator, so TXM/D gives
			// 03/18.
			return getTXMD((Calendar)txdate.clone(), inputVar);
		}
		//上n日的月日
		if (checkPattern("^LAST[0-9][0-9]TXM\\S?D$", inputVar)) {
			// LAST03TXMD shifts back three days and yields 0315.
			return getTXMD((Calendar)txdate.clone(), inputVar, Calendar.DAY_OF_MONTH, false);
		}
		//下n日的月日
		if (checkPattern("^NEXT[0-9][0-9]TXM\\S?D$", inputVar)) {
			return getTXMD((Calendar)txdate.clone(), inputVar, Calendar.DAY_OF_MONTH, true);
		}
		//上n個月
		if (checkPattern("^LAST[0-9][0-9]TXM$", inputVar)) {
			// LAST01TXM on 2011-03-18 gives 02; the day plays no part because getTX0Y moves to the
			// first of the month.
			return getLastTXM((Calendar)txdate.clone(), inputVar);
		}
		//上n個月
		if (checkPattern("^LAST[0-9][0-9]TXM1$", inputVar)) {
			return getLastTXM1((Calendar)txdate.clone(), inputVar);
		}
		//下n個月
		if (checkPattern("^NEXT[0-9][0-9]TXM$", inputVar)) {
			return getNextTXM((Calendar)txdate.clone(), inputVar);
		}
		//下n個月
		if (checkPattern("^NEXT[0-9][0-9]TXM1$", inputVar)) {
			return getNextTXM1((Calendar)txdate.clone(), inputVar);
		}
		// 上n個日became txdate
		if (checkPattern("^LAST[0-9][0-9]TXDATE\\S*$", inputVar)) {
			// The suffix after the digits is the format, so LAST02TXDATE1 returns 20110316.
			return getLastTXDATE((Calendar)txdate.clone(), inputVar);
		}
		// 下n個日became txdate
		if (checkPattern("^NEXT[0-9][0-9]TXDATE\\S*$", inputVar)) {
			return getNextTXDATE((Calendar)txdate.clone(), inputVar);
		}
		//TXXY
		if (checkPattern("^TX[2,4]Y\\S*$", inputVar)) {
			// The whole name is the format, so TX4Y gives 2011 and TX4YM gives 201103.
			return getTX0Y((Calendar)txdate.clone(), inputVar);
		}
		//next/last 當月/年 begin/end
		if (checkPattern("^NEXT[0-9][0-9]\\S*[B,E]$", inputVar)) {
			//NEXT${TX2Y}M${TX2Y}${MM}B
			if (checkPattern("^NEXT[0-9][0-9]\\S*M\\S*[B,E]$", inputVar)) {
				// NEXT01TX4YMB on 2011-03-18 steps one month to April and returns 20110401.
				return getNextMonth((Calendar)txdate.clone(), inputVar);
			}
			//NEXT${TX2Y}W${TX2Y}${MM}${WW}E
			if (checkPattern("^NEXT[0-9][0-9]\\S*W\\S*[B,E]$", inputVar)) {
				return getNextWeek((Calendar)txdate.clone(), inputVar);
			}
		}else if (checkPattern("^LAST[0-9][0-9]\\S*[B,E]$", inputVar)) {
			//LAST${TX2Y}M${TX2Y}${MM}B
			if (checkPattern("^LAST[0-9][0-9]\\S*M\\S*[B,E]$", inputVar)) {
				return getLastMonth((Calendar)txdate.clone(), inputVar);
			}
			//LAST${TX2Y}W${TX2Y}${MM}${WW}E
			if (checkPattern("^LAST[0-9][0-9]\\S*W\\S*[B,E]$", inputVar)) {
				// LAST01TX4YWE steps back one week to Friday 2011-03-11, then forward to Saturday,
				// giving 20110312.
				return getLastWeek((Calendar)txdate.clone(), inputVar);
			}
		} else {
			//上/下/當月
			if (checkPattern("^LAST[0-9][0-9]\\S*[M]$", inputVar)) {
				return getLastMonth((Calendar)txdate.clone(), inputVar);
			}
			//上/下/當月 M1
			if (checkPattern("^LAST[0-9][0-9]\\S*[M1]$", inputVar)) {
				// [M1] is a character class, so this accepts a name ending in 1 that failed the
				// test above.
				return getLastMonth((Calendar)txdate.clone(), inputVar);
			}
			//上/下/當月
			if (checkPattern("^NEXT[0-9][0-9]\\S*[M]$", inputVar)) {
				return getNextMonth((Calendar)txdate.clone(), inputVar);
			}
			//上/下/當月 M1
			if (checkPattern("^NEXT[0-9][0-9]\\S*[M1]$", inputVar)) {
				return getNextMonth((Calendar)txdate.clone(), inputVar);
			}
			//上n年
			if (checkPattern("^LAST[0-9][0-9]TX[2,4]Y$", inputVar)) {
				// LAST02TX4Y subtracts two years, giving 2009.
				return getLastYearOffset((Calendar)txdate.clone(), inputVar);
			}
			//上年
			if (checkPattern("^LASTTX[2,4]Y$", inputVar)) {
				// Without digits the shift is exactly one year: LASTTX2Y gives 10.
				return getLastYear((Calendar)txdate.clone(), inputVar);
			}
			//下n年
			if (checkPattern("^NEXT[0-9][0-9]TX[2,4]Y$", inputVar)) {
				return getNextYearOffset((Calendar)txdate.clone(), inputVar);
			}
			//下年
			if (checkPattern("^NEXTTX[2,4]Y$", inputVar)) {
				return getNextYear((Calendar)txdate.clone(), inputVar);
			}
		}
		// Unrecognised names, and branches whose inner tests all fail, return the original input
		// unchanged.
		return input;
	}
		
	//檢查是否符合Pattern
	private boolean checkPattern(String regex, String inputVar) {
		// The regex is compiled on every call; matches() requires the whole name to fit, not just
		// a part of it.
		Pattern reg = Pattern.compile(regex);
		Matcher fit = reg.matcher(inputVar);
		return fit.matches();
	}

	// 下n個日
	private String getNextTXD(Calendar cal, String input) {
		return getTXDM(cal, input, "dd", Calendar.DAY_OF_MONTH, true);
	}
	// 上n個日
	private String getLastTXD(Calendar cal, String input) {
		return getTXDM(cal, input, "dd", Calendar.DAY_OF_MONTH, false);
	}
	// 下n個月
	private String getNextTXM(Calendar cal, String input) {
		return getTXDM(cal, input, "M", Calendar.MONTH, true);
	}
	// 下n個月
	private String getNextTXM1(Calendar cal, String input) {
		return getTXDM(cal, input, "M1", Calendar.MONTH, true);
	}
	// 上n個月
	private String getLastTXM(Calendar cal, String input) {
		return getTXDM(cal, input, "M", Calendar.MONTH, false);
	}
	// 上n個月
	private String getLastTXM1(Calendar cal, String input) {
		return getTXDM(cal, input, "M1", Calendar.MONTH, false);
	}
	// 下n個日became txdate
	private String getNextTXDATE(Calendar cal, String input) {
		// An empty token tells getTXDM to use the name's suffix after the offset digits as the
		// format.
		return getTXDM(cal, input, "", Calendar.DAY_OF_MONTH, true);
	}
	// 上n個日became txdate
	private String getLastTXDATE(Calendar cal, String input) {
		return getTXDM(cal, input, "", Calendar.DAY_OF_MONTH, false);
	}
	
	// 下n年
	private String getNextYearOffset (Calendar cal, String input)
	{
		int number;
		try {
			// Reads the two digits right after NEXT at index 0, which the caller's ^NEXT[0-9][0-9]
			// pattern ensures.
			number = Integer.valueOf(input.substring(4, 6));
			cal.add(Calendar.YEAR, number);
		}catch (NumberFormatException ne) {
			return input;
		}
		// Everything after the digits, e.g. TX4Y, is the format.
		return getTX0Y(cal, input.substring(6, input.length()));
	}
	private String getNextYear (Calendar cal, String input)
	{
		cal.add(Calendar.YEAR, 1);
		// The format is whatever follows NEXT, e.g. TX2Y.
		return getTX0Y(cal, input.substring(input.indexOf("NEXT") + 4, input.length()));
	}
	// 上n年
	private String getLastYearOffset (Calendar cal, String input)
	{
		int number;
		try {
			number = Integer.valueOf(input.substring(4, 6));
			// Negates the offset so add moves backwards.
			number = 0 - number;
			cal.add(Calendar.YEAR, number);
		}catch (NumberFormatException ne) {
			return input;
		}
		return getTX0Y(cal, input.substring(6, input.length()));
	}
	private String getLastYear (Calendar cal, String input)
	{
		cal.add(Calendar.YEAR, -1);
		return getTX0Y(cal, input.substring(input.indexOf("LAST") + 4, input.length()));
	}
	
	// 下n個周
	private String getNextWeek(Calendar cal, String input) {
		// rotate steps one week per unit of the offset, forward for NEXT and back for LAST.
		return rotate(cal, input, 1, false);
	}
	// 上n個周
	private String getLastWeek(Calendar cal, String input) {
		return rotate(cal, input, -1, false);
	}
	// 下n個月
	private String getNextMonth(Calendar cal, String input) {
		return rotate(cal, input, 1, true);
	}
	// 上n個月
	private String getLastMonth(Calendar cal, String input) {
		return rotate(cal, input, -1, true);
	}
	
	//取得上下n個月或日
	private String getTXDM(final Calendar cal, String input, String TX0Y, final int calendarNo, final boolean isPositive) {
		// Reads the two-digit offset after NEXT, or after LAST when NEXT is absent; 00 leaves the
		// date unchanged.
		int index1 = input.indexOf("NEXT") >= 0 ? input.indexOf("NEXT") : input.indexOf("LAST");
		int number = Integer.valueOf(input.substring(index1+4,index1+6));
		// An empty token means the name's own suffix is the format, e.g. TXDATE1 in LAST02TXDATE1.
		if (TX0Y.length()<1)
			TX0Y = input.substring(index1+6,input.length());
		// For LAST the offset is negated, since number - number*2 is -number: 05 becomes -5.
		if (isPositive)
			cal.add(calendarNo, number);
		else
			cal.add(calendarNo, number - (number*2));
		return getTX0Y(cal, TX0Y);
	}
	
	//取得rotate n個月或週
	private String rotate(final Calendar cal, String input, final int rotate, final boolean isMonth) {
		Calendar reCal;
		int index1 = input.indexOf("NEXT") >= 0 ? input.indexOf("NEXT") : input.indexOf("LAST");
		int number = Integer.valueOf(input.substring(index1+4,index1+6));
		String TX0Y = input.substring(index1+6,input.length());
		// Works on a copy, so the Calendar passed in keeps its value.
		reCal = (Calendar)cal.clone();
		// Adds one unit per step, number times, forward or back according to rotate.
		for (int counter=0 ; counter < number; counter++) {
			if (isMonth)
				reCal.add(Calendar.MONTH, rotate);
			else
				reCal.add(Calendar.WEEK_OF_YEAR, rotate);
		}
		
		return getTX0Y(reCal, TX0Y);
	}
	
	//取得變數
	private String getTX0Y(final Calendar tx, String input) {
		Calendar cal;	
		String str = input;
		cal = tx;
		// Any M in the format switches to the first of tx's month, so B becomes 01 and E becomes
		// the month's length, e.g. 31 for March 2011 and 28 for February 2011.
		if (input.indexOf("M") >= 0) {
			// A fresh Calendar keeps the current time of day, but only year, month and day are
			// copied and only date fields are formatted later.
			cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, tx.get(Calendar.YEAR));
			cal.set(Calendar.MONTH, tx.get(Calendar.MONTH));
			cal.set(Calendar.DAY_OF_MONTH, 1);
			
			//MMB -> MM01
			//MME -> MM(max)
			str = str.replaceAll("B", "01");
			str = str.replaceAll("E",""+ cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		}
		
		// Runs only if B or E survived the month branch, that is when the format has W but no M. B
		// walks back day by day to Sunday and E forward to Saturday, and the day found also
		// becomes cal for the year and month tokens.
		if (input.indexOf("W") >= 0 && (str.indexOf("B") >= 0 || str.indexOf("E") >= 0)) {
			int weekday = (str.indexOf("B") >= 0)?Calendar.SUNDAY:Calendar.SATURDAY;
			int addno = (str.indexOf("B") >= 0)?-1:1;
			String cha = (str.indexOf("B") >= 0)?"B":"E";
			Calendar temp = (Calendar) cal.clone();
			// Ends within seven steps because DAY_OF_WEEK cycles.
			while (true) {
				//week day check
				if ( temp.get(Calendar.DAY_OF_WEEK) == weekday) {//week starts on sunday
					str = str.replaceAll (cha, new SimpleDateFormat("dd").format(temp.getTime()));
					cal = temp;
					break;
				}
				temp.add(Calendar.DAY_OF_MONTH, addno);
			}
		}
		str = str.replaceAll("TX2Y", new SimpleDateFormat("yy").format(cal.getTime()));
		str = str.replaceAll("TX4Y", new SimpleDateFormat("yyyy").format(cal.getTime()));
		// M1 must be replaced before the single-letter class, or its M would become 03 and leave
		// 031.
		str = str.replaceAll("M1", new SimpleDateFormat("M").format(cal.getTime()));
		// Both M and W become the two-digit month of cal.
		str = str.replaceAll("[M,W]", new SimpleDateFormat("MM").format(cal.getTime()));
		// TXDATE1 must go before TXDATE, its prefix; swapped, TXDATE1 would become 2011-03-181.
		str = str.replaceAll("TXDATE1", new SimpleDateFormat("yyyyMMdd").format(cal.getTime()));
		str = str.replaceAll("TXDATE", new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()));
		str = str.replaceAll("dd", new SimpleDateFormat("dd").format(cal.getTime()));
		return str;
	}
		
	//上下n日
	private String getTXMD(final Calendar cal, String input, final int calendarNo, final boolean isPositive) {
		// Shifts the date by the two-digit offset, then formats the rest of the name.
		int index1 = input.indexOf("NEXT") >= 0 ? input.indexOf("NEXT") : input.indexOf("LAST");
	
		int number = Integer.valueOf(input.substring(index1+4,index1+6));
	
		// Keeps only the text after the offset, e.g. TXMD.
		input = input.substring(index1+6,input.length());
		if (isPositive)
			cal.add(calendarNo, number);
		else
			cal.add(calendarNo, number - (number*2));
		
		return getTXMD(cal, input);
	}
	
	//取得 M, D
	private String getTXMD(final Calendar tx, String input) {
		String str = input;
		// Drops TX so only M, D and any separator remain; M is replaced first, and the digits it
		// inserts hold no D.
		str = str.replaceAll("TX", "");
		str = str.replaceAll("M", new SimpleDateFormat("MM").format(tx.getTime()));
		str = str.replaceAll("D", new SimpleDateFormat("dd").format(tx.getTime()));
		return str;
	}
	
    /**
     * Treats the first four characters as a Gregorian year and replaces them with the three-digit
     * Minguo year, year minus 1911: 2011-03-18 becomes 100-03-18 and 20110318 becomes 1000318.
     */
    private String parseChineseYear(String input) {
        if (input == null || input.length() < 4) {
            return input; // 輸入值不夠長，直接返回
        }
        
        try {
            // 只從前面取得前4碼來解析年份
            String year = input.substring(0, 4);
            int chineseYear = Integer.parseInt(year) - 1911;
            // 檢查民國年是否在有效範圍內 (000~999)
            if (chineseYear < 0 || chineseYear > 999) {
                // Years before 1911 or after 2910 map to 000.
                chineseYear = 0; // 超出範圍則使用預設值
            }
            String chineseYearStr = String.format("%03d", chineseYear);
            
            // 將民國年替換掉前4碼
            return chineseYearStr + input.substring(4);
        } catch (Exception e) {
            // Input whose first four characters are not a number, e.g. a name left unresolved,
            // comes back as it is.
            return input; // 解析失敗直接返回原字串
        }
    }

    /**
     * Same dispatch as getSystemVariables for names containing CYTX. Each case rewrites CYTX to
     * TX, or CYTXY to TX4Y, reuses the Gregorian helper, and applies parseChineseYear only where
     * the result starts with a year.
     */
    private String getCYSystemVariables (final String input) {

        String inputVar = input.substring(input.indexOf("${") + 2, input.indexOf("}"));

        //上一TX日
        if (checkPattern("^LASTCYTXDATE$", inputVar))
        {
            // When pretxdate is null the else-if chain ends and the final return gives back the
            // input.
            if (pretxdate != null) {
                return parseChineseYear(new SimpleDateFormat("yyyy-MM-dd")
                        .format(pretxdate.getTime()));
            }
        }
        //pretxdate1
        else if (checkPattern("^LASTCYTXDATE1$", inputVar))
        {
            if (pretxdate != null) {
                return parseChineseYear(new SimpleDateFormat("yyyyMMdd")
                        .format(pretxdate.getTime()));
            }
        }
        //TXD
        else if (checkPattern("^CYTXD$", inputVar))
        {
            // Day and month results hold no year, so they skip parseChineseYear.
            return getTX0Y((Calendar)txdate.clone(), "dd");
        }
        //TXDATE
        else if (checkPattern("^CYTXDATE$", inputVar))
        {
            return parseChineseYear(getTX0Y((Calendar)txdate.clone(), "TXDATE"));
        }
        //TXDATE1
        else if (checkPattern("^CYTXDATE1$", inputVar))
        {
            return parseChineseYear(getTX0Y((Calendar)txdate.clone(), "TXDATE1"));
        }
        //TXM
        else if (checkPattern("^CYTXM$", inputVar))
        {
            return getTX0Y((Calendar)txdate.clone(), "M");
        }
        //TXM1
        else if (checkPattern("^CYTXM1$", inputVar))
        {
            return getTX0Y((Calendar)txdate.clone(), "M1");
        }
        //上n日
        else if (checkPattern("^LAST[0-9][0-9]CYTXD$", inputVar))
        {
            return getLastTXD((Calendar)txdate.clone(), inputVar.replace("CYTX", "TX"));
        }
        //下n日
        else if (checkPattern("^NEXT[0-9][0-9]CYTXD$", inputVar))
        {
            return getNextTXD((Calendar)txdate.clone(), inputVar.replace("CYTX", "TX"));
        }
        //TXMD
        else if (checkPattern("^CYTXM\\S?D$", inputVar))
        {
            return getTXMD((Calendar)txdate.clone(), inputVar.replace("CYTX", "TX"));
        }
        //上n日的月日
        else if (checkPattern("^LAST[0-9][0-9]CYTXM\\S?D$", inputVar))
        {
            return getTXMD((Calendar)txdate.clone(), inputVar.replace("CYTX", "TX"), Calendar.DAY_OF_MONTH, false);
        }
        //下n日的月日
        else if (checkPattern("^NEXT[0-9][0-9]CYTXM\\S?D$", inputVar))
        {
            return getTXMD((Calendar)txdate.clone(), inputVar.replace("CYTX", "TX"), Calendar.DAY_OF_MONTH, true);
        }
        //上n個月
        else if (checkPattern("^LAST[0-9][0-9]CYTXM$", inputVar))
        {
            return getLastTXM((Calendar)txdate.clone(), inputVar.replace("CYTX", "TX"));
        }
        //上n個月
        else if (checkPattern("^LAST[0-9][0-9]CYTXM1$", inputVar))
        {
            return getLastTXM1((Calendar)txdate.clone(), inputVar.replace("CYTX", "TX"));
        }
        //下n個月
        else if (checkPattern("^NEXT[0-9][0-9]CYTXM$", inputVar))
        {
            return getNextTXM((Calendar)txdate.clone(), inputVar.replace("CYTX", "TX"));
        }
        //下n個月
        else if (checkPattern("^NEXT[0-9][0-9]CYTXM1$", inputVar))
        {
            return getNextTXM1((Calendar)txdate.clone(), inputVar.replace("CYTX", "TX"));
        }
        // 上n個日became txdate
        else if (checkPattern("^LAST[0-9][0-9]CYTXDATE\\S*$", inputVar))
        {
            return parseChineseYear(getLastTXDATE((Calendar)txdate.clone(), inputVar.replace("CYTX", "TX")));
        }
        // 下n個日became txdate
        else if (checkPattern("^NEXT[0-9][0-9]CYTXDATE\\S*$", inputVar))
        {
            return parseChineseYear(getNextTXDATE((Calendar)txdate.clone(), inputVar.replace("CYTX", "TX")));
        }
        //TXXY
        else if (checkPattern("^CYTXY\\S*$", inputVar))
        {
            // CYTXY becomes TX4Y so parseChineseYear gets four digits: CYTXY gives 2011, then 100.
            return parseChineseYear(getTX0Y((Calendar)txdate.clone(), inputVar.replace("CYTXY", "TX4Y")));
        }
        //next/last 當月/年 begin/end
        else if (checkPattern("^NEXT[0-9][0-9]\\S*[B,E]$", inputVar))
        {
            //NEXT${TX2Y}M${TX2Y}${MM}B
            String replacedInputVar = inputVar.replace("CYTXY", "TX4Y");
            if (checkPattern("^NEXT[0-9][0-9]\\S*M\\S*[B,E]$", replacedInputVar))
            {
                return parseChineseYear(getNextMonth((Calendar)txdate.clone(), replacedInputVar));
            }
            //NEXT${TX2Y}W${TX2Y}${MM}${WW}E
            else if (checkPattern("^NEXT[0-9][0-9]\\S*W\\S*[B,E]$", replacedInputVar))
            {
                return parseChineseYear(getNextWeek((Calendar)txdate.clone(), replacedInputVar));
            }
        }
        else if (checkPattern("^LAST[0-9][0-9]\\S*[B,E]$", inputVar))
        {
            //LAST${TX2Y}M${TX2Y}${MM}B
            String replacedInputVar = inputVar.replace("CYTXY", "TX4Y");
            if (checkPattern("^LAST[0-9][0-9]\\S*M\\S*[B,E]$", replacedInputVar))
            {
                return parseChineseYear(getLastMonth((Calendar)txdate.clone(), replacedInputVar));
            }
            //LAST${TX2Y}W${TX2Y}${MM}${WW}E
            else if (checkPattern("^LAST[0-9][0-9]\\S*W\\S*[B,E]$", replacedInputVar))
            {
                return parseChineseYear(getLastWeek((Calendar)txdate.clone(), replacedInputVar));
            }
        } else {
            //上/下/當月
            if (checkPattern("^LAST[0-9][0-9]\\S*[M]$", inputVar))
            {
                return parseChineseYear(getLastMonth((Calendar)txdate.clone(), inputVar.replace("CYTXY", "TX4Y")));
            }
            //上/下/當月 M1
            else if (checkPattern("^LAST[0-9][0-9]\\S*[M1]$", inputVar))
            {
                return parseChineseYear(getLastMonth((Calendar)txdate.clone(), inputVar.replace("CYTXY", "TX4Y")));
            }
            //上/下/當月
            else if (checkPattern("^NEXT[0-9][0-9]\\S*[M]$", inputVar))
            {
                return parseChineseYear(getNextMonth((Calendar)txdate.clone(), inputVar.replace("CYTXY", "TX4Y")));
            }
            //上/下/當月 M1
            else if (checkPattern("^NEXT[0-9][0-9]\\S*[M1]$", inputVar))
            {
                return parseChineseYear(getNextMonth((Calendar)txdate.clone(), inputVar.replace("CYTXY", "TX4Y")));
            }
            //上n年
            else if (checkPattern("^LAST[0-9][0-9]CYTXY$", inputVar))
            {
                return parseChineseYear(getLastYearOffset((Calendar)txdate.clone(), inputVar.replace("CYTXY", "TX4Y")));
            }
            //上年
            else if (checkPattern("^LASTCYTXY$", inputVar))
            {
                // Passes a fixed LASTTX4Y, so LASTCYTXY on 2011-03-18 gives 2010 and then 099.
                return parseChineseYear(getLastYear((Calendar)txdate.clone(), "LASTTX4Y"));
            }
            //下n年
            else if (checkPattern("^NEXT[0-9][0-9]CYTXY$", inputVar))
            {
                return parseChineseYear(getNextYearOffset((Calendar)txdate.clone(), inputVar.replace("CYTXY", "TX4Y")));
            }
            //下年
            else if (checkPattern("^NEXTCYTXY$", inputVar))
            {
                // 需要用YYYY
                return parseChineseYear(getNextYear((Calendar)txdate.clone(), inputVar.replace("CYTXY", "TX4Y")));
            }
        }
    
        // Any unmatched name returns the original input.
        return input;
    }
	
}
