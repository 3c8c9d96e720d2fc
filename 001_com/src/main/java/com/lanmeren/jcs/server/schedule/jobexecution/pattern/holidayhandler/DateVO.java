/*
 * Holds a previous and a next Date, both fixed by the constructor and read only through getters.
 */
package com.lanmeren.jcs.server.schedule.jobexecution.pattern.holidayhandler;

import java.util.Date;

class DateVO {
	private Date previous;
	private Date next;

	public DateVO(Date previous, Date next) {
		this.previous = previous;
		this.next = next;
	}

	public Date getPrevious() {
		return previous;
	}

	public Date getNext() {
		return next;
	}
}
