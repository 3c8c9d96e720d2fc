/*
 * Wraps a rule parser and the expression built from its nodes, and evaluates that rule against
 * date, time and status facts about a first task, a last task and this task. A rule must go
 * through parse before execute; otherwise execute throws. The setters turn date strings into
 * yyyymmdd integers, shorten large time values, and write everything into one DepObject kept for
 * the life of this instance. Each execute attaches that same object to the expression, so facts
 * set before or after parsing both count, and values persist across runs until overwritten.
 */
package com.lanmeren.trinity.dependency;

import com.lanmeren.trinity.dependency.expression.DepExpression;
import com.lanmeren.trinity.dependency.expression.DepObject;
import com.lanmeren.trinity.dependency.parser.DepParser;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Dependency
{
	/**
	 * When true, parse and execute progress is printed to standard output.
	 */
	protected boolean bDebug = false;
	
	/**
	 * Reused for every parse; build reads the nodes from its latest parse.
	 */
	private DepParser parser = new DepParser();
	/**
	 * Stays null until the first parse reaches build; execute refuses to run and getExplain
	 * returns an empty string while it is null.
	 */
	private DepExpression expression = null;
	
	/**
	 * Single fact holder shared by all setters and every execute, so facts from earlier calls
	 * remain until a setter overwrites them.
	 */
	private DepObject depObject = new DepObject();
	
	public Dependency()
	{
	}
	
	/**
	 * The parser gets the flag at once, but the expression only receives it at its next build, so
	 * set this before parse to see the expression's output too.
	 */
	public void setDebug(boolean b)
	{
		this.bDebug = b;
		this.parser.setDebug(b);
	}
	
	/**
	 * If the parser throws, build is skipped and any earlier expression is kept. If build throws,
	 * the field already holds the new expression, so execute will not see it as null.
	 */
	public void parse(String rule) throws DepParseException
	{
		parser.parse(rule);
		build();
	}
	
	private void build() throws DepParseException
	{
		if (bDebug)
		  System.out.println("Build rule expression");

		expression = new DepExpression();
		expression.setDebug(bDebug);
		expression.build(parser.getNodes());
	}
	
	/**
	 * Returns the rule's boolean result, evaluated against whatever facts the setters have stored
	 * so far.
	 */
	public boolean execute() throws DepExecuteException
	{
		if (expression == null)
			throw new DepExecuteException("Expresssion is null");
		
		// Attached on every run rather than once at build, so facts set after parse are still
		// used.
		expression.setDependencyObject(depObject);
		boolean b = expression.execute();
		if (bDebug)
		  System.out.println("Rule return "+b);
		return b;
	}
	
	public String getExplain()
	{
		if (expression == null) return "";
		return expression.getExplain();
	}
	
	/**
	 * Converts txdate to a yyyymmdd integer; null, an empty string or "U" become 1900-01-01,
	 * giving 1900*10000 + 1*100 + 1 = 19000101. The formatter is lenient by default and ignores
	 * trailing text, so only text whose start cannot be parsed fails.
	 */
	public void setDepFirstTask(String txdate, int taskdate, int tasktime, String status) throws DepExecuteException
	{
	  int nTxDate = 0;
		if (txdate == null || txdate.equals("") || txdate.equals("U"))
	  	txdate = "1900-01-01";
		
    Calendar cal1 = Calendar.getInstance();  
    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");  
    Date dd = null;
    
    try
    {
      dd = formatter.parse(txdate);
    }
    catch (ParseException e)
    {
    	throw new DepExecuteException("txdate format is not 'yyyy-MM-dd'");
    }
      
    cal1.setTime(dd);      
    // Calendar.MONTH counts from zero, hence the +1 before scaling into the yyyymmdd layout.
    nTxDate = cal1.get(Calendar.YEAR)*10000 + (cal1.get(Calendar.MONTH)+1) *100 + cal1.get(Calendar.DAY_OF_MONTH);
    
    // Values above 10000 lose their last two digits by integer division, for example 153045
    // becomes 1530. A value of exactly 10000 or less is kept unchanged.
    if (tasktime > 10000)
    	tasktime = tasktime/100;
    
		// The same shortened time is paired with both the transaction date and the task date;
		// status is stored as given without checks.
		depObject.setDepTxDate(nTxDate);
		depObject.setDepTxDateTime(nTxDate, tasktime);
		depObject.setDepTaskDate(taskdate);
		depObject.setDepTaskTime(tasktime);
		depObject.setDepTaskDateTime(taskdate, tasktime);
		depObject.setDepTaskStatus(status);
	}
	
	/**
	 * Same as the overload above, but taskdate is also a string and gets the same defaults and
	 * conversion. txdate is parsed first, so a bad txdate is reported before taskdate is examined.
	 */
	public void setDepFirstTask(String txdate, String taskdate, int tasktime, String status) throws DepExecuteException
	{
	  int nTxDate = 0, nTaskDate = 0;
		if (txdate == null || txdate.equals("") || txdate.equals("U"))
	  	txdate = "1900-01-01";
		
    Calendar cal1 = Calendar.getInstance();  
    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");  
    Date dd = null;
    
    try
    {
      dd = formatter.parse(txdate);
    }
    catch (ParseException e)
    {
    	throw new DepExecuteException("txdate format is not 'yyyy-MM-dd'");
    }
      
    cal1.setTime(dd);      
    nTxDate = cal1.get(Calendar.YEAR)*10000 + (cal1.get(Calendar.MONTH)+1) *100 + cal1.get(Calendar.DAY_OF_MONTH);
    
    if (taskdate == null || taskdate.equals("") || taskdate.equals("U"))
    	taskdate = "1900-01-01";
    
    // The parsed task date is read through its own calendar, while the single formatter is reused
    // for both strings.
    Calendar cal2 = Calendar.getInstance();
    Date dd2 = null;
    
    try
    {
      dd2 = formatter.parse(taskdate);
    }
    catch (ParseException e)
    {
    	throw new DepExecuteException("taskdate format is not 'yyyy-MM-dd'");
    }
      
    cal2.setTime(dd2);      
    nTaskDate = cal2.get(Calendar.YEAR)*10000 + (cal2.get(Calendar.MONTH)+1) *100 + cal2.get(Calendar.DAY_OF_MONTH);
    
    if (tasktime > 10000)
    	tasktime = tasktime/100;
    
		depObject.setDepTxDate(nTxDate);
		depObject.setDepTxDateTime(nTxDate, tasktime);
		depObject.setDepTaskDate(nTaskDate);
		depObject.setDepTaskTime(tasktime);
		depObject.setDepTaskDateTime(nTaskDate, tasktime);
		depObject.setDepTaskStatus(status);
	}
	
	/**
	 * No parsing here: both dates must already be yyyymmdd integers, and nothing is checked, so no
	 * exception can arise.
	 */
	public void setDepFirstTask(int txdate, int taskdate, int tasktime, String status)
	{
  	if (tasktime > 10000)
  		tasktime = tasktime/100;
  	
		depObject.setDepTxDate(txdate);
		depObject.setDepTxDateTime(txdate, tasktime);
		depObject.setDepTaskDate(taskdate);
		depObject.setDepTaskTime(tasktime);
		depObject.setDepTaskDateTime(taskdate, tasktime);
		depObject.setDepTaskStatus(status);
	}
	
	/**
	 * Same conversion as setDepFirstTask, but the values go into the last-task fields, leaving the
	 * first-task facts untouched.
	 */
	public void setDepLastTask(String txdate, int taskdate, int tasktime, String status) throws DepExecuteException
	{
	  int nTxDate = 0;
		if (txdate == null || txdate.equals("") || txdate.equals("U"))
	  	txdate = "1900-01-01";
		
    Calendar cal1 = Calendar.getInstance();  
    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");  
    Date dd = null;
    
    try
    {
      dd = formatter.parse(txdate);
    }
    catch (ParseException e)
    {
    	throw new DepExecuteException("txdate format is not 'yyyy-MM-dd'");
    }
      
    cal1.setTime(dd);      
    nTxDate = cal1.get(Calendar.YEAR)*10000 + (cal1.get(Calendar.MONTH)+1) *100 + cal1.get(Calendar.DAY_OF_MONTH);   
    
    if (tasktime > 10000)
    	tasktime = tasktime/100;
    
		depObject.setDepLastTxDate(nTxDate);
		depObject.setDepLastTxDateTime(nTxDate, tasktime);
		depObject.setDepLastTaskDate(taskdate);
		depObject.setDepLastTaskTime(tasktime);
		depObject.setDepLastTaskDateTime(taskdate, tasktime);
		depObject.setDepLastTaskStatus(status);
	}
	
	/**
	 * Both dates are strings here and each one falls back to 1900-01-01; txdate is checked before
	 * taskdate.
	 */
	public void setDepLastTask(String txdate, String taskdate, int tasktime, String status) throws DepExecuteException
	{
	  int nTxDate = 0, nTaskDate = 0;
		if (txdate == null || txdate.equals("") || txdate.equals("U"))
	  	txdate = "1900-01-01";
		
    Calendar cal1 = Calendar.getInstance();  
    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");  
    Date dd = null;
    
    try
    {
      dd = formatter.parse(txdate);
    }
    catch (ParseException e)
    {
    	throw new DepExecuteException("txdate format is not 'yyyy-MM-dd'");
    }
      
    cal1.setTime(dd);      
    nTxDate = cal1.get(Calendar.YEAR)*10000 + (cal1.get(Calendar.MONTH)+1) *100 + cal1.get(Calendar.DAY_OF_MONTH);
    
    if (taskdate == null || taskdate.equals("") || taskdate.equals("U"))
    	taskdate = "1900-01-01";
    
    Calendar cal2 = Calendar.getInstance();
    Date dd2 = null;
    
    try
    {
      dd2 = formatter.parse(taskdate);
    }
    catch (ParseException e)
    {
    	throw new DepExecuteException("taskdate format is not 'yyyy-MM-dd'");
    }
      
    cal2.setTime(dd2);      
    nTaskDate = cal2.get(Calendar.YEAR)*10000 + (cal2.get(Calendar.MONTH)+1) *100 + cal2.get(Calendar.DAY_OF_MONTH);
    
    if (tasktime > 10000)
    	tasktime = tasktime/100;
    
		depObject.setDepLastTxDate(nTxDate);
		depObject.setDepLastTxDateTime(nTxDate, tasktime);
		depObject.setDepLastTaskDate(nTaskDate);
		depObject.setDepLastTaskTime(tasktime);
		depObject.setDepLastTaskDateTime(nTaskDate, tasktime);
		depObject.setDepLastTaskStatus(status);
	}
	
	/**
	 * Integer dates are stored as given; only the time is shortened.
	 */
	public void setDepLastTask(int txdate, int taskdate, int tasktime, String status)
	{
  	if (tasktime > 10000)
  		tasktime = tasktime/100;
  	
		depObject.setDepLastTxDate(txdate);
		depObject.setDepLastTxDateTime(txdate, tasktime);
		depObject.setDepLastTaskDate(taskdate);
		depObject.setDepLastTaskTime(tasktime);
		depObject.setDepLastTaskDateTime(taskdate, tasktime);
		depObject.setDepLastTaskStatus(status);
	}
	
	/**
	 * Fills the this-task fields. These take no status, so only dates and the shortened time are
	 * stored.
	 */
	public void setThisTask(String txdate, int taskdate, int tasktime) throws DepExecuteException
	{
	  int nTxDate = 0;
		if (txdate == null || txdate.equals("") || txdate.equals("U"))
	  	txdate = "1900-01-01";
		
    Calendar cal1 = Calendar.getInstance();  
    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");  
    Date dd = null;
    
    try
    {
      dd = formatter.parse(txdate);
    }
    catch (ParseException e)
    {
    	throw new DepExecuteException("txdate format is not 'yyyy-MM-dd'");
    }
      
    cal1.setTime(dd);      
    nTxDate = cal1.get(Calendar.YEAR)*10000 + (cal1.get(Calendar.MONTH)+1) *100 + cal1.get(Calendar.DAY_OF_MONTH);
    
    if (tasktime > 10000)
    	tasktime = tasktime/100;
    
		depObject.setThisTxDate(nTxDate);
		depObject.setThisTxDateTime(nTxDate, tasktime);
		depObject.setThisTaskDate(taskdate);
		depObject.setThisTaskTime(tasktime);
		depObject.setThisTaskDateTime(taskdate, tasktime);
	}
	
	/**
	 * Both dates are strings here and each one falls back to 1900-01-01; a bad txdate is reported
	 * before taskdate is parsed.
	 */
	public void setThisTask(String txdate, String taskdate, int tasktime) throws DepExecuteException
	{
	  int nTxDate = 0, nTaskDate = 0;
		if (txdate == null || txdate.equals("") || txdate.equals("U"))
	  	txdate = "1900-01-01";
		
    Calendar cal1 = Calendar.getInstance();  
    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");  
    Date dd = null;
    
    try
    {
      dd = formatter.parse(txdate);
    }
    catch (ParseException e)
    {
    	throw new DepExecuteException("txdate format is not 'yyyy-MM-dd'");
    }
      
    cal1.setTime(dd);      
    nTxDate = cal1.get(Calendar.YEAR)*10000 + (cal1.get(Calendar.MONTH)+1) *100 + cal1.get(Calendar.DAY_OF_MONTH);
    
    if (taskdate == null || taskdate.equals("") || taskdate.equals("U"))
    	taskdate = "1900-01-01";
    
    Calendar cal2 = Calendar.getInstance();
    Date dd2 = null;
    
    try
    {
      dd2 = formatter.parse(taskdate);
    }
    catch (ParseException e)
    {
    	throw new DepExecuteException("taskdate format is not 'yyyy-MM-dd'");
    }
      
    cal2.setTime(dd2);      
    nTaskDate = cal2.get(Calendar.YEAR)*10000 + (cal2.get(Calendar.MONTH)+1) *100 + cal2.get(Calendar.DAY_OF_MONTH);
    
    if (tasktime > 10000)
    	tasktime = tasktime/100;
    
		depObject.setThisTxDate(nTxDate);
		depObject.setThisTxDateTime(nTxDate, tasktime);
		depObject.setThisTaskDate(nTaskDate);
		depObject.setThisTaskTime(tasktime);
		depObject.setThisTaskDateTime(nTaskDate, tasktime);
	}
	
	/**
	 * Integer dates are stored as given into the this-task fields; only the time is shortened.
	 */
	public void setThisTask(int txdate, int taskdate, int tasktime)
	{
  	if (tasktime > 10000)
  		tasktime = tasktime/100;
  	
		depObject.setThisTxDate(txdate);
		depObject.setThisTxDateTime(txdate, tasktime);
		depObject.setThisTaskDate(taskdate);
		depObject.setThisTaskTime(tasktime);
		depObject.setThisTaskDateTime(taskdate, tasktime);
	}
}
