/*
 * A breakpoint that fires when each listed column of a record holds its paired expected value.
 * columnIndexes and values are parallel arrays that are read at the same index.
 */
package com.lanmeren.dm.debug.breakpoint;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMRecord;

import java.util.ArrayList;

public class DMBreakOnMatchColumn implements IDMBreakPoint
{

    private static final long serialVersionUID = 1L;

    private int[] columnIndexes;

    private Object[] values;

    public DMBreakOnMatchColumn(int[] columnIndexes, Object[] values)
    {
        this.columnIndexes = columnIndexes;
        this.values = values;
    }

    @Override
    public boolean triggerBreak(long position, DMRecord record, ArrayList<DMMetaColumn> mataColumn)
    {
        // The loop returns at the first mismatch, and with empty arrays every record matches.
        // values must be at least as long as columnIndexes, or the loop throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < columnIndexes.length; i++)
        {
            // if the value is null, match only null value
            // if value is not null, compare using equals operation
            if (!testEqual(values[i], record.getDataObject(columnIndexes[i])))
                return false;
        }
        return true;
    }

    /**
     * A null expected value matches only a null column value. Otherwise equals on the expected
     * value decides, so Integer 5 does not match Long 5.
     */
    private static boolean testEqual(Object v1, Object v2)
    {
        if (v1 == null)
            return (v2 == null);
        else
            return v1.equals(v2);
    }

}
