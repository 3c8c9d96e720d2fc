/*
 * Is a checked exception for a JCSCalendar field value out of range; the no-argument form carries
 * a generic message.
 */
package com.lanmeren.jcs.server.schedule;

public class JCSCalendarException extends Exception {

    private static final long serialVersionUID = 5487218656787708769L;
    public JCSCalendarException()
    {
        super("Invalid JCSCalendar value.");
    }
    
    public JCSCalendarException(String reason)
    {
        super(reason);
    }

}
