package com.lanmeren.jcs.server.dependency;

/**
 *job dependency support interface
 */
public interface JobDependencyInterface {
	/**
	* S dependence function
	 * @return true if the status of the dependency job is S
	 */
	public abstract boolean S();
	/**
	* LS dependence function
	 * @return true if the last status of the dependency job is S
	 */
	public abstract boolean LS();
	/**
	 * F dependence function
	 * @return true if the status of the dependency job is E
	 */
	public abstract boolean F();
	/**
	 * D dependence function
	 * @return true if the status of the dependency job is E, S or T
	 */
	public abstract boolean D();
	/**
	 * R dependence function
	 * @return true if the status of the dependency job is R
	 */
	public abstract boolean R();
	/**
	 * W dependence function
	 * @return true if the status of the dependency job is W
	 */
	public abstract boolean W();
	/**
	 * SW dependence function
	 * @return true if the status of the dependency job is S or W
	 */
	public abstract boolean SW();
	/**
	 * DW dependence function
	 * @return true if the status of the dependency job is E, S, T or W
	 */
	public abstract boolean DW();
	/**
	 * The method returns the first day of the month, offset by the given number of months
	 * @param date date in yyyy-MM-dd form, usually THIS
	 * @param count offset months, 0 this month, 1 next month, -1 last month
	 * @return the first day of the month in yyyyMMdd form
	 */
	public abstract int MONBEGIN(String date, int count);
	/**
	 * The method returns the last day of the month, offset by the given number of months
	 * @param date date in yyyy-MM-dd form, usually THIS
	 * @param count offset months, 0 this month, 1 next month, -1 last month
	 * @return the last day of the month in yyyyMMdd form
	 */
	public abstract int MONEND(String date, int count);
	/**
	 * The method returns the date offset by the given number of days
	 * @param date date in yyyy-MM-dd form, usually THIS
	 * @param count Number of days offset
	 * @return the offset date in yyyyMMdd form
	 */
	public abstract int DATEDIFF(String date, int count);
	/**
	 * The method returns the TX date of the dependency table
	 * @return the TX date in yyyyMMdd form
	 */
	public abstract int TX();
	/**
	 * The method returns the first day of the week, offset by the given number of weeks
	 * @param date date in yyyy-MM-dd form, usually THIS
	 * @param count offset weeks, -1 for the week before
	 * @return the first day of the week in yyyyMMdd form
	 */
	public abstract int WEEKBEGIN(String date, int count);
	/**
	 * The method returns the last day of the week, offset by the given number of weeks
	 * @param date date in yyyy-MM-dd form, usually THIS
	 * @param count offset weeks, -1 for the week before
	 * @return the last day of the week in yyyyMMdd form
	 */
	public abstract int WEEKEND(String date, int count);
	/**
	 * The method returns the first day of the month, offset by the given number of months
	 * @param date date in yyyyMMdd form
	 * @param count offset months, 0 this month, 1 next month, -1 last month
	 * @return the first day of the month in yyyyMMdd form
	 */
	public abstract int MONBEGIN(int date, int count);
	/**
	 * The method returns the date offset by the given number of days
	 * @param date date in yyyyMMdd form
	 * @param count Number of days offset
	 * @return the offset date in yyyyMMdd form
	 */
	public abstract int DATEDIFF(int date, int count);
	/**
	 * The method returns the last day of the month, offset by the given number of months
	 * @param date date in yyyyMMdd form
	 * @param count offset months, 0 this month, 1 next month, -1 last month
	 * @return the last day of the month in yyyyMMdd form
	 */
	public abstract int MONEND(int date, int count);
	/**
	 * The method returns the first day of the week, offset by the given number of weeks
	 * @param date date in yyyyMMdd form
	 * @param count offset weeks, -1 for the week before
	 * @return the first day of the week in yyyyMMdd form
	 */
	public abstract int WEEKBEGIN(int date, int count);
	/**
	 * The method returns the last day of the week, offset by the given number of weeks
	 * @param date date in yyyyMMdd form
	 * @param count offset weeks, -1 for the week before
	 * @return the last day of the week in yyyyMMdd form
	 */
	public abstract int WEEKEND(int date, int count);
	/**
	 * The method returns the THIS date
	 * @return the THIS date in yyyy-MM-dd form
	 */
	public abstract String THIS();
	/**
	 * This method is specially used to return the date THIS as an Integer
	 * @return the THIS date in yyyyMMdd form
	 */
	public abstract int THISINNUM();
	/**
	 * This method returns the rule with the result of each step
	 * @return Return the implementation steps
	 */
	public abstract String getRuleStepLog();
	/**
	 * The method returns the TD date of the dependency table
	 * @return the TD date in yyyyMMdd form
	 */
	public abstract int TD();
	/**
	 * The method returns the THISTD date
	 * @return the THISTD date in yyyy-MM-dd form
	 */
	public abstract String THISTD();
	/**
	 * This method returns the THISTD date as an Integer
	 * @return the THISTD date in yyyyMMdd form
	 */
	public abstract int THISTDINNUM();
	/**
	 * The method returns the LTX date of the dependency table
	 * @return the LTX date in yyyyMMdd form
	 */
	public abstract int LTX();
	/**
	 * The method returns the LTD date of the dependency table
	 * @return the LTD date in yyyyMMdd form
	 */
	public abstract int LTD();
	/**
	 * LW dependence function
	 * @return true if the last status of the dependency job is W
	 */
	public abstract boolean LW();
	/**
	 * The method returns the TT value of the dependency table divided by 100
	 * @return the TT number
	 */
	public abstract int TT();
	/**
	 * The method returns the THISTT value without its last two digits
	 * @return the THISTT number as a string
	 */
	public abstract String THISTT();
	/**
	 * The method returns the THISTT value as an Integer
	 * @return the THISTT number
	 */
	public abstract int THISTTINNUM();
}
