package com.lanmeren.trinity.lib.runbyfreq.pattern.handler.frequency;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.util.Calendar;
import java.util.Date;

public class ManuallyEditHandler extends Handler {

	/**
	 * -1 marks a field as unset; the set fields pick the branch below.
	 */
	private int yearNum, monthNum, dayNum, weekNum;


	public ManuallyEditHandler(Date startDate, int yearNum, int monthNum,
			int dayNum, int weekNum) {
		super(startDate);
		this.yearNum = yearNum;
		this.monthNum = monthNum;
		this.dayNum = dayNum;
		this.weekNum = weekNum;
	}

	@Override
	public Date getNextDate() {
		if (this.yearNum == -1 && this.monthNum == -1 && this.dayNum == -1
				&& this.weekNum == -1) {// Hàng ngày

			if (isFirst) {

				isFirst = false;
			} else {
				addDay(1);
			}
			return calendar.getTime();
		} else if (this.yearNum == -1 && this.monthNum == -1
				&& this.dayNum == -1 && this.weekNum != -1) {// Hàng tuần

			// weekNum is compared to DAY_OF_WEEK minus one, so 0 is Sunday and 6 Saturday; values
			// outside 0..6 never match.
			do {
				if (isFirst) {

					isFirst = false;
				} else {

					addDay(1);
				}

			} while (this.weekNum + 1 != calendar
					.get(Calendar.DAY_OF_WEEK));

			return calendar.getTime();

		} else if (this.yearNum == -1 && this.monthNum == -1
				&& this.dayNum != -1 && this.weekNum == -1) {// Hàng tháng

			// Months without dayNum are skipped, e.g. 31 skips February and April.
			do {
				if (isFirst) {
					isFirst = false;
				} else {
					addDay(1);
				}

			} while (this.dayNum != calendar
					.get(Calendar.DAY_OF_MONTH));

			return calendar.getTime();

		} else if (this.yearNum == -1 && this.monthNum != -1 && this.dayNum==-1 && this.weekNum==-1) {// một ngày trong một tháng bất kỳ

			do {
				if (isFirst) {
					isFirst = false;
				} else {
					addDay(1);
				}

			} while (this.monthNum - 1 != calendar
					.get(Calendar.MONTH));

			return calendar.getTime();

		} else if (this.yearNum == -1 && this.monthNum != -1 && this.dayNum==-1 && this.weekNum!=-1) {// một ngày trong tuần trong một tháng bất kỳ

			do {
				if (isFirst) {
					isFirst = false;
				} else {
					addDay(1);
				}

			} while (this.monthNum - 1 != calendar
					.get(Calendar.MONTH)
					|| this.weekNum + 1 != calendar.get(Calendar.DAY_OF_WEEK));

			return calendar.getTime();

		}  else if (this.yearNum == -1 && this.monthNum != -1
				&& this.dayNum != -1 && this.weekNum==-1) {// Mỗi tháng trong 1 ngày của 1 tháng

			do {
				if (isFirst) {
					isFirst = false;
				} else {
					addDay(1);
				}

			} while (this.monthNum - 1 != calendar
					.get(Calendar.MONTH)
					|| this.dayNum != calendar.get(Calendar.DAY_OF_MONTH));

			return calendar.getTime();

		} else if (this.yearNum != -1 && this.monthNum == -1 && this.dayNum==-1 && this.weekNum==-1) {// một ngày trong bất kỳ năm

			// Scans day by day; the stepped day is returned once it lies in yearNum, otherwise
			// null once the year passes yearNum.
			do {
				if (isFirst) {
					isFirst = false;
				} else {
					addDay(1);
				}
				if(this.yearNum == calendar.get(Calendar.YEAR)){
					return calendar.getTime();
				}
			} while (calendar.get(Calendar.YEAR)<=this.yearNum);
			return null;


		}else if (this.yearNum != -1 && this.monthNum == -1 && this.dayNum==-1 && this.weekNum != -1) {// một ngày trong tuần trong năm bất kỳ

			// Scans day by day and gives up with null once the year passes yearNum.
			do {
				if (isFirst) {
					isFirst = false;
				} else {
					addDay(1);
				}

				if(this.yearNum == calendar.get(Calendar.YEAR)  && this.weekNum + 1 == calendar.get(Calendar.DAY_OF_WEEK)){
					return calendar.getTime();
				}

			} while (calendar.get(Calendar.YEAR)<=this.yearNum);
			return null;


		}else if (this.yearNum != -1 && this.monthNum == -1 && this.dayNum != -1 && this.weekNum==-1) {// một ngày trong tháng trong năm bất kỳ

			do {
				if (isFirst) {
					isFirst = false;
				} else {
					addDay(1);
				}

				if(this.yearNum == calendar.get(Calendar.YEAR) && this.dayNum == calendar.get(Calendar.DAY_OF_MONTH)){
					return calendar.getTime();
				}

			} while (calendar.get(Calendar.YEAR)<=this.yearNum);

			return null;


		}else if (this.yearNum != -1 && this.monthNum != -1 && this.dayNum == -1 && this.weekNum==-1) {// một ngày bất kỳ trong một năm bất kỳ

			// Every day of the month in that year matches, one per call.
			do {
				if (isFirst) {
					isFirst = false;
				} else {
					addDay(1);
				}

				if(this.yearNum == calendar.get(Calendar.YEAR) && this.monthNum - 1 == calendar.get(Calendar.MONTH)){
					return calendar.getTime();
				}

			} while (calendar.get(Calendar.YEAR)<=this.yearNum);

			return null;


		}else if (this.yearNum != -1 && this.monthNum != -1 && this.dayNum == -1 && this.weekNum != -1) {// một ngày trong tuần trong một tháng trong năm bất kỳ

			do {
				if (isFirst) {
					isFirst = false;
				} else {
					addDay(1);
				}

				if(this.yearNum == calendar.get(Calendar.YEAR) && this.monthNum - 1 == calendar.get(Calendar.MONTH) && this.weekNum + 1 == calendar.get(Calendar.DAY_OF_WEEK)){
					return calendar.getTime();
				}

			} while (calendar.get(Calendar.YEAR)<=this.yearNum);

			return null;


		}else if (this.yearNum != -1 && this.monthNum != -1 && this.dayNum != -1 && this.weekNum==-1) {// một ngày trong một tháng trong năm bất kỳ
			
			// Jumps straight to the given date whatever the start; later calls return null.
			// Calendar is lenient, so 2013, 2, 31 rolls over to March 3, 2013.
			if (isFirst) {
				isFirst = false;
				calendar.set(Calendar.YEAR, this.yearNum);
				calendar.set(Calendar.MONTH, this.monthNum-1);
				calendar.set(Calendar.DAY_OF_MONTH, this.dayNum);
				return calendar.getTime();
			} else {
				return null;
			}
			

		} else {
			// Other field combinations produce no dates.
			return null;
		}

	}

}
