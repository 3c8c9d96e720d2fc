/*
 * Orders Domino views by name with String.compareTo, so the order is case-sensitive and a null
 * name throws NullPointerException.
 */
package com.lanmeren.trinity.notes.util;

import de.bea.domingo.DView;

import java.util.Comparator;

public class NotesViewComparator implements Comparator<DView> {
	
	public NotesViewComparator() {
	}
	
    public int compare(DView v1, DView v2) {
    	String viewname1 = v1.getName();
    	String viewname2 = v2.getName();
        return viewname1.compareTo(viewname2);
    }
    
}
