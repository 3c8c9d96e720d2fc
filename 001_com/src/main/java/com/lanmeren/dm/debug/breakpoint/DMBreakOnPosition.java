/*
 * A breakpoint tied to one fixed record position; equality, toString and the trigger test all
 * depend on that stored number alone.
 */
package com.lanmeren.dm.debug.breakpoint;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMRecord;

import java.util.ArrayList;

public class DMBreakOnPosition implements IDMBreakPoint
{

    private static final long serialVersionUID = 1L;

    private long position;

    public DMBreakOnPosition(long position)
    {
        this.position = position;
    }

    @Override
    public boolean triggerBreak(long position, DMRecord record, ArrayList<DMMetaColumn> mataColumn)
    {
        // The caller's position is shifted by one before the comparison, so DMBreakOnPosition(5)
        // fires when triggerBreak receives position 4.
        return (this.position == (position+1));
    }

    @Override
    public String toString()
    {
        return "DMBreakOnPosition [position = " + position + "]" ;
    }

    @Override
    public boolean equals(Object that)
    {
        if (!(that instanceof DMBreakOnPosition))
            return false;
        else
            return position==((DMBreakOnPosition)that).position;
    }

    public long getPosition()
    {
        return position;
    }
}
