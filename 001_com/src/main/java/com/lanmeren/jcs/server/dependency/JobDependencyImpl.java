/*
 * Evaluates the functions a job dependency rule calls on jd, using status, date and number values
 * fixed at construction, and writes each result into a copy of the rule text. Status checks return
 * booleans. Date functions parse yyyy-MM-dd text through a Calendar and return yyyyMMdd integers,
 * falling back to 19000101, and the integer overloads reformat yyyyMMdd and delegate. Nearly every
 * call ends in replaceRule, which finds that call's text in ruleSteps and appends " : result "
 * after its closing parenthesis. The shared record flag lets the INNUM methods reuse THIS, THISTD
 * and THISTT without writing twice.
 */
package com.lanmeren.jcs.server.dependency;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 *Job dependency implementation class
 */
public class JobDependencyImpl implements JobDependencyInterface{
	//time format
	private SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
	//Dependency job name
	private String jobName = null;
	//Dependency table name
	private String tableName= null;
	//Dependency table field value
	private String fldValue = null;
	//operation target table name
	private String targetTbName = null;
	//rule expression, into which the result of each step is written
	private StringBuffer ruleSteps = null;
	//THIS value (date), used for date calculation
	private String ddValue = null;
	//status of the dependency job, used by S, F, D, R, W, SW and DW
	private String dsValue = null;
	//last status of the dependency job, used by LS and LW
	private String ldsValue = null;
	//LTX value (date)
	private String ltxValue = null;
	//LTD value (date)
	private String ldsSValue = null;
	//THISTD value (date)
	private String thdValue = null;
	//TD value (date)
	private String tdsValue = null;
	//whether THIS, THISTD and THISTT write their result into the rule steps
	private boolean record = true;
	//TX value (date)
	private String ddsValue = null;
	//THISTT value (number)
	private String thtValue = null;
	//TT value (number)
	private String ttValue = null;
	
	/**
	 * Each value is stored as given; exp must be the same rule text that is evaluated, because
	 * replaceRule searches it for each call's "jd.NAME(" text.
	 */
	public JobDependencyImpl(String jobName, String tableName, String fldValue, 
			String targetTbName, String ddValue, String ddsValue, String dsValue,
			String ldsValue, String thdValue, String tdsValue, String ltxValue,
			String ldsSValue, String thtValue, String ttValue, String exp){
		super();
		this.jobName = jobName;
		this.tableName = tableName;
		this.fldValue = fldValue;
		this.targetTbName = targetTbName;
		this.ddValue = ddValue;
		this.ddsValue = ddsValue;
		this.dsValue = dsValue;
		this.ldsValue = ldsValue;
		this.thdValue = thdValue;
		this.tdsValue = tdsValue;
		this.ltxValue = ltxValue;
		this.ldsSValue = ldsSValue;
		this.thtValue = thtValue;
		this.ttValue = ttValue;
		// replaceRule edits this buffer in place after every call, and getRuleStepLog reads it at
		// the end.
		ruleSteps = new StringBuffer(exp);
	}

	@Override
	public boolean S() {
		// The compare ignores case, so "s" also counts, and a null dsValue gives false. Example:
		// with dsValue "S", the rule "jd.S()" becomes "S() : True ".
		if("S".equalsIgnoreCase(dsValue)){
			replaceRule("jd.S", "True");
			return true;
		}
		replaceRule("jd.S", "False");
		return false;
	}

	@Override
	public boolean LS() {
		if("S".equalsIgnoreCase(ldsValue)){
			replaceRule("jd.LS", "True");
			return true;
		}
		replaceRule("jd.LS", "False");
		return false;
	}

	@Override
	public boolean F() {
		// F is true for status E, not for a status F.
		if("E".equalsIgnoreCase(dsValue)){
			replaceRule("jd.F", "True");
			return true;
		}
		replaceRule("jd.F", "False");
		return false;
	}

	@Override
	public boolean D() {//true when the status of the dependency job is E, S or T
		if("E".equalsIgnoreCase(dsValue)||"S".equalsIgnoreCase(dsValue)||"T".equalsIgnoreCase(dsValue)){
			replaceRule("jd.D", "True");
			return true;
		}
		replaceRule("jd.D", "False");
		return false;
	}

