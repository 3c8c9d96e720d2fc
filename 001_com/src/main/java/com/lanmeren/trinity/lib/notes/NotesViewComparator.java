/*
 * Sorts Domingo DView objects by name with case-sensitive String.compareTo. Names must be
 * non-null.
 */
package com.lanmeren.trinity.lib.notes;

import de.bea.domingo.DView;

import java.util.Comparator;

public class NotesViewComparator implements Comparator<DView>
{
	public NotesViewComparator()
	{
	}
	
	@Override
	public int compare(DView view1, DView view2)
	{
		return view1.getName().compareTo(view2.getName());
	}
}
