package com.lanmeren.trinity.lib.runbyfreq.pattern.holidayhandler;

import java.util.Date;

/**
 * getActionDate may return null when no usable date exists.
 */
public interface IHolidayHandler {

	/**
	 * 
	 * @Description : 检查该日期是否为假日
	 * @Parameter : 需要检查的目标日期
	 * @Return : 布尔值
	 */
	public boolean isHoliday(Date date);

	/**
	 * 
	 * @Description : 获取有效日期
	 * @Parameter : 目标日期
	 * @Return : 有效日期
	 */
	public Date getActionDate(Date dateNow);
}
