package com.lanmeren.dm.core;

/**
 * One record moving through the engine: its column values in order.
 */
public interface IDMRecord {
	int size();

	/** The value of the column as text, or null. */
	String getData(int col);

	Object getDataObject(int col);

	byte[] getDataBytes(int col);

	void setData(int col, Object value);

	void addData(String value);

	void addData(Object value);

	/** The key of the record (its first column), used to spread records over pages. */
	Object getKeyColumn();
}
