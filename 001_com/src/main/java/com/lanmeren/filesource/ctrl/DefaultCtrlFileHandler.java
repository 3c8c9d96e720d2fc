package com.lanmeren.filesource.ctrl;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This is a helper class for <code>CtrlFileHandler</code> interface.<br>
 * this class implemented some basic methods in interface.<br>
 * 
 */
public abstract class DefaultCtrlFileHandler implements CtrlFileHandler {

	public DefaultCtrlFileHandler() {
		super();
	}

	protected File ctrlFile;

	@Override
	public void setCtrlFile(File ctrlFile) {
		this.ctrlFile = ctrlFile;
	}

	@Override
	public File getCtrlFile() {
		return this.ctrlFile;
	}

	protected boolean processError = false;
	protected boolean controlError = false;
	/**
	 * Null until the first processing run; the getters below return an empty list instead, so
	 * callers never get null from them.
	 */
	protected List<CtrlFileRecord> list = null;
	protected List<CtrlFileRecord> postList = null;

	/**
	 * this method needs to be overridden in derived class.
	 * 
	 * @param receiveFileLog
	 *            the StringBuild to store logs which will be shown to end user.
	 * @param bypassNsfEmptyException
	 *            if the flag is true, errors found while processing the control
	 *            file are only logged; if it is false, an exception is thrown.
	 * @param stdOutputLog
	 *            the StringBuilder to store standard output log.
	 * @throws CtrlFileFailedException
	 */
	protected abstract void internalProcessControlFile(StringBuilder receiveFileLog, boolean bypassNsfEmptyException, StringBuilder stdOutputLog)
			throws CtrlFileFailedException;

	public void doProcessControlFile(StringBuilder receiveFileLog, boolean bypassNsfEmptyException, StringBuilder outputLog)
			throws CtrlFileFailedException {
		// Guards handlers built without the factory, which always sets the file before returning.
		if (null == ctrlFile)
			throw new CtrlFileFailedException("Control File is missing, please set control file with setCtrlFile(File) method.");
		internalProcessControlFile(receiveFileLog, bypassNsfEmptyException, outputLog);
	}

	public boolean hasProcessError() {
		return processError;
	}

	public List<CtrlFileRecord> getCtrlFileRecords() {
		return (list == null) ? Collections.<CtrlFileRecord> emptyList() : list;
	}

	public boolean hasControlError() {
		return controlError;
	}

	public List<CtrlFileRecord> getPostControlRecords() {
		return (postList == null) ? Collections.<CtrlFileRecord> emptyList() : postList;
	}

	/**
	 * One mutable Calendar is reused per handler; the lock keeps concurrent getCurrentTime calls
	 * from mixing its fields.
	 */
	private final Calendar cal = new GregorianCalendar(TimeZone.getDefault(), Locale.ENGLISH);
	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * Get the current timestamp as String.
	 * 
	 * The format is yyyy-MM-dd HH:mm:ss.
	 * @param time
	 *            Current time in milliseconds, for example
	 *            System.currentTimeMillis()
	 * @return String time stamp.
	 */
	protected String getCurrentTime(long time) {
		StringBuilder dateTime = new StringBuilder();
		try {
			lock.lock();
			cal.setTimeInMillis(time);
			int year = cal.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based; January gives 0 and prints as 01.
			int month = cal.get(Calendar.MONTH) + 1;
			int date = cal.get(Calendar.DAY_OF_MONTH);
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			// Seconds come straight from the epoch value, e.g. 125000 ms gives 125 s, 125 % 60 =
			// 5, printed 05.
			long second = TimeUnit.MILLISECONDS.toSeconds(time) % 60;
			long minute = cal.get(Calendar.MINUTE);
			dateTime.append(zeroPaddingNumber(year, 4)).append('-');
			dateTime.append(zeroPaddingNumber(month, 2)).append('-');
			dateTime.append(zeroPaddingNumber(date, 2)).append(' ');
			dateTime.append(zeroPaddingNumber(hour, 2)).append(':');
			dateTime.append(zeroPaddingNumber(minute, 2)).append(':');
			dateTime.append(zeroPaddingNumber(second, 2));
		} catch (Exception e) {
		} finally {
			lock.unlock();
		}
		return dateTime.toString();
	}

	/**
	 * to pad zero before a number to specific length. if the given number is
	 * less than 0, return a empty string; if the given number's length is
	 * shorter than expected length , add zero before the number to extend it
	 * to specific length.
	 * 
	 * @param number
	 *            the number to pad.
	 * @param extendLength
	 *            the minimum number of digits.
	 * @return the padded number as string.
	 */
	protected String zeroPaddingNumber(long number, int extendLength) {
		// Negative input returns "". Example: 7 with length 2 gives 7/10=0, then 7/1=7, so "07".
		// Longer numbers are not cut: 2024 with length 2 gives 2024/10=202, then 4, so "2024".
		String rtv = "";
		if (number >= 0) {
			while (extendLength > 0) {
				long tmpDiv = (long) (Math.pow(10, extendLength - 1));
				long shorWord = number / tmpDiv;
				number = number % tmpDiv;
				rtv += shorWord;
				extendLength--;
			}
		}

		return rtv;
	}

}
