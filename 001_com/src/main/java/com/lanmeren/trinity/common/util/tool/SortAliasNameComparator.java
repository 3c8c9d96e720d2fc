package com.lanmeren.trinity.common.util.tool;

import java.util.Comparator;

/**
 * Comparator for alias name sorting.
 */
public class SortAliasNameComparator implements Comparator<String> {
    
    /**
     * Compare two alias names; names starting with "$" are sorted last.
     *
     * @param s1 String 1
     * @param s2 String 2
     * @return negative, zero or positive value
     */
    @Override
    public int compare(String s1, String s2) {
        // Names starting with "$" sort after all others. Within each group, plain String order
        // applies. A null name throws NullPointerException.
        if (s1.startsWith("$") && !s2.startsWith("$")) {
            return 1;
        } else if (!s1.startsWith("$") && s2.startsWith("$")) {
            return -1;
        } else {
            return s1.compareTo(s2);
        }
    }
}
