package com.lanmeren.jcs.server.agent;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.utility.SystemDataGenerator;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>AgentTimeHolder class.</p>
 *
 */
public class AgentTimeHolder {

	private static Map timeOffsets = new HashMap();
	
	private static void applyOffset(String agentIdentity, Calendar current) {
		
		if (agentIdentity == null || current == null) {
			return;
		}
		
		Long offset = timeOffsets.get(agentIdentity) == null ? 0L : (Long) timeOffsets.get(agentIdentity);
		current.setTimeInMillis(current.getTimeInMillis() + offset);
	}
	
	/**
	 * <p>getOffset.</p>
	 *
	 * @param agentIdentity a {@link String} object.
	 * @return a {@link Long} object.
	 */
	public static Long getOffset(String agentIdentity) {
		return timeOffsets.get(agentIdentity) == null ? 0L : (Long) timeOffsets.get(agentIdentity);
		
	}
	
	/**
	 * <p>setOffset.</p>
	 *
	 * @param agentIdentity a {@link String} object.
	 * @param timeFromAgent a {@link Long} object.
	 */
	public static void setOffset(String agentIdentity, Long timeFromAgent) {
		Long offset = Calendar.getInstance().getTimeInMillis() - timeFromAgent;
		timeOffsets.put(agentIdentity, offset);
		JCSLog.log(4, AgentTimeHolder.class, "Set Agent[" + agentIdentity + "] time difference in milis [" + offset + "].");
	}
	
	/**
	 * <p>adjustDate.</p>
	 *
	 * @param agentIdentity a {@link String} object.
	 * @param date a {@link String} object.
	 * @param time a {@link String} object.
	 * @return a {@link String} object.
	 */
	public static String adjustDate(String agentIdentity, String date, String time) {
		String adjusted = date;
		
		try {
			Calendar cal = SystemDataGenerator.parseDateTime(date, time);
			applyOffset(agentIdentity, cal);
			adjusted = SystemDataGenerator.calendarToDateNumberAlt(cal) + "";
		} catch (Exception e) {
			JCSLog.log(4, AgentTimeHolder.class, "Could not find " + agentIdentity + " time difference.");
		}
				
		return adjusted;
	}
	
	/**
	 * <p>adjustTime.</p>
	 *
	 * @param agentIdentity a {@link String} object.
	 * @param date a {@link String} object.
	 * @param time a {@link String} object.
	 * @return a {@link String} object.
	 */
	public static String adjustTime(String agentIdentity, String date, String time) {
		String adjusted = time;
		
		try {
			Calendar cal = SystemDataGenerator.parseDateTime(date, time);
			applyOffset(agentIdentity, cal);
			adjusted = SystemDataGenerator.calendarToTimeNumberAlt(cal) + "";
		} catch (Exception e) {
			JCSLog.log(4, AgentTimeHolder.class, "Could not find " + agentIdentity + " time difference.");
		}
				
		return adjusted;
	}
	
}
