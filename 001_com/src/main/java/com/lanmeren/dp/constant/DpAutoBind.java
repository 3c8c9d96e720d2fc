package com.lanmeren.dp.constant;

/**
 * @description About a auto binding.
 * 
 */
public abstract class DpAutoBind {
	// type
	public static final String DATABASE = "$Database";
	public static final String TABLE = "$Table";
	public static final String COLUMN = "$Column";
	public static final String PKEY = "$PKey";
}
