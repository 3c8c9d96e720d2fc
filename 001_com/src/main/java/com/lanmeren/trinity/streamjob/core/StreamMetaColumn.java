package com.lanmeren.trinity.streamjob.core;

/**
 * A column of a stream job's record layout, as the transform rules see it.
 */
public class StreamMetaColumn {

    public String columnName;
}
