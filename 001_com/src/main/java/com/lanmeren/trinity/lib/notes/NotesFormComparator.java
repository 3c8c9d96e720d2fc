/*
 * Sorts Domingo DForm objects by name with case-sensitive String.compareTo. Names must be
 * non-null.
 */
package com.lanmeren.trinity.lib.notes;

import de.bea.domingo.DForm;

import java.util.Comparator;

public class NotesFormComparator implements Comparator<DForm>
{
	public NotesFormComparator()
	{
	}
	
	@Override
	public int compare(DForm form1, DForm form2)
	{
		return form1.getName().compareTo(form2.getName());
	}
}
