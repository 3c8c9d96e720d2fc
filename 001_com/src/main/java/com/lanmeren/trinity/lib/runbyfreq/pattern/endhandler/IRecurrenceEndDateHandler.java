package com.lanmeren.trinity.lib.runbyfreq.pattern.endhandler;

import java.util.Date;
import java.util.List;

/**
 * Decides which generated dates are kept and whether generation continues.
 */
public interface IRecurrenceEndDateHandler {

	/**
	 * 
	 * @param date
	 * @return đúng nếu tiếp tục kiểm tra
	 */
	public boolean canAdd(List<Date> dateList, Date date);
}
