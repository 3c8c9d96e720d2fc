/*
 * Orders Domino forms by name with String.compareTo, so the order is case-sensitive and a null
 * name throws NullPointerException.
 */
package com.lanmeren.trinity.notes.util;

import de.bea.domingo.DForm;

import java.util.Comparator;

public class NotesFormComparator implements Comparator<DForm> {
	
	public NotesFormComparator() {
	}
	
    public int compare(DForm f1, DForm f2) {
    	String formname1 = f1.getName();
    	String formname2 = f2.getName();
        return formname1.compareTo(formname2);
    }
    
}
