/*
 * Computes weekly run dates on the theDay-th listed working day counted backward from the end of a
 * week, shifted by plus through plusDay. Each getNextDate call puts the inherited calendar on the
 * last day of the target week. getLastDay walks it backward and rolls on to later weeks when a
 * week holds too few listed days. The main method prints ten results for a sample list with theDay
 * 1.
 */
package com.lanmeren.trinity.lib.runbyfreq.pattern.handler.weekly;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 此类实现 周内最后/倒数第N个工作日
 * 
 */
public class WeeklyHandlerLastDay extends Handler{
	// 从本周最后倒数 第 n个工作日
	private Integer theDay;
	
	//偏移
	private Integer plus;
	
	/**
	 * 构造函数.
	 * @param startDate 调度开始日期.
	 * @param plus 偏移.为正数则执行日期延后plus个工作日.
	 * @param theDay 本周的第N的工作日.N=1:表最后一工作日；N=-1，表倒数第工作日.
	 */
	public WeeklyHandlerLastDay(Date startDate, Integer plus, Integer theDay){
		super(startDate);
		this.plus = plus;
		// Math.abs makes -1 and 1 both mean the last listed day. A null theDay throws
		// NullPointerException on unboxing.
		this.theDay = Math.abs(theDay);
	}
	/**
	 * 构造函数.
	 * @param startDate 调度开始日期.
	 * @param plus 偏移.为正数则执行日期延后plus个工作日.
	 */
	public WeeklyHandlerLastDay(Date startDate, Integer plus){
		super(startDate);
		this.plus = plus;
		// Without theDay, the last listed day of each week is used.
		this.theDay = 1;
	}
	
	@Override
	public Date getNextDate() {
		if(isFirst){
			isFirst = false;
			setLastDayOfWeek();
			return plusDay(getLastDay(),plus);
		}
		addWeekOfYear(1);
		setLastDayOfWeek();
		// The sequence ends with null when the new week end fails the start-date check.
		if(isExceedStartDate(calendar.getTime())){
			return null;
		}
		return plusDay(getLastDay(),plus);
	}
	
	private Date getLastDay(){
		Date firstDay = getFirstDayOfWeek();
		// The last-date check is taken once per week. While it is false, the loop below keeps
		// scanning into later weeks; once true, the loop stops at the start-date check or at the
		// week's first day and returns null.
		boolean isExceedLastDate = isExceedLastDate(calendar.getTime());
		int count = 1;
		Date cDate;
		do{
			cDate = calendar.getTime();
			String strDate = sdf.format(cDate);
			if(sourceDateList == null || (sourceDateList != null && sourceDateList.contains(strDate))){
				// Example theDay 2: the last listed day raises count to 2, and the next earlier
				// listed day is returned.
				if(theDay==count){
					count = 1;
					return cDate;
				}else{
					count++;
				}
			}
			addDay(-1);
			// After stepping back from the week's first day, the cursor sits one day before the
			// scanned week. So addWeekOfYear(2) followed by setLastDayOfWeek targets the end of
			// the week after the scanned one, and count restarts.
			if(isExceedLastDate == false && firstDay.getTime() == cDate.getTime()){
				addWeekOfYear(2);
				setLastDayOfWeek();
				firstDay = getFirstDayOfWeek();
				isExceedLastDate = isExceedLastDate(calendar.getTime());
				count = 1;
			}
		} while((!isExceedLastDate || !isExceedStartDate(calendar.getTime())) &&
				(!isExceedLastDate || firstDay.getTime() != cDate.getTime()));
		return null;
	}
	
	/**
	 * Prints ten successive last-listed-day results for a short list with offset 0. Null results
	 * are printed too.
	 */
	public static void main(String[] args){
		List<String> sd = new ArrayList<String>();
		sd.add("20140423"); sd.add("20140513");sd.add("20140523");sd.add("20141223"); sd.add("20141224"); sd.add("20161224"); sd.add("20161225");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		try {
			WeeklyHandlerLastDay d = new WeeklyHandlerLastDay(sdf.parse("20140101"),0);
			d.setSourceDate(sd);
			Handler.printDateInfo(d.getNextDate());Handler.printDateInfo(d.getNextDate());Handler.printDateInfo(d.getNextDate());
			Handler.printDateInfo(d.getNextDate());Handler.printDateInfo(d.getNextDate());Handler.printDateInfo(d.getNextDate());
			Handler.printDateInfo(d.getNextDate());Handler.printDateInfo(d.getNextDate());Handler.printDateInfo(d.getNextDate());
			Handler.printDateInfo(d.getNextDate());
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
}
