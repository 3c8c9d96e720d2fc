/*
 * Orders names so that those starting with "$" come after all the others, with natural String
 * order within each group.
 */
package com.lanmeren.trinity.lib.util.tool;

import java.util.Comparator;

public class SortAliasNameComparator implements Comparator<String> {
 
	public SortAliasNameComparator() {
	}

	@Override
	public int compare(String s1, String s2)
	{
		if(s1.startsWith("$") && !s2.startsWith("$"))
		{
			return 1;
		}else if(!s1.startsWith("$") && s2.startsWith("$"))
		{
			return -1;
		}else
		{
			return s1.compareTo(s2);
		}
	}
}