	@Override
	public boolean R() {
		if("R".equalsIgnoreCase(dsValue)){
			replaceRule("jd.R", "True");
			return true;
		}
		replaceRule("jd.R", "False");
		return false;
	}

	@Override
	public boolean W() {
		if("W".equalsIgnoreCase(dsValue)){
			replaceRule("jd.W", "True");
			return true;
		}
		replaceRule("jd.W", "False");
		return false;
	}
	
	@Override
	public boolean SW() {
		if("S".equalsIgnoreCase(dsValue)||"W".equalsIgnoreCase(dsValue)){
			replaceRule("jd.SW", "True");
			return true;
		}
		replaceRule("jd.SW", "False");
		return false;
	}
	@Override
	public boolean DW() {//true when the status of the dependency job is E, S, T or W
		if("E".equalsIgnoreCase(dsValue)||"S".equalsIgnoreCase(dsValue)||"T".equalsIgnoreCase(dsValue)||"W".equalsIgnoreCase(dsValue)){
			replaceRule("jd.DW", "True");
			return true;
		}
		replaceRule("jd.DW", "False");
		return false;
	}
	
	/**
	 * Reads year and month from fixed positions of yyyy-MM-dd text, moves to day 1 and then shifts
	 * by count months, so the year rolls over: "2024-01-20" with -1 gives 20231201.
	 */
	@Override
	public int MONBEGIN(String date, int count) {
		Calendar cal = new GregorianCalendar();
		try{
			int year = Integer.parseInt(date.substring(0, 4));
			int month = Integer.parseInt(date.substring(5, 7));
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month-1);
			// Day 1 is set before the shift, so the shift never has to clamp a 31st into a shorter
			// month.
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.add(Calendar.MONTH, count);
		}catch(java.lang.NumberFormatException e){
			replaceRule("jd.MONBEGIN", "19000101");
			return 19000101;
		}
		Integer reDate = Integer.parseInt(df.format(cal.getTime()));
		replaceRule("jd.MONBEGIN", reDate+"");
		return reDate;
	}
	
	@Override
	public int MONEND(String date, int count) {
		Calendar cal = new GregorianCalendar();
		try{
			int year = Integer.parseInt(date.substring(0, 4));
			int month = Integer.parseInt(date.substring(5, 7));
			int day = Integer.parseInt(date.substring(8,10));
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month-1);
			cal.set(Calendar.DAY_OF_MONTH, day);
			cal.add(Calendar.MONTH, count);
			// getActualMaximum is taken after the shift, so it uses the target month and year,
			// leap years included.
			cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		}catch(java.lang.NumberFormatException e){
			replaceRule("jd.MONEND", "19000101");
			return 19000101;
		}
		Integer reDate = Integer.parseInt(df.format(cal.getTime()));
		replaceRule("jd.MONEND", reDate+"");
		return reDate;
	}
	
	@Override
	public int DATEDIFF(String date, int count) {
		Calendar cal = new GregorianCalendar();
		try{
			int year = Integer.parseInt(date.substring(0, 4));
			int month = Integer.parseInt(date.substring(5, 7));
			int day = Integer.parseInt(date.substring(8, 10));
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month-1);
			cal.set(Calendar.DAY_OF_MONTH, day);
			cal.add(Calendar.DAY_OF_MONTH, count);
		}catch(java.lang.NumberFormatException e){
			replaceRule("jd.DATEDIFF", "19000101");
			return 19000101;
		}
		int reDate = Integer.parseInt(df.format(cal.getTime()));
		replaceRule("jd.DATEDIFF", reDate+"");
		return reDate;
	}

	/**
	 * Returns 19000101 when no dependency field value is given or the TX value is "null" or "U"
	 */
	@Override
	public int TX(){
		// The recorded text is targetTbName joined to the date, such as "tgt.20240315", placed
		// after the jd.TX() call.
		int reDate = 19000101;
		if(fldValue==null||fldValue.length()<1){
			replaceRule("jd.TX", targetTbName+"."+reDate+"");
			return reDate;
		}
		// The generated check code passes a null argument as the text "null", so the value is
		// compared as a string; "U" takes the same fallback.
		if("null".equals(ddsValue)||"U".equals(ddsValue)){
			replaceRule("jd.TX", targetTbName+"."+reDate+"");
			return reDate;
		}
		Calendar cal = new GregorianCalendar();
		String date = ddsValue;
		try{
			int year = Integer.parseInt(date.substring(0, 4));
			int month = Integer.parseInt(date.substring(5, 7));
			int day = Integer.parseInt(date.substring(8,10));
			// GregorianCalendar is lenient by default, so out-of-range parts roll over:
			// "2024-13-01" yields 20250101.
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month-1);
			cal.set(Calendar.DAY_OF_MONTH, day);
		}catch(java.lang.NumberFormatException e){
			// A non-numeric date returns 19000101 without touching ruleSteps, so this call stays
			// unannotated in the log.
			return reDate;
		}
		reDate = Integer.parseInt(df.format(cal.getTime()));
		replaceRule("jd.TX", targetTbName+"."+reDate+"");
		return reDate;
	}

	@Override
	public int WEEKBEGIN(String date, int count) {
		Calendar cal = new GregorianCalendar();
		try{
			int year = Integer.parseInt(date.substring(0, 4));
			int month = Integer.parseInt(date.substring(5, 7));
			int day = Integer.parseInt(date.substring(8,10));
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month-1);
			cal.set(Calendar.DAY_OF_MONTH, day);
			// Setting the date's own week-year, week and weekday keeps the same day; the week
			// shift and the weekday set below then act on that week.
			cal.setWeekDate(cal.getWeekYear(), cal.get(Calendar.WEEK_OF_YEAR), cal.get(Calendar.DAY_OF_WEEK));
	        cal.add(Calendar.WEEK_OF_YEAR, count);//Shift by weeks
	        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
		}catch(java.lang.NumberFormatException e){
			replaceRule("jd.WEEKBEGIN", "19000101");
			return 19000101;
		}
		Integer reDate = Integer.parseInt(df.format(cal.getTime()));
		replaceRule("jd.WEEKBEGIN", reDate+"");
		return reDate;
	}

	@Override
	public int WEEKEND(String date, int count) {
		Calendar cal = new GregorianCalendar();
		try{
			int year = Integer.parseInt(date.substring(0, 4));
			int month = Integer.parseInt(date.substring(5, 7));
			int day = Integer.parseInt(date.substring(8,10));
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month-1);
			cal.set(Calendar.DAY_OF_MONTH, day);
			cal.setWeekDate(cal.getWeekYear(), cal.get(Calendar.WEEK_OF_YEAR), cal.get(Calendar.DAY_OF_WEEK));
	        cal.add(Calendar.WEEK_OF_YEAR, count);//Shift by weeks
	        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek()==1?7:1);
		}catch(java.lang.NumberFormatException e){
			replaceRule("jd.WEEKEND", "19000101");
			return 19000101;
		}
		Integer reDate = Integer.parseInt(df.format(cal.getTime()));
		replaceRule("jd.WEEKEND", reDate+"");
		return reDate;
	}

	@Override
	public String THIS() {
		if(ddValue!=null&&!"".equals(ddValue)){
			if(record){
				replaceRule("jd.THIS", tableName+"."+ddValue);
			}
			return ddValue;
		}else{
			if(record){
				replaceRule("jd.THIS", tableName+".1900-01-01");
			}
			return "1900-01-01";
		}
	}

	@Override
	public int MONBEGIN(int date, int count) {
		String dateStr = String.valueOf(date);
		String thisYear = dateStr.substring(0, 4);
		String thisMonth = dateStr.substring(4, 6);
		String thisDay = dateStr.substring(6, 8);
		return MONBEGIN(thisYear+"-"+thisMonth+"-"+thisDay, count);
	}

	@Override
	public int DATEDIFF(int date, int count) {
		String dateStr = String.valueOf(date);
		String thisYear = dateStr.substring(0, 4);
		String thisMonth = dateStr.substring(4, 6);
		String thisDay = dateStr.substring(6, 8);
		return DATEDIFF(thisYear+"-"+thisMonth+"-"+thisDay, count);
	}

	@Override
	public int MONEND(int date, int count) {
		String dateStr = String.valueOf(date);
		String thisYear = dateStr.substring(0, 4);
		String thisMonth = dateStr.substring(4, 6);
		String thisDay = dateStr.substring(6, 8);
		return MONEND(thisYear+"-"+thisMonth+"-"+thisDay, count);
	}

	@Override
	public int WEEKBEGIN(int date, int count) {
		String dateStr = String.valueOf(date);
		String thisYear = dateStr.substring(0, 4);
		String thisMonth = dateStr.substring(4, 6);
		String thisDay = dateStr.substring(6, 8);
		return WEEKBEGIN(thisYear+"-"+thisMonth+"-"+thisDay, count);
	}

	@Override
	public int WEEKEND(int date, int count) {
		String dateStr = String.valueOf(date);
		String thisYear = dateStr.substring(0, 4);
		String thisMonth = dateStr.substring(4, 6);
		String thisDay = dateStr.substring(6, 8);
		return WEEKEND(thisYear+"-"+thisMonth+"-"+thisDay, count);
	}

	@Override
	public int THISINNUM() {
		record = false;
		String this_ = this.THIS();
		String thisYear = this_.substring(0, 4);
		String thisMonth = this_.substring(5, 7);
		String thisDay = this_.substring(8, 10);
		int thisNum = Integer.parseInt(thisYear+""+thisMonth+""+thisDay);
		// record must be restored before the result is written, because THIS, THISTD and THISTT
		// all read it.
		record = true;
		replaceRule("jd.THISINNUM", tableName+"."+thisNum+"");
		return thisNum;
	}

	@Override
	public String getRuleStepLog() {
		return ruleSteps.toString().replaceAll("THISINNUM", "THIS").replaceAll("THISTDINNUM", "THISTD").replaceAll("THISTTINNUM", "THISTT").replaceAll("jd\\.", "");
	}
	
	/**
	 * Writes the result of a jd method call into the rule steps.
	 * Finds the call of the given method whose argument list holds no further jd method call,
	 * inserts the result after its closing parenthesis and removes the "jd." prefix.
	 * @param src method name to look for, such as jd.THIS
	 * @param result result of the method call
	 * @return the rule steps after the replacement
	 */
	private String replaceRule(String src, String result){
		// Takes the first "jd.NAME(" occurrence; the trailing parenthesis keeps names that share a
		// prefix, like S and SW or THIS and THISTD, apart.
		int jdIndex = ruleSteps.indexOf(src+"(");
		int lKhIndex = ruleSteps.indexOf("(", jdIndex);
		// The +1 points just past the matching ')', so front is the whole parenthesised argument
		// list.
		int rKhIndex = this.getEndIndex(ruleSteps.toString(), lKhIndex)+1;
		String front = ruleSteps.substring(lKhIndex, rKhIndex);//Parameters list of the outermost
		// Java runs inner calls first. So when calls share a name, as in
		// jd.MONBEGIN(jd.MONBEGIN(x,0),1), the first match still holds the unreported inner call
		// and is skipped for the next occurrence.
		while(hasInnerMethod(front)){
			//The parameters hold another jd method call, look for the next occurrence
			jdIndex = ruleSteps.indexOf(src+"(", lKhIndex);
			lKhIndex = ruleSteps.indexOf("(", jdIndex);
			rKhIndex = this.getEndIndex(ruleSteps.toString(), lKhIndex)+1;
			front = ruleSteps.substring(lKhIndex, rKhIndex);
		}
		//Execution results displayed after the parameters
		ruleSteps.insert(rKhIndex, " : "+result+" ");
		// Deleting "jd." after the insert keeps rKhIndex valid, because the deleted text lies
		// before it. It also marks the call as reported, so later searches and hasInnerMethod no
		// longer match it.
		ruleSteps.delete(jdIndex,jdIndex+3);
		return ruleSteps.toString();
	}
	
	/**
	 * Scans from the opening parenthesis at start with a depth counter and returns the ')' that
	 * brings the depth back to zero: for "(a(b))" from 0 it returns 5. It returns start when no
	 * match is found.
	 */
	private int getEndIndex(String str, int start){
		char[] ch = str.toCharArray();
		int leftKuoHao = 0;
		for(int i = start; i < ch.length; i++){
			if(leftKuoHao==0&&ch[i]==')'){
				return i;
			}
			if(ch[i]=='('){
				leftKuoHao += 1;
				continue;
			}
			if(ch[i]==')'){
				if(leftKuoHao>0){
					leftKuoHao -= 1;
					if(leftKuoHao==0){
						return i;
					}
				}
			}
		}
		return start;
	}
	
	/**
	 * Looks only for THISINNUM and the five date-shift functions; calls already reported have lost
	 * their "jd." prefix and no longer match.
	 */
	private boolean hasInnerMethod(String str){
		if(str.indexOf("jd.THISINNUM")!=-1){
			return true;
		}
		if(str.indexOf("jd.WEEKEND")!=-1){
			return true;
		}
		if(str.indexOf("jd.WEEKBEGIN")!=-1){
			return true;
		}
		if(str.indexOf("jd.MONEND")!=-1){
			return true;
		}
		if(str.indexOf("jd.DATEDIFF")!=-1){
			return true;
		}
		if(str.indexOf("jd.MONBEGIN")!=-1){
			return true;
		}
		return false;
	}

	@Override
	public int TD() {
		int date = 19000101;
		//No dependency field value: 19000101
		if(fldValue==null||fldValue.length()<1){
			replaceRule("jd.TD", targetTbName+"."+date+"");
			return date;
		}
		if("null".equals(tdsValue)){
			replaceRule("jd.TD", targetTbName+"."+date+"");
			return date;
		}
		if("U".equals(tdsValue)){
			replaceRule("jd.TD", targetTbName+"."+date+"");
			return date;
		}
		Calendar cal = new GregorianCalendar();
		String date_ = tdsValue;
		try{
			int year = Integer.parseInt(date_.substring(0, 4));
			int month = Integer.parseInt(date_.substring(5, 7));
			int day = Integer.parseInt(date_.substring(8,10));
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month-1);
			cal.set(Calendar.DAY_OF_MONTH, day);
		}catch(java.lang.NumberFormatException e){
			return date;
		}
		date = Integer.parseInt(df.format(cal.getTime()));
		replaceRule("jd.TD", targetTbName+"."+date+"");
		return date;
	}

	@Override
	public String THISTD() {
		if(thdValue!=null&&!"".equals(thdValue)){
			if(record){
				replaceRule("jd.THISTD", tableName+"."+thdValue);
			}
			return thdValue;
		}else{
			if(record){
				replaceRule("jd.THISTD", tableName+".1900-01-01");
			}
			return "1900-01-01";
		}
	}

	@Override
	public int THISTDINNUM() {
		record = false;
		String this_ = this.THISTD();
		String thisYear = this_.substring(0, 4);
		String thisMonth = this_.substring(5, 7);
		String thisDay = this_.substring(8, 10);
		int thisNum = Integer.parseInt(thisYear+""+thisMonth+""+thisDay);
		record = true;
		replaceRule("jd.THISTDINNUM", tableName+"."+thisNum+"");
		return thisNum;
	}

	@Override
	public int LTX() {
		int reDate = 19000101;
		//No dependency field value: 19000101
		if(fldValue==null||fldValue.length()<1){
			replaceRule("jd.LTX", targetTbName+"."+reDate+"");
			return reDate;
		}
		if("null".equals(ltxValue)){
			replaceRule("jd.LTX", targetTbName+"."+reDate+"");
			return reDate;
		}
		if("U".equals(ltxValue)){
			replaceRule("jd.LTX", targetTbName+"."+reDate+"");
			return reDate;
		}
		Calendar cal = new GregorianCalendar();
		String date = ltxValue;
		try{
			int year = Integer.parseInt(date.substring(0, 4));
			int month = Integer.parseInt(date.substring(5, 7));
			int day = Integer.parseInt(date.substring(8,10));
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month-1);
			cal.set(Calendar.DAY_OF_MONTH, day);
		}catch(java.lang.NumberFormatException e){
			return reDate;
		}
		reDate = Integer.parseInt(df.format(cal.getTime()));
		replaceRule("jd.LTX", targetTbName+"."+reDate+"");
		return reDate;
	}

	@Override
	public int LTD() {
		int reDate = 19000101;
		//No dependency field value: 19000101
		if(fldValue==null||fldValue.length()<1){
			replaceRule("jd.LTD", targetTbName+"."+reDate+"");
			return reDate;
		}
		if("null".equals(ldsSValue)){
			replaceRule("jd.LTD", targetTbName+"."+reDate+"");
			return reDate;
		}
		if("U".equals(ldsSValue)){
			replaceRule("jd.LTD", targetTbName+"."+reDate+"");
			return reDate;
		}
		Calendar cal = new GregorianCalendar();
		String date = ldsSValue;
		try{
			int year = Integer.parseInt(date.substring(0, 4));
			int month = Integer.parseInt(date.substring(5, 7));
			int day = Integer.parseInt(date.substring(8,10));
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month-1);
			cal.set(Calendar.DAY_OF_MONTH, day);
		}catch(java.lang.NumberFormatException e){
			return reDate;
		}
		reDate = Integer.parseInt(df.format(cal.getTime()));
		replaceRule("jd.LTD", targetTbName+"."+reDate+"");
		return reDate;
	}

	@Override
	public boolean LW() {
		// True only when the last status is W, ignoring case.
		if("W".equalsIgnoreCase(ldsValue)){
			replaceRule("jd.LW", "True");
			return true;
		}
		replaceRule("jd.LW", "False");
		return false;
	}

	/**
	 * Returns 0 when no dependency field value is given or the TT value is "null" or "U"
	 */
	@Override
	public int TT(){
		// Returns ttValue divided by 100 with integer truncation, recorded as "tgt.N": "1530"
		// gives 15, and anything below 100, negatives included, gives 0.
		if(fldValue==null||fldValue.length()<1){
			replaceRule("jd.TT", targetTbName+"."+0+"");
			return 0;
		}
		if("null".equals(ttValue)){
			replaceRule("jd.TT", targetTbName+"."+0+"");
			return 0;
		}
		if("U".equals(ttValue)){
			replaceRule("jd.TT", targetTbName+"."+0+"");
			return 0;
		}
		int reNumber = 0;
		try{
			int tmpNumber = Integer.valueOf(ttValue);
			if(tmpNumber<100){
				reNumber = 0;
			}else{
				reNumber = tmpNumber/100;
			}
		}catch(java.lang.NumberFormatException e){
			// A non-numeric ttValue returns 0 without writing into ruleSteps.
			return reNumber;
		}
		replaceRule("jd.TT", targetTbName+"."+reNumber+"");
		return reNumber;
	}

	@Override
	public String THISTT(){
		// Drops the last two characters of thtValue: "1530" gives "15". A value of one or two
		// characters, and a null or empty one, gives "0".
		if(thtValue==null||thtValue.equals("")){
			if(record){
				replaceRule("jd.THISTT", tableName+".0");
			}
			return "0";
		}
		String value = "0";
		if(thtValue.length()>2){
			value = thtValue.substring(0, thtValue.length()-2);
		}
		if(record){
			replaceRule("jd.THISTT", tableName+"."+value);
		}
		return value;
	}
	
	@Override
	public int THISTTINNUM(){
		record = false;
		// Parses the text from THISTT, so thtValue must be numeric apart from its last two
		// characters, or NumberFormatException propagates.
		int thisNum = Integer.parseInt(this.THISTT());
		record = true;
		replaceRule("jd.THISTTINNUM", tableName+"."+thisNum+"");
		return thisNum;
	}
}
