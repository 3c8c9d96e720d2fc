/*
 * Lets callers test a date for holiday status and get an adjusted date.
 */
package com.lanmeren.jcs.server.schedule.jobexecution.pattern.holidayhandler;

import java.util.Date;

public abstract interface IHolidayHandler
{
  public abstract boolean isHoliday(Date date);

  public abstract Date getAdjustedDate(Date date);
}
