/*
 * The contract for a debugger breakpoint: given a record position, the record and its column
 * metadata, decide whether to stop.
 */
package com.lanmeren.dm.debug.breakpoint;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMRecord;

import java.io.Serializable;
import java.util.ArrayList;

public interface IDMBreakPoint extends Serializable
{

    boolean triggerBreak(long position,DMRecord record, ArrayList<DMMetaColumn> mataColumn) throws DMException;

}
